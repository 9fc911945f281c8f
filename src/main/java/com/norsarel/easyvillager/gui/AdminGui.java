/*
 * Builds admin menus from the "pages" section of gui.yml. openPage sizes and titles an inventory,
 * paints background panes, lets a page-specific renderer add profile, profile-setting, recipe-type
 * or progression items, then places the page's fixed buttons. Each clickable item stores its
 * action string in persistent data under AdminGuiKeys.ACTION. It also gets extra lore giving the
 * action's label, status and current value, read live from config.yml or items.yml through
 * ConfigManager. AdminGuiKeys.ACTION is null until AdminGuiKeys.init runs, so that call has to
 * come first.
 */
package com.norsarel.easyvillager.gui;

import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.item.CapsuleItemManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AdminGui {
    /**
     * Key, inside each button or template section, that holds the action string written to the
     * item.
     */
    private static final String ACTION_PATH = "action";
    private final ConfigManager configs;
    private final CapsuleItemManager items;

    public AdminGui(ConfigManager configs, CapsuleItemManager items) {
        this.configs = configs;
        this.items = items;
    }

    public void openMain(Player player) {
        openPage(player, "main");
    }

    public void openProfiles(Player player) {
        openPage(player, "profiles");
    }

    public void openProfile(Player player, String profile) {
        openPage(player, "profile", profile);
    }

    public void openGlobal(Player player, String page) {
        openPage(player, page);
    }

    /**
     * args[0] is the profile name: it fills %profile% in the title and selects the profile for the
     * "profile" page. Pages without a renderer case, such as "main", get only background and
     * configured buttons.
     */
    public void openPage(Player player, String page, String... args) {
        FileConfiguration cfg = configs.get("gui.yml");
        if (cfg == null) {
            player.sendMessage("§cEasyVillager GUI configuration is unavailable.");
            return;
        }
        String normalized = page.toLowerCase(Locale.ROOT);
        ConfigurationSection pageSection = cfg.getConfigurationSection("pages." + normalized);
        if (pageSection == null) {
            player.sendMessage("§cGUI page is not configured: §f" + normalized);
            return;
        }
        // Missing size defaults to 54; other values are clamped and rounded down by normalizeSize,
        // so 30 becomes 27.
        int size = normalizeSize(pageSection.getInt("size", 54));
        String title = pageSection.getString("title", "&8&lEasyVillager");
        if (args.length > 0) {
            title = title.replace("%profile%", args[0]);
        }
        // The holder is created first and bound afterwards, because createInventory needs the
        // holder and the holder needs the finished inventory.
        AdminGuiHolder holder = new AdminGuiHolder();
        Inventory inventory = Bukkit.createInventory(holder, size, color(title));
        holder.bind(inventory);
        fillBackground(inventory, cfg, pageSection);
        switch (normalized) {
            case "profiles" -> renderProfiles(inventory, cfg, pageSection);
            case "profile" -> {
                // The profile page cannot render without a name, so it falls back to the profile
                // list; the return skips the buttons and the opening of this inventory.
                if (args.length == 0) {
                    openProfiles(player);
                    return;
                }
                renderProfile(inventory, cfg, pageSection, args[0]);
            }
            case "recipe-types" -> renderRecipeTypes(inventory, cfg, pageSection);
            case "progression" -> renderProgression(inventory, pageSection);
            default -> {
            }
        }
        // Fixed buttons go in last, so they replace any background pane or dynamic item in the
        // same slot.
        renderConfiguredButtons(inventory, pageSection);
        player.openInventory(inventory);
    }

    /**
     * The page's "background" section only switches the fill on (default on); a page without that
     * section gets no fill. Filler and border materials come from the top-level gui.yml background
     * section, while border slots come from the page.
     */
    private void fillBackground(Inventory inventory, FileConfiguration cfg, ConfigurationSection page) {
        ConfigurationSection bg = page.getConfigurationSection("background");
        if (bg == null || !bg.getBoolean("enabled", true)) {
            return;
        }
        ItemStack filler = configuredItem(cfg.getString("background.filler.material", "GRAY_STAINED_GLASS_PANE"), cfg.getString("background.filler.name", " "), cfg.getStringList("background.filler.lore"), null);
        ItemStack border = configuredItem(cfg.getString("background.border.material", "BLACK_STAINED_GLASS_PANE"), cfg.getString("background.border.name", " "), cfg.getStringList("background.border.lore"), null);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Each slot gets its own clone so the placed stacks share no instance.
            inventory.setItem(slot, filler.clone());
        }
        for (int slot : page.getIntegerList("background.border-slots")) {
            if (slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, border.clone());
            }
        }
    }

    /**
     * Only child sections are buttons; a missing slot reads as -1 and is skipped like any slot
     * outside the inventory. A button without an action gets no action data and no dynamic lore.
     */
    private void renderConfiguredButtons(Inventory inventory, ConfigurationSection page) {
        ConfigurationSection buttons = page.getConfigurationSection("buttons");
        if (buttons == null) {
            return;
        }
        for (String key : buttons.getKeys(false)) {
            ConfigurationSection button = buttons.getConfigurationSection(key);
            if (button == null) {
                continue;
            }
            int slot = button.getInt("slot", -1);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            ItemStack item = configuredItem(button.getString("material", "PAPER"), button.getString("name", "&fButton"), button.getStringList("lore"), button.getString(ACTION_PATH));
            inventory.setItem(slot, item);
        }
    }

    /**
     * Profiles and slots are paired by index, and the loop stops at the shorter list: with 3
     * profiles and 2 slots the third profile is not shown. A bad slot skips its profile rather
     * than shifting later ones.
     */
    private void renderProfiles(Inventory inventory, FileConfiguration cfg, ConfigurationSection page) {
        ConfigurationSection template = page.getConfigurationSection("dynamic-template");
        if (template == null || !template.getBoolean("enabled", true)) {
            return;
        }
        List<String> profiles = items.getProfiles();
        List<Integer> slots = template.getIntegerList("slots");
        for (int index = 0; index < profiles.size() && index < slots.size(); index++) {
            String profile = profiles.get(index);
            int slot = slots.get(index);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            // The preview keeps the display name from createEmpty. The template name only serves
            // as the fallback label in the dynamic lore.
            ItemStack preview = items.createEmpty(profile);
            ItemMeta meta = preview.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                for (String line : template.getStringList("lore")) {
                    lore.add(color(replaceProfilePlaceholders(line, profile)));
                }
                String action = template.getString(ACTION_PATH, "open-profile:%profile%").replace("%profile%", profile);
                lore.addAll(dynamicLore(action, replaceProfilePlaceholders(template.getString("name", "&d&l%profile%"), profile)));
                // Lore is replaced only when the template or dynamic lore yields lines, otherwise
                // the lore from createEmpty stays.
                if (!lore.isEmpty()) {
                    meta.setLore(lore.stream().map(this::color).toList());
                }
                meta.getPersistentDataContainer().set(AdminGuiKeys.ACTION, PersistentDataType.STRING, action);
                preview.setItemMeta(meta);
                inventory.setItem(slot, preview);
            }
        }
    }

    private void renderProfile(Inventory inventory, FileConfiguration cfg, ConfigurationSection page, String profile) {
        // A profile absent from items.yml renders no profile buttons, leaving only background and
        // fixed buttons.
        ConfigurationSection profileSection = configs.get("items.yml").getConfigurationSection("profiles." + profile);
        if (profileSection == null) {
            return;
        }
        ConfigurationSection template = page.getConfigurationSection("dynamic-template");
        if (template == null || !template.getBoolean("enabled", true)) {
            return;
        }
        ConfigurationSection buttons = template.getConfigurationSection("buttons");
        if (buttons == null) {
            return;
        }
        for (String key : buttons.getKeys(false)) {
            ConfigurationSection button = template.getConfigurationSection("buttons." + key);
            if (button == null) {
                continue;
            }
            int slot = button.getInt("slot", -1);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            // Placeholders are applied to the material too, so "%material%" shows the profile's
            // own material.
            String material = replaceProfilePlaceholders(button.getString("material", "PAPER"), profile);
            String name = replaceProfilePlaceholders(button.getString("name", "&fButton"), profile);
            List<String> lore = button.getStringList("lore").stream().map(line -> color(replaceProfilePlaceholders(line, profile))).toList();
            // A missing action becomes "", which configuredItem treats as no action.
            String action = replaceProfilePlaceholders(button.getString(ACTION_PATH, ""), profile);
            inventory.setItem(slot, configuredItem(material, name, lore, action));
        }
    }

    /**
     * Shows at most five levels, fewer if fewer slots are listed.
     */
    private void renderProgression(Inventory inventory, ConfigurationSection page) {
        ConfigurationSection template = page.getConfigurationSection("dynamic-template");
        if (template == null || !template.getBoolean("enabled", true)) {
            return;
        }
        List<Integer> slots = template.getIntegerList("slots");
        List<Integer> thresholds = configs.get("config.yml").getIntegerList("trading.progression.level-thresholds");
        int count = Math.min(slots.size(), 5);
        ConfigurationSection button = template.getConfigurationSection("level-button");
        if (button == null) {
            return;
        }
        for (int index = 0; index < count; index++) {
            int slot = slots.get(index);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            int level = index + 1;
            // Level n shows threshold n-1 of the list, or 0 when the list is shorter: with
            // thresholds [100, 250] and five slots, levels 3 to 5 show 0.
            int value = level <= thresholds.size() ? thresholds.get(index) : 0;
            String name = button.getString("name", "&e&lLevel %level% XP").replace("%level%", Integer.toString(level)).replace("%value%", Integer.toString(value));
            List<String> lore = button.getStringList("lore").stream().map(line -> line.replace("%level%", Integer.toString(level)).replace("%value%", Integer.toString(value))).toList();
            String action = button.getString(ACTION_PATH, "trading.progression.threshold.%level%").replace("%level%", Integer.toString(level));
            inventory.setItem(slot, configuredItem(button.getString("material", "PAPER"), name, lore, action));
        }
    }

    private void renderRecipeTypes(Inventory inventory, FileConfiguration cfg, ConfigurationSection page) {
        ConfigurationSection template = page.getConfigurationSection("dynamic-template");
        if (template == null || !template.getBoolean("enabled", true)) {
            return;
        }
        // Configured types are uppercased so they match enum names regardless of their case in
        // config.yml.
        Set<String> selected = new HashSet<>();
        for (String value : configs.get("config.yml").getStringList("crafting-protection.inventory-types")) {
            selected.add(value.toUpperCase(Locale.ROOT));
        }
        List<Integer> slots = template.getIntegerList("slots");
        // Enum constants are assigned to slots in declaration order. Types beyond the number of
        // slots are not shown.
        InventoryType[] types = InventoryType.values();
        int count = Math.min(slots.size(), types.length);
        for (int index = 0; index < count; index++) {
            String type = types[index].name();
            int slot = slots.get(index);
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            boolean enabled = selected.contains(type);
            String material = template.getString(enabled ? "enabled-material" : "disabled-material", enabled ? "LIME_DYE" : "GRAY_DYE");
            String name = template.getString("name", "&c&l%type%").replace("%type%", type);
            List<String> lore = template.getStringList("lore").stream().map(line -> line.replace("%type%", type).replace("%status%", enabled ? "Enabled" : "Disabled")).toList();
            String action = template.getString(ACTION_PATH, "recipe:%type%").replace("%type%", type);
            inventory.setItem(slot, configuredItem(material, name, lore, action));
        }
    }

    /**
     * Unknown material names fall back to PAPER. Given lore comes first and dynamic lore is
     * appended, and only a non-blank action is stored and described. If the material yields no
     * meta, the bare item is returned without name or lore.
     */
    private ItemStack configuredItem(String materialName, String name, List<String> lore, String action) {
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            material = Material.PAPER;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(color(name));
        List<String> finalLore = new ArrayList<>();
        if (lore != null) {
            finalLore.addAll(lore);
        }
        if (action != null && !action.isBlank()) {
            finalLore.addAll(dynamicLore(action, name));
            meta.getPersistentDataContainer().set(AdminGuiKeys.ACTION, PersistentDataType.STRING, action);
        }
        if (!finalLore.isEmpty()) {
            meta.setLore(finalLore.stream().map(this::color).toList());
        }
        // Attribute lines are hidden unless settings.hide-attributes is explicitly false.
        if (configs.get("gui.yml").getBoolean("settings.hide-attributes", true)) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns no lines when dynamic lore is disabled. Otherwise each template line gets the
     * action, label, status and value. For "profile:farmer:capture" the status and value come from
     * items.yml profiles.farmer.actions.capture.
     */
    private List<String> dynamicLore(String action, String fallbackLabel) {
        FileConfiguration gui = configs.get("gui.yml");
        if (!gui.getBoolean("dynamic-lore.enabled", true)) {
            return List.of();
        }
        String status = statusForAction(action);
        String value = valueForAction(action);
        String label = labelForAction(gui, action, fallbackLabel);
        List<String> result = new ArrayList<>();
        for (String template : gui.getStringList("dynamic-lore.lines")) {
            result.add(template
                    .replace("%action%", action)
                    .replace("%action-label%", label)
                    .replace("%status%", status)
                    .replace("%value%", value));
        }
        return result;
    }

    /**
     * Lookup order: the "open-profile:" label for any open-profile action. Next comes the first
     * key equal to the action or followed in it by '.' or ':', so key "trading" labels
     * "trading.progression.threshold.3". Then "profile:<sub-action>" for three-part profile
     * actions. Last is the fallback label, or the action itself when that is blank.
     */
    private String labelForAction(FileConfiguration gui, String action, String fallbackLabel) {
        ConfigurationSection labels = gui.getConfigurationSection("dynamic-lore.action-labels");
        if (labels != null) {
            if (action.startsWith("open-profile:")) {
                String label = labels.getString("open-profile:");
                if (label != null) {
                    return label;
                }
            }
            for (String key : labels.getKeys(false)) {
                if (action.equals(key) || action.startsWith(key + ".") || action.startsWith(key + ":")) {
                    return labels.getString(key, action);
                }
            }
            if (action.startsWith("profile:")) {
                String[] parts = action.split(":", 3);
                if (parts.length == 3) {
                    String profileLabelKey = "profile:" + parts[2];
                    String label = labels.getString(profileLabelKey);
                    if (label != null) {
                        return label;
                    }
                }
            }
        }
        return fallbackLabel == null || fallbackLabel.isBlank() ? action : fallbackLabel;
    }

    /**
     * A boolean config value decides first, so a profile action backed by a boolean shows enabled
     * or disabled even when another rule below would match. The fixed categories apply only when
     * there is no boolean.
     */
    private String statusForAction(String action) {
        Boolean enabled = booleanForAction(action);
        if (enabled != null) {
            return enabled
                    ? color(configs.get("gui.yml").getString("dynamic-lore.enabled-status", "&a&lENABLED"))
                    : color(configs.get("gui.yml").getString("dynamic-lore.disabled-status", "&c&lDISABLED"));
        }
        if (action.equals("reload")) {
            return color("&a&lREADY");
        }
        if (action.equals("close")) {
            return color("&7&lCLOSE");
        }
        if (action.startsWith("open:") || action.startsWith("open-profile:") || action.startsWith("back:")) {
            return color("&b&lNAVIGATION");
        }
        if (action.startsWith("profile:") && action.endsWith(":delete")) {
            return color("&c&lDANGEROUS");
        }
        if (action.equals("create-profile")) {
            return color("&a&lCREATE");
        }
        return color("&7&lACTION");
    }

    /**
     * A three-part "profile:<name>:<sub>" action reads items.yml under profiles.<name> through
     * profilePath. Any other action is used as a config.yml path directly. Example:
     * "profile:farmer:limit-plus" reads profiles.farmer.use-limit. Actions found nowhere show "-",
     * except recipe actions, which show whether the type is listed.
     */
    private String valueForAction(String action) {
        String profile = null;
        String path = action;
        // An action like "profile:farmer" with only two parts keeps the whole action as a
        // config.yml path.
        if (action.startsWith("profile:")) {
            String[] parts = action.split(":", 3);
            if (parts.length == 3) {
                profile = parts[1];
                path = parts[2];
            }
        }
        FileConfiguration source = profile == null ? configs.get("config.yml") : configs.get("items.yml");
        String configPath = profile == null ? path : "profiles." + profile + "." + profilePath(path);
        if (source.contains(configPath)) {
            Object raw = source.get(configPath);
            if (raw instanceof Boolean) {
                return (Boolean) raw ? "true" : "false";
            }
            if (raw != null) {
                return String.valueOf(raw);
            }
        }
        if (action.startsWith("recipe:")) {
            String type = action.substring("recipe:".length());
            boolean selected = configs.get("config.yml").getStringList("crafting-protection.inventory-types").stream().anyMatch(x -> x.equalsIgnoreCase(type));
            return selected ? "blocked" : "allowed";
        }
        return "-";
    }

    // Maps a profile button action to its path inside the profile section of items.yml.
    private String profilePath(String action) {
        return switch (action) {
            case "capture", "release", "trade" -> "actions." + action;
            case "preview" -> "preview.enabled";
            // All three limit buttons resolve to use-limit, so they show the same value;
            // unrecognised sub-actions are used as the path unchanged.
            case "limit-plus", "limit-minus", "limit-value" -> "use-limit";
            default -> action;
        };
    }

    /**
     * Returns null whenever no boolean applies: a malformed profile action, a missing path or a
     * non-boolean value. statusForAction then uses its fixed categories. Recipe actions are true
     * when the type is listed, compared ignoring case.
     */
    private Boolean booleanForAction(String action) {
        String profile = null;
        String path = action;
        if (action.startsWith("profile:")) {
            String[] parts = action.split(":", 3);
            if (parts.length != 3) {
                return null;
            }
            profile = parts[1];
            path = profilePath(parts[2]);
        }
        if (action.startsWith("recipe:")) {
            String type = action.substring("recipe:".length());
            return configs.get("config.yml").getStringList("crafting-protection.inventory-types").stream().anyMatch(x -> x.equalsIgnoreCase(type));
        }
        if (profile != null) {
            FileConfiguration c = configs.get("items.yml");
            String full = "profiles." + profile + "." + path;
            if (!c.contains(full)) {
                return null;
            }
            Object raw = c.get(full);
            return raw instanceof Boolean ? (Boolean) raw : null;
        }
        FileConfiguration c = configs.get("config.yml");
        if (!c.contains(path)) {
            return null;
        }
        Object raw = c.get(path);
        return raw instanceof Boolean ? (Boolean) raw : null;
    }

    /**
     * For a profile missing from items.yml, the placeholders fall back to PAPER, the profile key
     * itself and "Unlimited". %name% has its colour codes stripped so it can sit inside other
     * formatting.
     */
    private String replaceProfilePlaceholders(String text, String profile) {
        ConfigurationSection section = configs.get("items.yml").getConfigurationSection("profiles." + profile);
        String material = section == null ? "PAPER" : section.getString("material", "PAPER");
        String name = section == null ? profile : section.getString("name", profile);
        int limit = section == null ? 0 : section.getInt("use-limit", 0);
        return text.replace("%profile%", profile)
                .replace("%material%", material)
                .replace("%name%", ChatColor.stripColor(color(name)))
                .replace("%use-limit%", limit <= 0 ? "Unlimited" : Integer.toString(limit));
    }

    /**
     * Translates '&' codes; null becomes an empty string.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Clamps to 9 to 54 and rounds down to a whole row of 9: 5 becomes 9, 60 becomes 54, 30
     * becomes 27.
     */
    private int normalizeSize(int size) {
        if (size < 9) {
            return 9;
        }
        if (size > 54) {
            return 54;
        }
        return size - (size % 9);
    }
}
