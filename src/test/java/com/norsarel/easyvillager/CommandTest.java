/*
 * Tests the /easyvillager command and its subcommands. Each one runs through the server's
 * dispatcher as the console or as a joined player, and the test checks the last reply. The reload
 * tests edit config.yml on disk first, so they cover file parsing and validation as well as the
 * live settings.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CommandTest extends PluginTestBase {

    /**
     * Dispatches the line and returns the last reply, taken from the player's or the console's
     * message list.
     */
    private String run(org.bukkit.command.CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
        return last(sender instanceof Player p ? p.getMessages() : ((ConsoleCommandSender) sender).getMessages());
    }

    @Test
    void usageAndStatus() {
        ConsoleCommandSender console = server.getConsoleSender();
        // With no subcommand, the usage line lists all five subcommands.
        assertEquals("EasyVillager /easyvillager <admin|reload|give|inspect|status>", run(console, "easyvillager"));
        config("config.yml").set("release.enabled", false);
        // Status reports the live settings, so release.enabled set to false shows as
        // Release=false.
        assertEquals("EasyVillager 1.0.0 Capture=true Release=false Verification=true", run(console, "easyvillager status"));
    }

    @Test
    void reloadKeepsOldValuesOnInvalidConfigAndHonoursItsSwitchAndPermission() throws Exception {
        ConsoleCommandSender console = server.getConsoleSender();
        File file = new File(plugin.getDataFolder(), "config.yml");
        // Rewrites the shipped max-distance of 6.0 to 9.5 on disk. Reload then picks it up.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("max-distance: 6.0", "max-distance: 9.5"));
        assertEquals("[EasyVillager] Configuration reloaded.", run(console, "easyvillager reload"));
        assertEquals(9.5, config("config.yml").getDouble("capture.max-distance"));

        // A negative distance fails validation, and the earlier 9.5 stays in force.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("max-distance: 9.5", "max-distance: -2"));
        assertEquals("[EasyVillager] Reload failed; the previous settings are kept. See the console.", run(console, "easyvillager reload"));
        assertEquals(9.5, config("config.yml").getDouble("capture.max-distance"));

        // When hot-reload.enabled is false, the reload command itself is refused.
        config("config.yml").set("hot-reload.enabled", false);
        assertEquals("[EasyVillager] Hot reload is disabled in config.yml.", run(console, "easyvillager reload"));

        Player steve = join("Steve");
        // A joined player who is not op lacks permission to reload.
        assertEquals("[EasyVillager] You do not have permission to do that.", run(steve, "easyvillager reload"));
    }

    @Test
    void reloadRefusesEachRuleThatValidationChecks() throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        String good = Files.readString(file.toPath());
        // Each pair swaps one shipped line for a value that validation must reject. These are a
        // negative cooldown, an unknown mode, a work end tick of 1000, max-level 6, a threshold
        // list that drops from 10 to 5, and the CRAFTER inventory type.
        String[][] breaks = {
            {"cooldown-ms: 500", "cooldown-ms: -1"},
            {"mode: BLACKLIST", "mode: GREYLIST"},
            {"work-end-tick: 9000", "work-end-tick: 1000"},
            {"max-level: 5", "max-level: 6"},
            {"[0, 10, 70, 150, 250]", "[0, 10, 5, 150, 250]"},
            {"inventory-types: []", "inventory-types: [CRAFTER]"},
        };
        for (String[] change : breaks) {
            // Checks that the shipped text is present, so a changed default cannot turn the
            // replace into a silent no-op.
            assertTrue(good.contains(change[0]), change[0]);
            Files.writeString(file.toPath(), good.replace(change[0], change[1]));
            assertEquals("[EasyVillager] Reload failed; the previous settings are kept. See the console.",
                run(server.getConsoleSender(), "easyvillager reload"), change[1]);
        }
        // A lowercase loom entry is accepted.
        Files.writeString(file.toPath(), good.replace("inventory-types: []", "inventory-types: [loom]"));
        assertEquals("[EasyVillager] Configuration reloaded.", run(server.getConsoleSender(), "easyvillager reload"));
    }

    @Test
    void giveSplitsStacksDropsOverflowAndRefusesBadArguments() {
        ConsoleCommandSender console = server.getConsoleSender();
        Player steve = join("Steve");
        // Fills slots 1 to 35 with stone, so slot 0 is the only free slot.
        for (int slot = 1; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        // A negative amount gives one capsule.
        assertEquals("[EasyVillager] Gave 1 default capsule(s) to Steve.", run(console, "easyvillager give Steve -3"));
        // Slot 0 already holds 1 capsule, and 100 more make 101. Slot 0 takes 64 and the other 37
        // are dropped as item entities matching the held capsule.
        assertEquals("[EasyVillager] Gave 100 default capsule(s) to Steve.", run(console, "easyvillager give Steve default 100"));
        ItemStack held = steve.getInventory().getItem(0);
        assertEquals(Material.NETHER_STAR, held.getType());
        assertEquals(64, held.getAmount());
        List<Item> dropped = world.getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast).toList();
        assertEquals(37, dropped.stream().mapToInt(item -> item.getItemStack().getAmount()).sum());
        assertTrue(dropped.stream().allMatch(item -> item.getItemStack().isSimilar(held)));

        // An offline player, an unknown profile and a non-numeric amount each get their own
        // refusal.
        assertEquals("[EasyVillager] That player is not online.", run(console, "easyvillager give Alex"));
        assertEquals("[EasyVillager] That item profile does not exist.", run(console, "easyvillager give Steve gold"));
        assertEquals("[EasyVillager] The amount must be a whole number.", run(console, "easyvillager give Steve default lots"));
    }

    @Test
    void inspectShowsTheHeldCapsule() {
        Player steve = join("Steve");
        // Op is set so the player may inspect. An empty capsule reports Stored false and a null
        // fingerprint, and the console is refused because it is not a player.
        steve.setOp(true);
        assertEquals("[EasyVillager] You are not holding a capsule.", run(steve, "easyvillager inspect"));
        giveCapsule(steve, "default");
        assertEquals("EasyVillager Stored: false Fingerprint: null", run(steve, "easyvillager inspect"));
        assertEquals("[EasyVillager] Only players can use this command.", run(server.getConsoleSender(), "easyvillager inspect"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndProfiles() {
        ConsoleCommandSender console = server.getConsoleSender();
        join("Steve");
        // Tab completion offers subcommands, online player names and profile ids, filtered by the
        // typed prefix.
        assertEquals(List.of("admin", "reload", "give", "inspect", "status"), server.tabComplete(console, "easyvillager "));
        assertEquals(List.of("reload"), server.tabComplete(console, "easyvillager re"));
        assertEquals(List.of("Steve"), server.tabComplete(console, "easyvillager give "));
        assertEquals(List.of("default"), server.tabComplete(console, "easyvillager give Steve d"));
    }
}
