/*
 * Keeps the plugin's four YAML files in memory and rebuilds them as one set. load copies any file
 * missing from the data folder out of the plugin's bundled resources, then reload parses all four
 * into a fresh map and checks config.yml. Only after that check passes is the shared map replaced,
 * so a failed reload leaves the previous contents in place. The save methods write the in-memory
 * copies back to the data folder. reload, the save methods and saveAndReload lock on the instance,
 * while get reads the concurrent map without locking.
 */
package com.norsarel.easyvillager.config;

import com.norsarel.easyvillager.EasyVillagerPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.InventoryType;

public final class ConfigManager {
    /**
     * Loading, saveAll and get all use these exact names as keys, in this order.
     */
    private static final List<String> FILES = List.of("config.yml", "messages.yml", "items.yml", "gui.yml");
    private final EasyVillagerPlugin plugin;
    /**
     * Replaced wholesale by reload and read by get; it stays empty until the first successful
     * reload.
     */
    private final Map<String, FileConfiguration> configs = new ConcurrentHashMap<>();

    public ConfigManager(EasyVillagerPlugin plugin) { this.plugin = plugin; }

    public boolean load() {
        for (String file : FILES) {
            File target = new File(plugin.getDataFolder(), file);
            if (!target.exists()) {
                // Passing false keeps an existing file untouched, so only absent files are copied.
                plugin.saveResource(file, false);
            }
        }
        return reload();
    }

    public synchronized boolean reload() {
        try {
            Map<String, FileConfiguration> loaded = new HashMap<>();
            for (String file : FILES) {
                // Parsed into a local map first so that a validation failure cannot leave the
                // shared map half-updated.
                loaded.put(file, YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file)));
            }
            FileConfiguration root = loaded.get("config.yml");
            validate(root);
            configs.clear();
            configs.putAll(loaded);
            return true;
        } catch (Exception exception) {
            // Any exception, including the rule messages thrown by validate, is logged here and
            // reported as false, and the previously loaded map is kept.
            plugin.getLogger().severe("Config reload failed: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException at the first broken rule, with the key named in the message.
     * Restock ticks are checked against a 24000-tick day: start 2000 with end 9000 passes, while
     * end 1500 fails because it is before start.
     */
    private void validate(FileConfiguration config) {
        requirePositive(config, "capture.max-distance");
        requireNonNegative(config, "capture.cooldown-ms");
        requirePositive(config, "storage.max-data-size-kb");
        validateFilterMode(config, "capture.location-filter.worlds.mode");
        validateFilterMode(config, "capture.location-filter.regions.mode");
        requirePositive(config, "release.look-distance");
        requireNonNegative(config, "release.look-face-offset");
        requireNonNegative(config, "release.safe-location-search.radius");
        int start = config.getInt("trading.restock.work-start-tick", 2000);
        int end = config.getInt("trading.restock.work-end-tick", 9000);
        int interval = config.getInt("trading.restock.minimum-interval-ticks", 2400);
        int maxPerDay = config.getInt("trading.restock.max-per-day", 2);
        if (start < 0 || start >= 24000) throw new IllegalArgumentException("trading.restock.work-start-tick must be 0-23999");
        if (end < 0 || end >= 24000 || end < start) throw new IllegalArgumentException("trading.restock.work-end-tick must be >= work-start-tick and < 24000");
        if (interval < 0) throw new IllegalArgumentException("trading.restock.minimum-interval-ticks must be >= 0");
        if (maxPerDay < 0) throw new IllegalArgumentException("trading.restock.max-per-day must be >= 0");
        int maxLevel = config.getInt("trading.progression.max-level", 5);
        if (maxLevel < 1) throw new IllegalArgumentException("trading.progression.max-level must be >= 1");
        List<Integer> thresholds = config.getIntegerList("trading.progression.level-thresholds");
        if (thresholds.size() < maxLevel) throw new IllegalArgumentException("trading.progression.level-thresholds must contain at least " + maxLevel + " values");
        // Starting at -1 lets a first threshold of 0 pass the ascending check.
        int previous = -1;
        // Only the first maxLevel entries are checked: with max-level 3, the list [0, 10, 10, 5]
        // passes because equal neighbours are allowed and the fourth value is never read.
        for (int level = 0; level < maxLevel; level++) {
            int threshold = thresholds.get(level);
            if (threshold < 0 || threshold < previous) throw new IllegalArgumentException("trading.progression.level-thresholds must be non-negative and ascending");
            previous = threshold;
        }

        for (String typeName : config.getStringList("crafting-protection.inventory-types")) {
            try {
                // Upper-casing first makes the match case-insensitive, so "crafting" is accepted
                // as CRAFTING; valueOf throws for unknown names.
                InventoryType.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("crafting-protection.inventory-types contains invalid InventoryType: " + typeName);
            }
        }
    }

    private void validateFilterMode(FileConfiguration config, String path) {
        // A missing key counts as BLACKLIST, and either mode is accepted in any letter case.
        String mode = config.getString(path, "BLACKLIST").toUpperCase(Locale.ROOT);
        if (!mode.equals("BLACKLIST") && !mode.equals("WHITELIST")) {
            throw new IllegalArgumentException(path + " must be BLACKLIST or WHITELIST");
        }
    }

    private void requirePositive(FileConfiguration config, String path) {
        // The -1 default makes a missing key fail, and 0 fails as well.
        if (config.getDouble(path, -1D) <= 0D) throw new IllegalArgumentException(path + " must be > 0");
    }

    private void requireNonNegative(FileConfiguration config, String path) {
        // Zero is allowed here, but a missing key still fails through the -1 default.
        if (config.getDouble(path, -1D) < 0D) throw new IllegalArgumentException(path + " must be >= 0");
    }

    public synchronized boolean save(String fileName) {
        FileConfiguration config = configs.get(fileName);
        // An unknown name, or any name before the first successful reload, returns false without
        // touching the disk.
        if (config == null) return false;
        try { config.save(new File(plugin.getDataFolder(), fileName)); return true; }
        catch (Exception exception) { plugin.getLogger().severe("Could not save " + fileName + ": " + exception.getMessage()); return false; }
    }

    public synchronized boolean saveAll() {
        boolean success = true;
        // The &= operator does not short-circuit, so every file is still attempted after one
        // fails; the result is true only if all four saved.
        for (String file : FILES) success &= save(file);
        return success;
    }

    public synchronized boolean saveAndReload() {
        // A failed save skips the reload entirely and returns false.
        if (!saveAll()) return false;
        return reload();
    }

    /**
     * Returns null for names outside FILES and before the first successful reload.
     */
    public FileConfiguration get(String fileName) { return configs.get(fileName); }

}
