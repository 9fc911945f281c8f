/*
 * Checks plugin start-up. A normal enable writes the four data files and registers the command. A
 * config.yml that fails validation leaves the plugin disabled, with the bad file left as it was.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EnableTest extends PluginTestBase {
    /**
     * When set, beforeEnable writes a config.yml with a negative max-distance into the plugin
     * folder before loading.
     */
    private boolean writeBadConfig;

    @Override
    protected void beforeEnable() throws Exception {
        if (writeBadConfig) {
            File folder = new File(server.getPluginsFolder(), "EasyVillager");
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), "capture:\n  max-distance: -1\n");
        }
    }

    @Test
    void enableCopiesTheFourFilesAndRegistersTheCommand() {
        for (String file : new String[] {"config.yml", "messages.yml", "items.yml", "gui.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), file).isFile(), file);
        }
        assertTrue(plugin.isEnabled());
        assertNotNull(server.getPluginCommand("easyvillager", plugin));
        assertTrue(server.dispatchCommand(server.getConsoleSender(), "easyvillager status"));
    }

    @Test
    void configThatFailsValidationDisablesThePlugin() throws Exception {
        // Stops the plugin from the shared setup and makes a second server in a fresh folder.
        // Calls beforeEnable by hand so the bad config is in place before the load.
        server.getPluginManager().disablePlugin(plugin);
        server = new org.bukkit.Server(dir.resolve("second").toFile());
        writeBadConfig = true;
        beforeEnable();
        plugin = (EasyVillagerPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader());
        // The plugin stays disabled and registers no command. messages.yml is still written, and
        // the invalid config.yml is not overwritten.
        assertFalse(plugin.isEnabled());
        assertNull(server.getPluginCommand("easyvillager", plugin));
        assertTrue(new File(plugin.getDataFolder(), "messages.yml").isFile());
        assertEquals("capture:\n  max-distance: -1\n", Files.readString(new File(plugin.getDataFolder(), "config.yml").toPath()));
    }
}
