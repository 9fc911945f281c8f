/*
 * Detects the optional Geyser API once at construction and then reports whether a player connects
 * through Bedrock. The constructor resolves the static api() method and an isBedrockPlayer(UUID)
 * method on the object it returns. isBedrockPlayer calls api() again each time and returns false
 * whenever a piece is missing or a call fails.
 */
package com.norsarel.easyvillager.geyser;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class GeyserCompatibility {
    private final boolean available;
    private final Method apiMethod;
    private final Method isBedrockPlayerMethod;

    public GeyserCompatibility() {
        Method detectedApiMethod = null;
        Method detectedBedrockMethod = null;
        boolean detectedAvailable = false;
        try {
            Class<?> geyserApi = Class.forName("org.geysermc.geyser.api.GeyserApi");
            detectedApiMethod = geyserApi.getMethod("api");
            Object api = detectedApiMethod.invoke(null);
            if (api != null) {
                detectedBedrockMethod = findMethod(api.getClass(), "isBedrockPlayer", UUID.class);
            }
            // This is reached once api() is invoked without throwing, even if it returned null or
            // isBedrockPlayer was not found, so isAvailable can be true while isBedrockPlayer
            // always answers false.
            detectedAvailable = true;
        } catch (Throwable ignored) { /* Geyser Hook is optional. */ }
        available = detectedAvailable;
        apiMethod = detectedApiMethod;
        isBedrockPlayerMethod = detectedBedrockMethod;
    }

    /**
     * Tries public methods first, then each directly implemented interface, then recurses into the
     * superclass, returning null when nothing matches.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            for (Class<?> iface : type.getInterfaces()) {
                try {
                    return iface.getMethod(name, parameterTypes);
                } catch (NoSuchMethodException ignoredIface) {
                    // Continue scanning.
                }
            }
            Class<?> parent = type.getSuperclass();
            return parent == null ? null : findMethod(parent, name, parameterTypes);
        }
    }

    public boolean isAvailable() { return available; }

    public boolean isBedrockPlayer(Player player) {
        if (player == null || apiMethod == null || isBedrockPlayerMethod == null) return false;
        try {
            // The API object is fetched again on each call instead of reusing the one from
            // construction.
            Object api = apiMethod.invoke(null);
            if (api == null) return false;
            Object result = isBedrockPlayerMethod.invoke(api, player.getUniqueId());
            // A null or non-Boolean result counts as false.
            return result instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
