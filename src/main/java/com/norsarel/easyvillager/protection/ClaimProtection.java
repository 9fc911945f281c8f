/*
 * Decides whether a player may capture, trade with or release a villager at a location by querying
 * up to three claim plugins through reflection. Each public can* method checks the protection
 * config switches first, then ANDs the three plugin checks, so a single refusal blocks the action.
 * A check counts as allowed when its plugin is absent, disabled or switched off in config.yml,
 * when there is no claim at the location, or when a lookup throws a reflective or runtime
 * exception. The private helpers locate methods by name and parameter count rather than by
 * compiled signatures.
 */
package com.norsarel.easyvillager.protection;

import com.norsarel.easyvillager.EasyVillagerPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ClaimProtection {
    private final EasyVillagerPlugin plugin;
    public ClaimProtection(EasyVillagerPlugin plugin){this.plugin=plugin;}

    /**
     * Capture asks GriefPrevention only for access trust and tries the Lands flags in entity-first
     * order.
     */
    public boolean canCapture(Player player, Location location) {
        if (!enabled("capture")) return true;
        return checkGriefPrevention(player,location,false) && checkLands(player,location,false) && checkGriefDefender(player,location,false);
    }
    /**
     * Trade differs from capture only in its Lands flag order, which tries INTERACT first.
     */
    public boolean canTrade(Player player, Location location) {
        if (!enabled("trade")) return true;
        return checkGriefPrevention(player,location,false) && checkLands(player,location,true) && checkGriefDefender(player,location,true);
    }
    /**
     * Release is the only operation that asks GriefPrevention for build permission.
     */
    public boolean canRelease(Player player, Location location) {
        if (!enabled("release")) return true;
        return checkGriefPrevention(player,location,true) && checkLands(player,location,true) && checkGriefDefender(player,location,true);
    }

    /**
     * Both the global protection.enabled switch and the per-operation key must be true, and either
     * one defaults to true when absent; for example, a missing protection.release key still
     * enforces release checks.
     */
    private boolean enabled(String operation){ return plugin.getConfigManager().get("config.yml").getBoolean("protection.enabled", true) && plugin.getConfigManager().get("config.yml").getBoolean("protection."+operation, true); }

    // Claim plugins are accessed through reflection so none of them is a hard dependency.
    private boolean checkGriefPrevention(Player player, Location location, boolean build) {
        Plugin gp = plugin.getServer().getPluginManager().getPlugin("GriefPrevention");
        if (gp == null || !gp.isEnabled() || !plugin.getConfigManager().get("config.yml").getBoolean("protection.griefprevention.enabled", true)) return true;
        try {
            // Reads the public static instance field of the plugin's main class, then that
            // instance's public dataStore field.
            Object instance = gp.getClass().getField("instance").get(null);
            Object dataStore = instance.getClass().getField("dataStore").get(instance);
            Object claim = invokeClaimAt(dataStore, location);
            if (claim == null) return true;
            Method method = findClaimPermissionMethod(claim.getClass(), build ? "allowBuild" : "allowAccess");
            if (method == null) return true;
            // The build check passes Material.AIR as the material argument of the two-argument
            // allowBuild.
            Object result = build ? method.invoke(claim,player,Material.AIR) : method.invoke(claim,player);
            // Only a null result counts as permission granted; any non-null return value is
            // treated as a refusal.
            return result == null;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    private boolean checkLands(Player player, Location location, boolean interact) {
        Plugin lands = plugin.getServer().getPluginManager().getPlugin("Lands");
        if (lands == null || !lands.isEnabled() || !plugin.getConfigManager().get("config.yml").getBoolean("protection.lands.enabled", true)) return true;
        try {
            Class<?> integrationClass = Class.forName("me.angeschossen.lands.api.LandsIntegration");
            Object integration = invokeStaticFactory(integrationClass, "of", plugin);
            if (integration == null) return true;
            Object area = invokeCompatible(integration, "getArea", Location.class, location);
            if (area == null) return true;
            Class<?> flags = Class.forName("me.angeschossen.lands.api.flags.type.Flags");
            // Only the first flag constant that exists on the Flags class is evaluated, and later
            // names serve as fallbacks when an earlier constant is missing; for example, trading
            // uses INTERACT and falls back to ENTITY_INTERACT.
            String[] names = interact
                    ? new String[]{"INTERACT", "ENTITY_INTERACT", "BLOCK_PLACE"}
                    : new String[]{"ENTITY_INTERACT", "INTERACT", "BLOCK_PLACE"};
            for (String name : names) {
                Object flag = staticField(flags, name);
                if (flag == null) continue;
                Method hasFlag = findMethod(area.getClass(), "hasRoleFlag", 2);
                if (hasFlag == null) return true;
                Object value = hasFlag.invoke(area, player.getUniqueId(), flag);
                // The role flag must be exactly Boolean.TRUE; a null or false result denies the
                // action.
                return Boolean.TRUE.equals(value);
            }
            return true;
        } catch (ClassNotFoundException ignored) { return true; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    private boolean checkGriefDefender(Player player, Location location, boolean interact) {
        Plugin gd = plugin.getServer().getPluginManager().getPlugin("GriefDefender");
        if (gd == null || !gd.isEnabled() || !plugin.getConfigManager().get("config.yml").getBoolean("protection.griefdefender.enabled", true)) return true;
        try {
            Class<?> apiClass = Class.forName("com.griefdefender.api.GriefDefender");
            Object core = apiClass.getMethod("getCore").invoke(null);
            if (core == null) return true;
            Object claim = invokeCompatible(core, "getClaimAt", Location.class, location);
            if (claim == null) return true;
            Method wilderness = findMethod(claim.getClass(), "isWilderness", 0);
            // A claim that reports itself as wilderness permits the action without any trust
            // check.
            if (wilderness != null && Boolean.TRUE.equals(wilderness.invoke(claim))) return true;
            UUID uuid = player.getUniqueId();
            Object owner = invokeCompatible(claim, "getOwnerUniqueId");
            // The claim owner is allowed outright; a null owner simply fails this comparison.
            if (uuid.equals(owner)) return true;
            Class<?> trustTypes = Class.forName("com.griefdefender.api.claim.TrustTypes");
            Object builder = staticField(trustTypes, "BUILDER");
            if (builder == null) return true;
            // BUILDER trust is tested through isUserTrusted(uuid, trustType) when that method
            // exists, and otherwise by looking the player up in the collection returned by
            // getUserTrusts(trustType); a result that is not a collection counts as allowed.
            Method trusted = findMethod(claim.getClass(), "isUserTrusted", 2);
            if (trusted != null) {
                Object value = trusted.invoke(claim, uuid, builder);
                return Boolean.TRUE.equals(value);
            }
            Method trusts = findMethod(claim.getClass(), "getUserTrusts", 1);
            if (trusts == null) return true;
            Object trustedSet = trusts.invoke(claim, builder);
            if (!(trustedSet instanceof Collection<?> set)) return true;
            return set.contains(uuid);
        } catch (ClassNotFoundException ignored) { return true; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    /**
     * Picks the first public three-argument getClaimAt whose first parameter accepts a Location
     * and whose second is a primitive boolean, passing true and null for the remaining two
     * arguments. It returns null, treated as no claim, when no method matches.
     */
    private Object invokeClaimAt(Object dataStore, Location location) throws ReflectiveOperationException {
        for (Method method : dataStore.getClass().getMethods()) {
            if (!method.getName().equals("getClaimAt") || method.getParameterCount()!=3) continue;
            Class<?>[] p=method.getParameterTypes();
            if (p[0].isAssignableFrom(Location.class) && p[1]==boolean.class) return method.invoke(dataStore,location,true,null);
        }
        return null;
    }
    /**
     * Invokes the first public static one-argument method with the given name whose parameter
     * accepts either the argument's class or this plugin's class, and returns null when there is
     * none.
     */
    private Object invokeStaticFactory(Class<?> type, String name, Object argument) throws ReflectiveOperationException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount()==1
                    && (method.getParameterTypes()[0].isAssignableFrom(argument.getClass()) || method.getParameterTypes()[0].isAssignableFrom(plugin.getClass()))) {
                return method.invoke(null, argument);
            }
        }
        return null;
    }
    private Object invokeCompatible(Object target, String name, Class<?> type, Object argument) throws ReflectiveOperationException {
        // Calls the first public one-argument method of that name whose parameter accepts either
        // the declared type or the argument's runtime class; the argument must be non-null because
        // its class is read.
        for (Method method : target.getClass().getMethods()) if (method.getName().equals(name) && method.getParameterCount()==1 && (method.getParameterTypes()[0].isAssignableFrom(type) || method.getParameterTypes()[0].isAssignableFrom(argument.getClass()))) return method.invoke(target, argument);
        return null;
    }
    private Object invokeCompatible(Object target, String name) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) if (method.getName().equals(name) && method.getParameterCount()==0) return method.invoke(target);
        return null;
    }
    /**
     * A missing field yields null so the caller can skip it, while other reflective errors
     * propagate to the caller's catch.
     */
    private Object staticField(Class<?> type,String name) throws ReflectiveOperationException { try { return type.getField(name).get(null);} catch(NoSuchFieldException ignored){ return null; } }
    /**
     * allowAccess is matched only with one parameter and allowBuild only with two, matching how
     * checkGriefPrevention invokes them.
     */
    private Method findClaimPermissionMethod(Class<?> type,String name){ for(Method m:type.getMethods()){ if(!m.getName().equals(name)) continue; if(name.equals("allowAccess") && m.getParameterCount()==1) return m; if(name.equals("allowBuild") && m.getParameterCount()==2) return m; } return null; }
    /**
     * When same-name overloads share an arity, the one chosen depends on getMethods order, which
     * Java does not specify.
     */
    private Method findMethod(Class<?> type,String name,int args){ for(Method m:type.getMethods()) if(m.getName().equals(name)&&m.getParameterCount()==args)return m; return null; }
}
