/*
 * Tests the admin menu that /easyvillager admin opens. Each test clicks raw slots of the player's
 * open view and checks three things: the page title, the last chat reply, and config.yml or
 * items.yml as read back from disk. The base class gives each test a fresh server and plugin. The
 * setup here then opens the menu as an op, so every test starts on the main page titled
 * EasyVillager. The buttons are found only by slot number, so if the menu layout moves a button,
 * the numbers here must move with it.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminGuiTest extends PluginTestBase {
    /**
     * The op player that every click acts on. Setup replaces it before each test.
     */
    private Player admin;

    @BeforeEach
    void openMenu() {
        admin = openAdminMenu();
    }

    @Test
    void everyPageOpensFromTheMainMenuAndGoesBack() {
        assertEquals("EasyVillager", title(admin));
        // The seven main-menu slots. Each is paired by index with the title of the page it should
        // open.
        int[] mainSlots = {10, 11, 12, 13, 14, 15, 16};
        String[] titles = {"Capture", "Release", "Trading", "Protection", "Storage", "System", "Item Profiles"};
        for (int i = 0; i < mainSlots.length; i++) {
            click(admin, mainSlots[i], false);
            assertEquals(titles[i], title(admin));
            // The Storage and System pages have their back button in slot 18. The other pages use
            // slot 45.
            click(admin, titles[i].equals("Storage") || titles[i].equals("System") ? 18 : 45, false);
            assertEquals("EasyVillager", title(admin));
        }
        // From the Trading page, slot 28 opens Trading Window and slot 29 opens Levels. Slot 45
        // returns from each to Trading.
        click(admin, 12, false);
        click(admin, 28, false);
        assertEquals("Trading Window", title(admin));
        click(admin, 45, false);
        click(admin, 29, false);
        assertEquals("Levels", title(admin));
        click(admin, 45, false);
        assertEquals("Trading", title(admin));
        click(admin, 45, false);
        // Main-menu slot 21 saves and hot-reloads the configuration, and the player stays on the
        // main page.
        click(admin, 21, false);
        assertEquals("EasyVillager configuration saved and hot-reloaded.", last(admin.getMessages()));
        assertEquals("EasyVillager", title(admin));
        // Slot 23 closes the menu. The click is cancelled and the view falls back to the player's
        // own crafting inventory.
        assertTrue(click(admin, 23, false).isCancelled());
        assertEquals(InventoryType.CRAFTING, admin.getOpenInventory().getType());
    }

    @Test
    void togglesAndStepsAreWrittenAndTakeEffect() {
        // The first click opens Capture. The second flips capture.enabled, which must then read
        // false on disk.
        click(admin, 10, false);
        click(admin, 10, false);
        assertFalse(onDisk("config.yml").getBoolean("capture.enabled"));
        // A shift-click on slot 12 steps the distance down. The shipped max-distance of 6.0
        // becomes 5.5, and the new value must appear both in the file and in the live config.
        click(admin, 12, true);
        assertEquals(5.5, onDisk("config.yml").getDouble("capture.max-distance"));
        assertEquals(5.5, config("config.yml").getDouble("capture.max-distance"));

        // Goes back to the main menu, then Trading, then Trading Window. There, slot 14 turns on
        // trading.native-villager-gui.ai without leaving the page.
        click(admin, 45, false);
        click(admin, 12, false);
        click(admin, 28, false);
        click(admin, 14, false);
        assertTrue(onDisk("config.yml").getBoolean("trading.native-villager-gui.ai"));
        assertEquals("Trading Window", title(admin));
    }

    @Test
    void recipeTypesAndLevelThresholds() {
        // On the Protection page, slot 12 opens the inventory-type list. Slot 14 there shows
        // WORKBENCH, and each click toggles it in crafting-protection.inventory-types, so two
        // clicks leave the list empty again.
        click(admin, 13, false);
        click(admin, 12, false);
        assertEquals("Protected Inventory Types", title(admin));
        assertEquals("WORKBENCH", org.bukkit.ChatColor.stripColor(admin.getOpenInventory().getTopInventory().getItem(14).getItemMeta().getDisplayName()));
        click(admin, 14, false);
        assertEquals(List.of("WORKBENCH"), onDisk("config.yml").getStringList("crafting-protection.inventory-types"));
        click(admin, 14, false);
        assertEquals(List.of(), onDisk("config.yml").getStringList("crafting-protection.inventory-types"));

        // Reopens the menu by command, then goes to Trading and then Levels.
        server.dispatchCommand(admin, "easyvillager admin");
        click(admin, 12, false);
        click(admin, 29, false);
        click(admin, 20, false);
        click(admin, 20, false);
        click(admin, 21, true);
        // The shipped thresholds are [0, 10, 70, 150, 250]. Two plain clicks on slot 20 raise the
        // second threshold from 10 to 12. A shift-click on slot 21 lowers the third from 70 to 69.
        assertEquals(List.of(0, 12, 69, 150, 250), onDisk("config.yml").getIntegerList("trading.progression.level-thresholds"));
    }

    @Test
    void worldFilterListByChatPrompt() {
        // Capture, then slot 15, opens World and Region Filter. Its slot 12 closes the view and
        // waits for a world name in chat.
        click(admin, 10, false);
        click(admin, 15, false);
        click(admin, 12, false);
        assertEquals(InventoryType.CRAFTING, admin.getOpenInventory().getType());
        // The chat helper runs one tick, and on that tick the plugin stores the name and reopens
        // the filter page.
        chat(admin, "Nether");
        assertEquals(List.of("Nether"), onDisk("config.yml").getStringList("capture.location-filter.worlds.list"));
        assertEquals("Added: Nether", last(admin.getMessages()));
        assertEquals("World and Region Filter", title(admin));
        click(admin, 12, false);
        // Names are compared without regard to case. "nether" is refused as already present, blank
        // input is refused as empty, and removing "NETHER" deletes "Nether".
        chat(admin, "nether");
        assertEquals("Already configured: nether", last(admin.getMessages()));
        click(admin, 12, false);
        chat(admin, "  ");
        assertEquals("The value cannot be empty.", last(admin.getMessages()));
        click(admin, 13, false);
        chat(admin, "End");
        assertEquals("Not found: End", last(admin.getMessages()));
        click(admin, 13, false);
        chat(admin, "NETHER");
        assertEquals(List.of(), onDisk("config.yml").getStringList("capture.location-filter.worlds.list"));
        click(admin, 13, false);
        // Typing cancel at a prompt ends it and returns to the main menu, not to the filter page.
        chat(admin, "cancel");
        assertEquals("Cancelled.", last(admin.getMessages()));
        assertEquals("EasyVillager", title(admin));
    }

    @Test
    void profilePageEditsItsProfile() {
        // Opens the default profile from Item Profiles. Slots 10 and 13 each flip one setting, and
        // actions.capture and glow must then read false.
        click(admin, 16, false);
        click(admin, 10, false);
        assertEquals("Profile: default", title(admin));
        click(admin, 10, false);
        click(admin, 13, false);
        YamlConfiguration items = onDisk("items.yml");
        assertFalse(items.getBoolean("profiles.default.actions.capture"));
        assertFalse(items.getBoolean("profiles.default.glow"));
        // The use limit starts at 3, as the capture test's Uses: 3/3 shows. Five clicks on slot 19
        // bring it to -1. One click on slot 21 then moves it from -1 straight to 1, not to 0.
        for (int i = 0; i < 5; i++) click(admin, 19, false);
        assertEquals(-1, onDisk("items.yml").getInt("profiles.default.use-limit"));
        click(admin, 21, false);
        assertEquals(1, onDisk("items.yml").getInt("profiles.default.use-limit"));

        // Slot 28 asks for a material in chat. An unknown name is refused, and gold_ingot is
        // stored upper-cased.
        click(admin, 28, false);
        assertEquals(InventoryType.CRAFTING, admin.getOpenInventory().getType());
        chat(admin, "not_a_material");
        assertEquals("Invalid Bukkit material.", last(admin.getMessages()));
        click(admin, 28, false);
        chat(admin, "gold_ingot");
        assertEquals("GOLD_INGOT", onDisk("items.yml").getString("profiles.default.material"));

        // Lore input is split on " | " into lines and keeps its colour codes. CLEAR empties the
        // list.
        click(admin, 32, false);
        chat(admin, "&7One | Two");
        assertEquals(List.of("&7One", "Two"), onDisk("items.yml").getStringList("profiles.default.stored-lore"));
        click(admin, 30, false);
        chat(admin, "CLEAR");
        assertEquals(List.of(), onDisk("items.yml").getStringList("profiles.default.lore"));

        // DELETE is refused for the default profile. The profile stays in items.yml and its page
        // stays open.
        click(admin, 34, false);
        chat(admin, "DELETE");
        assertEquals("The default profile cannot be deleted.", last(admin.getMessages()));
        assertTrue(onDisk("items.yml").contains("profiles.default"));
        assertEquals("Profile: default", title(admin));
    }
}
