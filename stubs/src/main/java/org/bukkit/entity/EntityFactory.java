// Stand-in for the Paper API: turns snapshot text back into a snapshot.
package org.bukkit.entity;

public final class EntityFactory {
    public EntitySnapshot createEntitySnapshot(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Empty snapshot");
        return EntitySnapshot.parse(text);
    }
}
