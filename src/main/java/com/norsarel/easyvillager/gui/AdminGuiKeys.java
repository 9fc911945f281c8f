/*
 * Holds the persistent-data key under which menu items store their action; ACTION stays null until
 * init runs.
 */
package com.norsarel.easyvillager.gui;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public final class AdminGuiKeys {
    public static NamespacedKey ACTION;
    private AdminGuiKeys() {
    }
    public static NamespacedKey init(Plugin plugin) {
        ACTION = new NamespacedKey(plugin, "admin_gui_action");
        return ACTION;
    }
}
