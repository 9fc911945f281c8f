// Stand-in for the Paper API: an entity's type and state as text, and the way back to an entity.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;

/**
 * The text is the type on the first line, then one "key=value" line for each field, with
 * backslashes and line breaks in values escaped.
 */
public final class EntitySnapshot {
    private final String type;
    private final Map<String, String> fields;

    EntitySnapshot(String type, Map<String, String> fields) {
        this.type = type;
        this.fields = fields;
    }

    /**
     * Keeps only the name, profession, level and experience, while Paper captures the entity's
     * full data.
     */
    static EntitySnapshot of(Villager villager) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (villager.getCustomName() != null) fields.put("CustomName", villager.getCustomName());
        fields.put("Profession", villager.getProfession().getKey().asString());
        fields.put("Level", Integer.toString(villager.getVillagerLevel()));
        fields.put("Xp", Integer.toString(villager.getVillagerExperience()));
        return new EntitySnapshot("minecraft:villager", fields);
    }

    static EntitySnapshot parse(String text) {
        String[] lines = text.split("\n");
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("Malformed snapshot line: " + lines[i]);
            fields.put(lines[i].substring(0, eq), unescape(lines[i].substring(eq + 1)));
        }
        return new EntitySnapshot(lines[0].trim(), fields);
    }

    /**
     * The text is lines of key=value, while Paper gives SNBT.
     */
    public String getAsString() {
        StringBuilder out = new StringBuilder(type);
        fields.forEach((key, value) -> out.append('\n').append(key).append('=')
            .append(value.replace("\\", "\\\\").replace("\n", "\\n")));
        return out.toString();
    }

    public Entity createEntity(Location location) {
        // Only villagers can be rebuilt here, while Paper rebuilds any type it snapshotted.
        if (!type.equals("minecraft:villager")) throw new IllegalArgumentException("Unsupported entity type: " + type);
        Villager villager = new Villager(location);
        villager.setCustomName(fields.get("CustomName"));
        villager.setProfession(Villager.Profession.byKey(NamespacedKey.fromString(fields.getOrDefault("Profession", "minecraft:none"))));
        villager.setVillagerLevel(Integer.parseInt(fields.getOrDefault("Level", "1")));
        villager.setVillagerExperience(Integer.parseInt(fields.getOrDefault("Xp", "0")));
        return villager;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
