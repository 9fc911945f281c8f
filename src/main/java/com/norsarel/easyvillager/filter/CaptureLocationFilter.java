/*
 * Decides whether a capture may happen at a location, reading config.yml on every call so that a
 * reload takes effect at once. check applies the world filter first. If region filtering is on, it
 * then asks WorldGuard for the region ids at the block and matches them against the configured
 * list in whitelist or blacklist mode. WorldGuard is reached only by reflection. When its classes
 * are absent or the lookup throws, the fail-closed option picks the outcome.
 */
package com.norsarel.easyvillager.filter;

import com.norsarel.easyvillager.config.ConfigManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public final class CaptureLocationFilter {
    public enum Decision { ALLOWED, WORLD_BLOCKED, REGION_BLOCKED, REGION_PROVIDER_UNAVAILABLE }

    /**
     * The flag is set on the first failed region lookup so that later failures skip the warning.
     */
    private final ConfigManager configs; private volatile boolean worldGuardLogged;
    public CaptureLocationFilter(ConfigManager configs) { this.configs = configs; }

    public Decision check(Location location) {
        FileConfiguration config = configs.get("config.yml");
        if (!config.getBoolean("capture.location-filter.enabled", true)) return Decision.ALLOWED;
        if (!worldAllowed(location.getWorld(), config)) return Decision.WORLD_BLOCKED;
        if (!config.getBoolean("capture.location-filter.regions.enabled", true)) return Decision.ALLOWED;
        String[] regions = matchingWorldGuardRegions(location);
        // Null means WorldGuard is missing or the lookup failed, and the default false lets such
        // captures through. An empty array means there are no regions, and it still goes through
        // the list check.
        if (regions == null) return config.getBoolean("capture.location-filter.regions.fail-closed-if-worldguard-unavailable", false)
                ? Decision.REGION_PROVIDER_UNAVAILABLE : Decision.ALLOWED;
        // For example, in blacklist mode with "spawn" listed, a location inside spawn yields
        // REGION_BLOCKED.
        return regionsAllowed(location.getWorld(), regions, config) ? Decision.ALLOWED : Decision.REGION_BLOCKED;
    }

    private boolean worldAllowed(World world, FileConfiguration config) {
        // A location with no world is blocked whatever the mode.
        if (world == null) return false;
        String mode = config.getString("capture.location-filter.worlds.mode", "BLACKLIST")
                .toUpperCase(Locale.ROOT);
        Set<String> list = normalizedSet(config.getStringList("capture.location-filter.worlds.list"));
        // Both sides are lower-cased, so world names match regardless of case.
        boolean contains = list.contains(world.getName().toLowerCase(Locale.ROOT));
        return switch (mode) {
            case "WHITELIST" -> contains;
            case "BLACKLIST" -> !contains;
            // An unknown mode lets the capture through; ConfigManager.validate already rejects
            // such values on reload.
            default -> { logInvalidMode("worlds", mode); yield true; }
        };
    }

    private boolean regionsAllowed(World world, String[] regions, FileConfiguration config) {
        String mode = config.getString("capture.location-filter.regions.mode", "BLACKLIST")
                .toUpperCase(Locale.ROOT);
        Set<String> list = normalizedSet(config.getStringList("capture.location-filter.regions.list"));
        boolean contained = false;
        for (String region : regions) {
            String id = region.toLowerCase(Locale.ROOT);
            // List entries may be bare ids or world-qualified: region "Market" in world "Hub"
            // matches either "market" or "hub:market".
            String qualified = (world.getName() + ":" + region).toLowerCase(Locale.ROOT);
            if (list.contains(id) || list.contains(qualified)) { contained = true; break; }
        }
        // A location in no region leaves contained false, so whitelist mode blocks it and
        // blacklist mode allows it.
        return switch (mode) {
            case "WHITELIST" -> contained;
            case "BLACKLIST" -> !contained;
            default -> { logInvalidMode("regions", mode); yield true; }
        };
    }

    /**
     * Follows WorldGuard.getInstance().getPlatform().getRegionContainer(), adapts the Bukkit
     * world, and queries the applicable regions at the block coordinates. It returns an empty
     * array when no region manager is found, and null when the classes are missing or any call
     * throws.
     */
    private String[] matchingWorldGuardRegions(Location location) {
        try {
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object worldGuard = worldGuardClass.getMethod("getInstance").invoke(null);
            Object platform = worldGuardClass.getMethod("getPlatform").invoke(worldGuard);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Class<?> bukkitAdapter = Class.forName("com.sk89q.worldguard.bukkit.BukkitAdapter");
            Object weWorld = bukkitAdapter.getMethod("adapt", World.class).invoke(null, location.getWorld());
            Method getManager = null;
            // The container's get is found by scanning, so a method whose parameter is a supertype
            // of the adapted world's class is accepted.
            for (Method method : container.getClass().getMethods()) {
                if (method.getName().equals("get") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(weWorld.getClass())) { getManager = method; break; }
            }
            // A missing get method or region manager is treated as zero regions, not as an
            // unavailable provider.
            if (getManager == null) return new String[0];
            Object regionManager = getManager.invoke(container, weWorld);
            if (regionManager == null) return new String[0];
            Class<?> blockVector3 = Class.forName("com.sk89q.worldedit.math.BlockVector3");
            Method at = blockVector3.getMethod("at", int.class, int.class, int.class);
            Object vector = at.invoke(null, location.getBlockX(), location.getBlockY(), location.getBlockZ());
            Object applicableRegions = regionManager.getClass().getMethod("getApplicableRegions", blockVector3)
                    .invoke(regionManager, vector);
            // A set drops duplicate ids before the array is built.
            Set<String> ids = new HashSet<>();
            // A result that is not Iterable produces no ids.
            if (applicableRegions instanceof Iterable<?> iterable) {
                for (Object region : iterable) {
                    Object id = region.getClass().getMethod("getId").invoke(region);
                    if (id != null) ids.add(String.valueOf(id));
                }
            }
            return ids.toArray(String[]::new);
        } catch (ClassNotFoundException ignored) {
            // Missing classes return null silently, while other failures below are logged.
            return null;
        } catch (Exception exception) {
            if (!worldGuardLogged) {
                worldGuardLogged = true;
                Bukkit.getLogger().warning("[EasyVillager] WorldGuard region lookup failed: " + exception.getMessage());
            }
            return null;
        }
    }

    private Set<String> normalizedSet(Iterable<String> values) {
        Set<String> result = new HashSet<>();
        for (String value : values) {
            // Null and blank entries are dropped, and the rest are trimmed and lower-cased to
            // match the lookups above.
            if (value != null && !value.isBlank()) result.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Does nothing, so the default branches that call it still just return true.
     */
    private void logInvalidMode(String kind, String mode) {
        // Modes are validated by the configuration manager on reload.
    }
}
