package com.norsarel.easyvillager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with a stone floor at y 63, loads the plugin from plugin.yml and
 * drives it with commands, events and ticks the way the server does.
 */
public abstract class PluginTestBase {
    @TempDir
    protected Path dir;
    protected Server server;
    protected World world;
    protected EasyVillagerPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(dir.toFile());
        world = server.createWorld("world");
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) world.getBlockAt(x, 63, z).setType(Material.STONE);
        }
        beforeEnable();
        plugin = (EasyVillagerPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader());
    }

    /** Runs before the plugin is loaded, with the data folder not yet written. */
    protected void beforeEnable() throws Exception {
    }

    @AfterEach
    void stopServer() {
        server.getPluginManager().disablePlugin(plugin);
    }

    protected Player join(String name) {
        return server.addPlayer(name, new Location(world, 0.5, 64, 0.5));
    }

    protected FileConfiguration config(String file) {
        return plugin.getConfigManager().get(file);
    }

    protected <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    protected void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    protected static String last(List<String> messages) {
        return messages.isEmpty() ? null : ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    protected static String plain(List<String> lines) {
        return ChatColor.stripColor(String.join("\n", lines));
    }

    /** Gives the player one capsule of the profile through the console's give command. */
    protected ItemStack giveCapsule(Player player, String profile) {
        server.dispatchCommand(server.getConsoleSender(), "easyvillager give " + player.getName() + " " + profile);
        return player.getInventory().getItemInMainHand();
    }

    /** A level 1 farmer named Bob with two trades. */
    protected Villager farmer(double x, double z) {
        Villager villager = world.spawnVillager(new Location(world, x, 64, z));
        villager.setCustomName("Bob");
        villager.setProfession(Villager.Profession.FARMER);
        MerchantRecipe bread = new MerchantRecipe(new ItemStack(Material.EMERALD), 0, 12, true, 15, 0.05F, 0, 0);
        bread.addIngredient(new ItemStack(Material.WHEAT, 20));
        MerchantRecipe paper = new MerchantRecipe(new ItemStack(Material.PAPER, 3), 4, 16, true, 2, 0.2F, 1, -1);
        paper.addIngredient(new ItemStack(Material.EMERALD));
        villager.setRecipes(List.of(bread, paper));
        return villager;
    }

    /** Clicks a raw slot of the player's open view. */
    protected InventoryClickEvent click(Player player, int rawSlot, boolean shift) {
        return fire(new InventoryClickEvent(player.getOpenInventory(), rawSlot, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT, -1));
    }

    /** Sends a chat line and runs the tick on which the plugin handles it. */
    protected void chat(Player player, String message) {
        fire(new AsyncPlayerChatEvent(true, player, message));
        ticks(1);
    }

    /** An op named Admin who has opened the admin menu with /easyvillager admin. */
    protected Player openAdminMenu() {
        Player admin = join("Admin");
        admin.setOp(true);
        server.dispatchCommand(admin, "easyvillager admin");
        return admin;
    }

    /** The data folder's file as it is on disk now. */
    protected YamlConfiguration onDisk(String file) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
    }

    protected String title(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTopInventory().getTitle());
    }
}
