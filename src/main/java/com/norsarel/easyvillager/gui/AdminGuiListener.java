/*
 * Handles clicks, drags and chat for the admin settings inventory. Each click on an item that
 * carries an action string in its persistent data is cancelled and routed by prefix to a handler.
 * That handler flips, steps or prompt-edits a value in config.yml or items.yml and then reopens
 * the matching page. Prompt actions record a pending edit per player UUID and close the inventory.
 * The player's next chat message is consumed by onChat and applied on the main thread by
 * applyPrompt. Every change is saved and then followed by configs.reload().
 */
package com.norsarel.easyvillager.gui;

import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.item.CapsuleItemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class AdminGuiListener implements Listener {

    private final AdminGui gui;
    private final ConfigManager configs;
    private final CapsuleItemManager items;
    /**
     * Pending chat prompt per player UUID. onChat removes the entry on the player's next message,
     * so each prompt is answered once. A concurrent map is used because entries are added from
     * click handling but removed from the asynchronous chat event.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    /**
     * Built here with the same config, item and GUI objects; opened only for the create-profile
     * action.
     */
    private final ItemProfileDialog itemProfileDialog;

    public AdminGuiListener(AdminGui gui, ConfigManager configs, CapsuleItemManager items) {
        this.gui = gui;
        this.configs = configs;
        this.items = items;
        this.itemProfileDialog = new ItemProfileDialog(configs, items, gui);
    }

    /**
     * The GUI is detected by the top inventory's holder, so clicks in the player's own bottom
     * inventory are also caught while an admin page is open.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof AdminGuiHolder)) return;
        // Cancelled before any other check, so nothing can be moved even for untagged items or
        // players lacking the permission.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) return;
        // Only items tagged under AdminGuiKeys.ACTION do anything; decorative items return here.
        String action = item.getItemMeta().getPersistentDataContainer().get(AdminGuiKeys.ACTION, PersistentDataType.STRING);
        if (action == null) return;

        // Permission is rechecked on every click, and the page is closed rather than acted on.
        if (!player.hasPermission("easyvillager.admin")) {
            player.closeInventory();
            return;
        }

        if (action.equals("close")) {
            player.closeInventory();
            return;
        }

        if (action.equals("reload")) {
            saveReload(player);
            return;
        }

        if (action.equals("noop")) {
            return;
        }

        if (action.startsWith("open:")) {
            gui.openGlobal(player, action.substring("open:".length()));
            return;
        }

        if (action.startsWith("open-profile:")) {
            gui.openProfile(player, action.substring("open-profile:".length()));
            return;
        }

        // Unknown back targets, including an empty one, fall through to the main page.
        if (action.startsWith("back:")) {
            String target = action.substring("back:".length());
            switch (target) {
                case "profiles" -> gui.openProfiles(player);
                case "world-filter", "native", "recipe-types",
                     "capture", "release", "protection", "trading",
                     "progression", "storage", "system" -> gui.openGlobal(player, target);
                default -> gui.openMain(player);
            }
            return;
        }

        if (action.equals("create-profile")) {
            itemProfileDialog.open(player);
            return;
        }

        if (action.startsWith("profile:")) {
            handleProfile(player, action.substring("profile:".length()), event.isShiftClick());
            return;
        }

        // Location-filter actions need their own handler because handleGlobal has no cases for
        // them and would ignore them.
        if (action.startsWith("capture.location-filter.")) {
            handleLocationFilter(player, action);
            return;
        }

        // Any action no earlier branch matched ends here; handleGlobal ignores the ones it does
        // not know.
        handleGlobal(player, action, event.isShiftClick());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled on the same holder test as clicks, so items cannot be spread into
        // the admin page either.
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (event.getView().getTopInventory().getHolder() instanceof AdminGuiHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * The data has the form "profile:action", e.g. "default:limit-plus" gives profile "default"
     * and action "limit-plus". The split limit of 2 keeps any further colons inside the action. A
     * profile whose section is gone sends the player back to the profile list.
     */
    private void handleProfile(Player player, String data, boolean shift) {
        String[] parts = data.split(":", 2);
        if (parts.length < 2) return;
        String profile = parts[0];
        String action = parts[1];
        FileConfiguration config = configs.get("items.yml");
        ConfigurationSection section = config.getConfigurationSection("profiles." + profile);
        if (section == null) {
            gui.openProfiles(player);
            return;
        }

        switch (action) {
            case "capture", "release", "trade", "glow", "unbreakable" -> {
                String path = "profiles." + profile + ".actions." + action;
                // glow and unbreakable live directly under the profile, and the other toggles
                // under its actions section. Since the default is true, a missing key becomes
                // false on the first click.
                if (action.equals("glow") || action.equals("unbreakable")) path = "profiles." + profile + "." + action;
                config.set(path, !config.getBoolean(path, true));
                saveItems();
            }
            case "preview" -> {
                // The value is read relative to the section but written by full path on the file
                // configuration.
                config.set("profiles." + profile + ".preview.enabled", !section.getBoolean("preview.enabled", true));
                saveItems();
            }
            case "limit-plus" -> {
                int v = section.getInt("use-limit", 0);
                // A negative limit is treated as 0 before incrementing, so -1 becomes 1 in one
                // click. The result is capped at 100000.
                if (v < 0) v = 0;
                config.set("profiles." + profile + ".use-limit", Math.min(100000, v + 1));
                saveItems();
            }
            case "limit-minus" -> {
                int v = section.getInt("use-limit", 0);
                // Any value of 0 or less becomes -1. For example, 1 goes to 0 and then to -1, and
                // -1 stays at -1.
                if (v <= 0) config.set("profiles." + profile + ".use-limit", -1);
                else config.set("profiles." + profile + ".use-limit", v - 1);
                saveItems();
            }
            // A prompt returns without reopening the page, so the inventory stays closed while the
            // player types in chat.
            case "material" -> { prompt(player, PromptType.MATERIAL, profile); return; }
            case "name" -> { prompt(player, PromptType.NAME, profile); return; }
            case "lore" -> { prompt(player, PromptType.LORE, profile); return; }
            case "stored-name" -> { prompt(player, PromptType.STORED_NAME, profile); return; }
            case "stored-lore" -> { prompt(player, PromptType.STORED_LORE, profile); return; }
            case "preview-lore" -> { prompt(player, PromptType.PREVIEW_LORE, profile); return; }
            case "delete" -> { prompt(player, PromptType.DELETE_PROFILE, profile); return; }
            default -> { }
        }
        // Toggles, steps and unknown actions reopen the profile page so the new values are shown.
        gui.openProfile(player, profile);
    }

    private void handleLocationFilter(Player player, String action) {
        FileConfiguration config = configs.get("config.yml");
        switch (action) {
            case "capture.location-filter.enabled",
                 "capture.location-filter.regions.enabled",
                 "capture.location-filter.regions.fail-closed-if-worldguard-unavailable" -> {
                // A missing key counts as true, so the first click writes false.
                config.set(action, !config.getBoolean(action, true));
                saveConfig();
            }
            case "capture.location-filter.worlds.mode",
                 "capture.location-filter.regions.mode" -> {
                String current = config.getString(action, "BLACKLIST");
                // Only a case-insensitive BLACKLIST flips to WHITELIST. Any other stored value,
                // "whitelist" included, becomes BLACKLIST. A missing key defaults to BLACKLIST and
                // so flips to WHITELIST.
                config.set(action, current.equalsIgnoreCase("BLACKLIST") ? "WHITELIST" : "BLACKLIST");
                saveConfig();
            }
            case "capture.location-filter.worlds.add" -> prompt(player, PromptType.ADD_BLOCKED_WORLD, null);
            case "capture.location-filter.worlds.remove" -> prompt(player, PromptType.REMOVE_BLOCKED_WORLD, null);
            case "capture.location-filter.regions.add" -> prompt(player, PromptType.ADD_BLOCKED_REGION, null);
            case "capture.location-filter.regions.remove" -> prompt(player, PromptType.REMOVE_BLOCKED_REGION, null);
            // An unrecognised action saves nothing and leaves the page as it is.
            default -> {
                return;
            }
        }
        // The add and remove actions have opened a chat prompt, so the page is not reopened over
        // it.
        if (!action.endsWith(".add") && !action.endsWith(".remove")) gui.openGlobal(player, "world-filter");
    }

    private void handleGlobal(Player player, String action, boolean shift) {
        FileConfiguration config = configs.get("config.yml");

        if (action.startsWith("recipe:")) {
            // This toggles list membership case-insensitively. "recipe:crafting" removes every
            // entry equal to CRAFTING in any case, or adds "CRAFTING" if none was present.
            String type = action.substring("recipe:".length()).toUpperCase(Locale.ROOT);
            List<String> list = new ArrayList<>(config.getStringList("crafting-protection.inventory-types"));
            boolean removed = list.removeIf(value -> value.equalsIgnoreCase(type));
            if (!removed) list.add(type);
            config.set("crafting-protection.inventory-types", list);
            saveConfig();
            gui.openGlobal(player, "recipe-types");
            return;
        }

        switch (action) {
            case "capture.enabled", "capture.consume-on-capture",
                 "release.enabled", "release.exact-look-location", "release.safe-location-search.enabled",
                 "release.safe-location-search.avoid-solid", "release.safe-location-search.avoid-lava",
                 "release.safe-location-search.avoid-fire", "release.safe-location-search.avoid-void",
                 "release.consume-on-success", "trading.enabled", "trading.sneak-right-click.enabled",
                 "trading.allow-trading", "trading.update-stored-villager", "trading.increase-trade-uses",
                 "trading.reward-experience", "trading.prevent-capsule-move-while-open", "trading.restock.enabled", "crafting-protection.enabled",
                 "crafting-protection.protect-all-recipe-inventories", "vanilla-item-protection.enabled",
                 "spawner.prevent-use", "verification.enabled", "verification.fail-release-on-mismatch",
                 "verification.debug-differences", "hot-reload.enabled", "trading.progression.enabled",
                 "trading.native-villager-gui.enabled", "trading.native-villager-gui.invisible",
                 "trading.native-villager-gui.invulnerable", "trading.native-villager-gui.silent",
                 "trading.native-villager-gui.ai", "trading.native-villager-gui.gravity",
                 "trading.native-villager-gui.bedrock-visible-villager", "trading.native-villager-gui.hide-capsule-in-hand",
                 "trading.native-villager-gui.temporary-protection.enabled" -> {
                // Each of these paths is a boolean toggle whose missing value counts as true.
                config.set(action, !config.getBoolean(action, true));
                saveConfig();
            }
            // A plain click adds the step and a shift-click subtracts it; adjust clamps the result
            // and saves.
            case "capture.max-distance" -> adjust(config, action, 0.5D, shift, 0.5D, 100.0D);
            case "capture.cooldown-ms" -> adjust(config, action, 100D, shift, 0D, 600000D);
            case "release.look-distance" -> adjust(config, action, 0.5D, shift, 0.5D, 100.0D);
            case "release.look-face-offset" -> adjust(config, action, 0.05D, shift, 0D, 5D);
            case "release.safe-location-search.radius" -> adjust(config, action, 1D, shift, 0D, 20D);
            case "trading.restock.work-start-tick" -> adjust(config, action, 100D, shift, 0D, 23900D);
            case "trading.restock.work-end-tick" -> adjust(config, action, 100D, shift, 0D, 23900D);
            case "trading.restock.minimum-interval-ticks" -> adjust(config, action, 100D, shift, 0D, 24000D);
            case "trading.restock.max-per-day" -> adjust(config, action, 1D, shift, 0D, 1000D);
            case "storage.max-data-size-kb" -> adjust(config, action, 16D, shift, 16D, 4096D);
            case "trading.progression.max-level" -> adjust(config, action, 1D, shift, 1D, 5D);
            default -> {
                if (action.startsWith("trading.progression.threshold.")) {
                    // The last path segment is a 1-based level. For example,
                    // "trading.progression.threshold.3" edits list index 2.
                    int index = Integer.parseInt(action.substring(action.lastIndexOf('.') + 1)) - 1;
                    List<Integer> thresholds = new ArrayList<>(config.getIntegerList("trading.progression.level-thresholds"));
                    while (thresholds.size() < 5) thresholds.add(0);
                    int value = thresholds.get(index);
                    value += shift ? -1 : 1;
                    // A shift-click lowers the threshold by 1 and a plain click raises it by 1,
                    // with a floor of 0 and no upper cap.
                    value = Math.max(0, value);
                    thresholds.set(index, value);
                    config.set("trading.progression.level-thresholds", thresholds);
                    saveConfig();
                } else {
                    // Unknown actions return before any reopen.
                    return;
                }
            }
        }

        // The native-villager-gui prefix is checked before the general trading prefix so those
        // toggles return to the native page. Progression edits likewise return to their own page.
        if (action.startsWith("trading.native-villager-gui.")) {
            gui.openGlobal(player, "native");
        } else if (action.startsWith("capture.") || action.startsWith("release.")) {
            gui.openGlobal(player, action.startsWith("capture.") ? "capture" : "release");
        } else if (action.startsWith("trading.")) {
            if (action.startsWith("trading.progression.")) gui.openGlobal(player, "progression");
            else gui.openGlobal(player, "trading");
        } else if (action.startsWith("crafting") || action.startsWith("vanilla") || action.startsWith("spawner") || action.startsWith("verification")) {
            gui.openGlobal(player, "protection");
        } else if (action.startsWith("storage") || action.startsWith("hot-reload")) {
            gui.openGlobal(player, "storage");
        }
    }

    /**
     * The value is stepped and then clamped to [min, max]. For capture.max-distance at 0.5, a
     * shift-click gives 0.0, which is clamped back to 0.5. Whole results are stored as long, e.g.
     * 200.0 is written as 200, while 4.5 is kept as a double.
     */
    private void adjust(FileConfiguration config, String path, double step, boolean shift, double min, double max) {
        double value = config.getDouble(path, 0.0D);
        value += shift ? -step : step;
        value = Math.max(min, Math.min(max, value));
        config.set(path, value == (long) value ? (long) value : value);
        saveConfig();
    }

    /**
     * Each single-file save is followed by a reload, so changes apply immediately.
     */
    private void saveConfig() {
        configs.save("config.yml");
        configs.reload();
    }

    private void saveItems() {
        configs.save("items.yml");
        configs.reload();
    }

    private void saveReload(Player player) {
        // The reload runs only if saveAll reports success. On any failure the current page stays
        // open and only the error is sent.
        if (configs.saveAll() && configs.reload()) {
            player.sendMessage("§aEasyVillager configuration saved and hot-reloaded.");
            gui.openMain(player);
        } else {
            player.sendMessage("§cEasyVillager configuration could not be saved/reloaded.");
        }
    }

    /**
     * This replaces any earlier pending prompt for the same player. The inventory is closed so the
     * player can type in chat; profile is null for the location prompts.
     */
    private void prompt(Player player, PromptType type, String profile) {
        prompts.put(player.getUniqueId(), new Prompt(type, profile));
        player.closeInventory();
        String text = switch (type) {
            case MATERIAL -> "&bEnter a Bukkit material name, e.g. NETHER_STAR:";
            case NAME -> "&dEnter the display name (use & color codes):";
            case LORE -> "&fEnter lore lines separated by &e|&f. Type CLEAR to remove them:";
            case STORED_NAME -> "&fEnter the stored item name (use & color codes):";
            case STORED_LORE -> "&fEnter lore lines separated by &e|&f. Type CLEAR to remove them:";
            case PREVIEW_LORE -> "&fEnter lore lines separated by &e|&f. Type CLEAR to remove them:";
            case DELETE_PROFILE -> "&cType DELETE to permanently remove this profile:";
            case ADD_BLOCKED_WORLD -> "&bEnter a world name to add to the world filter:";
            case REMOVE_BLOCKED_WORLD -> "&eEnter a world name to remove from the world filter:";
            case ADD_BLOCKED_REGION -> "&bEnter a WorldGuard region ID. Use world:region to scope it to one world:";
            case REMOVE_BLOCKED_REGION -> "&eEnter a WorldGuard region ID to remove:";
        };
        player.sendMessage(color(text));
        // The reply is matched against CANCEL case-insensitively in applyPrompt.
        player.sendMessage("§7Type CANCEL to abort.");
    }

    /**
     * Chat from a player with a pending prompt is cancelled so it is not broadcast. The edit runs
     * through the scheduler because Bukkit inventory and config calls must run on the main thread,
     * not the asynchronous chat thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // remove both fetches and clears the prompt, so a second message is treated as ordinary
        // chat.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        Player player = event.getPlayer();
        String message = event.getMessage().trim();
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("EasyVillager"), () -> applyPrompt(player, prompt, message));
    }

    private void applyPrompt(Player player, Prompt prompt, String message) {
        // CANCEL in any case aborts every prompt type and returns to the main page.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage("§7Cancelled.");
            gui.openMain(player);
            return;
        }

        // The location prompts edit config.yml and do not use a profile, so they return before the
        // items.yml lookup.
        if (prompt.type == PromptType.ADD_BLOCKED_WORLD || prompt.type == PromptType.REMOVE_BLOCKED_WORLD
                || prompt.type == PromptType.ADD_BLOCKED_REGION || prompt.type == PromptType.REMOVE_BLOCKED_REGION) {
            switch (prompt.type) {
                case ADD_BLOCKED_WORLD -> updateLocationList(player, "capture.location-filter.worlds.list", message, true);
                case REMOVE_BLOCKED_WORLD -> updateLocationList(player, "capture.location-filter.worlds.list", message, false);
                case ADD_BLOCKED_REGION -> updateLocationList(player, "capture.location-filter.regions.list", message, true);
                case REMOVE_BLOCKED_REGION -> updateLocationList(player, "capture.location-filter.regions.list", message, false);
                default -> {
                }
            }
            return;
        }

        FileConfiguration config = configs.get("items.yml");
        String profile = prompt.profile;
        ConfigurationSection section = config.getConfigurationSection("profiles." + profile);
        // The profile may have been deleted between the prompt and the answer.
        if (section == null) {
            gui.openProfiles(player);
            return;
        }
        String base = "profiles." + profile + '.';

        switch (prompt.type) {
            case MATERIAL -> {
                try {
                    // Validation uses Material.valueOf on the upper-cased text, which throws for
                    // unknown names. The name is stored upper-cased, e.g. "nether_star" is stored
                    // as NETHER_STAR.
                    Material.valueOf(message.toUpperCase(Locale.ROOT));
                    config.set(base + "material", message.toUpperCase(Locale.ROOT));
                } catch (Exception exception) {
                    player.sendMessage("§cInvalid Bukkit material.");
                    gui.openProfile(player, profile);
                    return;
                }
            }
            // Names are stored as typed; & codes are not translated here.
            case NAME -> config.set(base + "name", message);
            case LORE -> config.set(base + "lore", lines(message));
            case STORED_NAME -> config.set(base + "stored-name", message);
            case STORED_LORE -> config.set(base + "stored-lore", lines(message));
            case PREVIEW_LORE -> config.set(base + "preview.lore", lines(message));
            case DELETE_PROFILE -> {
                // Deletion needs the exact word DELETE (any case); any other reply keeps the
                // profile.
                if (!message.equalsIgnoreCase("DELETE")) {
                    player.sendMessage("§cDeletion cancelled.");
                    gui.openProfile(player, profile);
                    return;
                }
                // The profile named default is protected in any letter case.
                if (profile.equalsIgnoreCase("default")) {
                    player.sendMessage("§cThe default profile cannot be deleted.");
                    gui.openProfile(player, profile);
                    return;
                }
                // Setting the section path to null removes the whole profile from items.yml.
                config.set("profiles." + profile, null);
                saveItems();
                player.sendMessage("§aProfile deleted.");
                gui.openProfiles(player);
                return;
            }
            default -> { }
        }

        // Every branch that falls through to here shares this one save and return path.
        saveItems();
        player.sendMessage("§aSaved changes.");
        gui.openProfile(player, profile);
    }

    private void updateLocationList(Player player, String path, String message, boolean add) {
        if (message.equalsIgnoreCase("cancel")) {
            gui.openGlobal(player, "world-filter");
            return;
        }
        // The value is trimmed before the blank check, so a reply of only spaces is rejected.
        String value = message.trim();
        if (value.isBlank()) {
            player.sendMessage("§cThe value cannot be empty.");
            gui.openGlobal(player, "world-filter");
            return;
        }

        FileConfiguration config = configs.get("config.yml");
        List<String> list = new ArrayList<>(config.getStringList(path));
        if (add) {
            // Duplicates are detected case-insensitively but stored as typed, so "World" is
            // refused when "world" is already listed.
            boolean exists = list.stream().anyMatch(entry -> entry.equalsIgnoreCase(value));
            if (exists) player.sendMessage("§eAlready configured: §f" + value);
            else {
                list.add(value);
                config.set(path, list);
                saveConfig();
                player.sendMessage("§aAdded: §f" + value);
            }
        } else {
            // Every entry equal to the value in any case is removed; nothing is saved when none
            // matched.
            boolean removed = list.removeIf(entry -> entry.equalsIgnoreCase(value));
            if (removed) {
                config.set(path, list);
                saveConfig();
                player.sendMessage("§aRemoved: §f" + value);
            } else {
                player.sendMessage("§eNot found: §f" + value);
            }
        }
        // Added, duplicate and not-found results all end on the world-filter page.
        gui.openGlobal(player, "world-filter");
    }

    private List<String> lines(String message) {
        // CLEAR in any case yields an empty list, which wipes the stored lore.
        if (message.equalsIgnoreCase("clear")) return new ArrayList<>();
        // The -1 limit keeps trailing empty fields, e.g. "a | b |" gives ["a", "b", ""]. The list
        // returned by toList is unmodifiable.
        return Arrays.stream(message.split("\\|", -1)).map(String::trim).toList();
    }

    private String color(String value) {
        // Turns & color codes in the prompt texts into section-sign codes for chat.
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    /**
     * One value per chat prompt that prompt() can open, each with its own message and its own
     * branch in applyPrompt.
     */
    private enum PromptType {
        MATERIAL, NAME, LORE, STORED_NAME, STORED_LORE, PREVIEW_LORE, DELETE_PROFILE,
        ADD_BLOCKED_WORLD, REMOVE_BLOCKED_WORLD, ADD_BLOCKED_REGION, REMOVE_BLOCKED_REGION
    }

    /**
     * profile is the target profile name for item prompts and null for the world and region
     * prompts.
     */
    private record Prompt(PromptType type, String profile) {
    }
}
