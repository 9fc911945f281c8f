// Stand-in for the Paper API and server: players, worlds, plugins, commands, the scheduler and ticks.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final EntityFactory entityFactory = new EntityFactory();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Host only: a server whose plugins folder lies in the directory; Bukkit's static calls reach it. */
    public Server(File directory) {
        pluginsFolder = new File(directory, "plugins");
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() { return pluginsFolder; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public EntityFactory getEntityFactory() { return entityFactory; }

    public Logger getLogger() { return logger; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Host only: adds a world with the name. */
    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** Host only: a player joins, standing at the location. */
    public Player addPlayer(String name, Location location) {
        Player player = new Player(name, location);
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** Host only: the player quits; PlayerQuitEvent fires while the player is still listed. */
    public void removePlayer(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
    }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(UUID id) { return players.get(id); }

    /** The online player with exactly this name, ignoring case. */
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    /** Host only: one tick; world time moves on and due tasks run. */
    public void tick() {
        worlds.values().forEach(world -> world.setFullTime(world.getFullTime() + 1));
        scheduler.tick();
    }

    public void registerCommand(PluginCommand command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }

    public void unregisterCommands(Plugin plugin) { commands.values().removeIf(command -> command.getPlugin() == plugin); }

    /** The command when the plugin declared it in plugin.yml, else null. */
    public PluginCommand getPluginCommand(String name, Plugin plugin) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == plugin ? command : null;
    }

    /** Runs a line such as "easyvillager give Steve 3"; a leading slash is allowed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Completes the last word of a line; a trailing space starts a new, empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.tabComplete(sender, words[0], args);
        if (completions != null) return completions;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return players.values().stream().map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
