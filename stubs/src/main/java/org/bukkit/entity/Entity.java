// Stand-in for the Paper API: an entity in a world with its identity and flags in plain fields.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final Location location;
    private boolean dead;
    private String customName;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean ai = true;
    private boolean gravity = true;
    private boolean collidable = true;
    private boolean persistent = true;

    protected Entity(Location location) {
        this.location = location.clone();
        location.getWorld().track(this, true);
    }

    public UUID getUniqueId() { return uniqueId; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public void remove() {
        dead = true;
        getWorld().track(this, false);
    }

    public boolean isDead() { return dead; }

    /** Host side: marks the entity dead, as a death does. */
    protected void setDead() { dead = true; }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { customName = name; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean value) { invisible = value; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean value) { invulnerable = value; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean value) { silent = value; }

    public boolean hasAI() { return ai; }

    public void setAI(boolean value) { ai = value; }

    public boolean hasGravity() { return gravity; }

    public void setGravity(boolean value) { gravity = value; }

    public boolean isCollidable() { return collidable; }

    public void setCollidable(boolean value) { collidable = value; }

    public boolean isPersistent() { return persistent; }

    public void setPersistent(boolean value) { persistent = value; }

    /**
     * Returns null for every entity here, while Paper gives a snapshot for entities that can be
     * saved.
     */
    public EntitySnapshot createSnapshot() { return null; }
}
