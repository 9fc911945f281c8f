/*
 * Builds and reads villager capsule items whose whole state lives in the item's persistent data
 * container under fixed villagerball keys, with display text drawn from profiles in items.yml.
 * createEmpty marks an item as a capsule with a profile and a use count, and setStored writes a
 * captured villager's snapshot, fingerprint, trades, name, profession, level and experience.
 * updateProgress, updateTradeData and setRestockState change parts of that state later. Every
 * getter first checks the capsule marker and returns a fixed default for other items. Methods that
 * change the shown data rebuild the name and lore through replace, applyPreview and color, which
 * read from the item, so new values must be applied with setItemMeta before the rebuild.
 */
package com.norsarel.easyvillager.item;

import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.villager.VillagerTradeSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Holds no per-item state: every value lives on the ItemStack itself, so one instance can serve
 * all capsules.
 */
public final class CapsuleItemManager {
    private final ConfigManager configs;
    private final VillagerTradeSerializer tradeSerializer;
    /**
     * The capsule marker is this key holding byte 1; isCapsule tests it, and every getter and most
     * setters are gated on that test.
     */
    private final NamespacedKey marker;
    private final NamespacedKey payloadKey;
    private final NamespacedKey fingerprintKey;
    private final NamespacedKey tradeDataKey;
    private final NamespacedKey levelKey;
    private final NamespacedKey experienceKey;
    private final NamespacedKey nameKey;
    private final NamespacedKey professionKey;
    private final NamespacedKey profileKey;
    /**
     * The value -1 stands for unlimited uses; a non-negative value is the count left.
     */
    private final NamespacedKey useRemainingKey;
    private final NamespacedKey lastRestockGameTimeKey;
    private final NamespacedKey restockDayKey;
    private final NamespacedKey restocksTodayKey;

    public CapsuleItemManager(Plugin plugin, ConfigManager configs) {
        this.configs = configs;
        this.tradeSerializer = new VillagerTradeSerializer();
        // All keys share the fixed namespace "villagerball" rather than one taken from the plugin,
        // so data already on items stays readable as long as these strings stay the same.
        this.marker = new NamespacedKey("villagerball", "capsule");
        this.payloadKey = new NamespacedKey("villagerball", "villager_snapshot");
        this.fingerprintKey = new NamespacedKey("villagerball", "villager_fingerprint");
        this.tradeDataKey = new NamespacedKey("villagerball", "villager_trades");
        this.levelKey = new NamespacedKey("villagerball", "villager_level");
        this.experienceKey = new NamespacedKey("villagerball", "villager_experience");
        this.nameKey = new NamespacedKey("villagerball", "villager_name");
        this.professionKey = new NamespacedKey("villagerball", "villager_profession");
        this.profileKey = new NamespacedKey("villagerball", "item_profile");
        this.useRemainingKey = new NamespacedKey("villagerball", "use_remaining");
        this.lastRestockGameTimeKey = new NamespacedKey("villagerball", "last_restock_game_time");
        this.restockDayKey = new NamespacedKey("villagerball", "restock_day");
        this.restocksTodayKey = new NamespacedKey("villagerball", "restocks_today");
    }

    public ItemStack createEmpty() {
        return createEmpty("default");
    }

    public ItemStack createEmpty(String requestedProfile) {
        // A null or blank id falls back to "default"; other ids are lower-cased, so "Heavy" looks
        // up profiles.heavy.
        String profileId = requestedProfile == null || requestedProfile.isBlank() ? "default" : requestedProfile.toLowerCase(Locale.ROOT);
        FileConfiguration yml = configs.get("items.yml");
        ConfigurationSection section = yml.getConfigurationSection("profiles." + profileId);
        // An unknown profile falls back to default, and the id written to the item becomes
        // "default" too, so later lookups don't miss again.
        if (section == null) {
            profileId = "default";
            section = yml.getConfigurationSection("profiles.default");
        }
        // Only a missing default profile is fatal; every other gap falls back to defaults.
        if (section == null) throw new IllegalStateException("Missing items.yml profile: profiles.default");

        Material material;
        // An unknown material name makes valueOf throw, and the item falls back to a nether star
        // instead of failing.
        try { material = Material.valueOf(section.getString("material", "NETHER_STAR").toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { material = Material.NETHER_STAR; }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        String name = section.getString("name", "&d&lVillager Capsule");
        meta.setDisplayName(color(name));

        List<String> lore = section.getStringList("lore");
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            // No item is passed here, so %uses% and %use-limit% become "0"; the refreshPreview
            // call at the end rebuilds the name and lore from the saved data.
            coloredLore.add(replace(line, "", "", 1, 0, 0, null));
        }

        if (section.getBoolean("preview.enabled", true)) {
            coloredLore.addAll(applyPreview(
                    section.getStringList("preview.lore"),
                    profileId,
                    item
            ));
        }

        meta.setLore(colors(coloredLore));

        // Unbreaking is added for the enchantment glint; HIDE_ENCHANTS keeps it out of the
        // tooltip.
        if (section.getBoolean("glow", true)) meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.setUnbreakable(section.getBoolean("unbreakable", true));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(marker, PersistentDataType.BYTE, (byte) 1);
        pdc.set(profileKey, PersistentDataType.STRING, profileId);
        int configuredUses = getConfiguredUseLimit(profileId);
        // Any negative limit is stored as -1: use-limit 3 stores 3, and use-limit -7 stores -1.
        pdc.set(useRemainingKey, PersistentDataType.INTEGER, configuredUses < 0 ? -1 : configuredUses);
        // The meta must be on the item before refreshPreview, which reads the marker, profile and
        // uses from the item.
        item.setItemMeta(meta);
        refreshPreview(item);
        return item;
    }

    public String getProfile(ItemStack item) {
        // Non-capsules report "default", so config lookups built from the result still find a
        // section.
        if (!isCapsule(item)) return "default";
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(profileKey, PersistentDataType.STRING, "default");
    }

    /**
     * Action flags default to true when a key is absent. If neither the profile nor default has an
     * actions section, every action is refused.
     */
    public boolean allows(ItemStack item, String action) {
        if (!isCapsule(item)) return false;
        FileConfiguration yml = configs.get("items.yml");
        String profile = getProfile(item);
        ConfigurationSection actions = yml.getConfigurationSection("profiles." + profile + ".actions");
        if (actions == null) actions = yml.getConfigurationSection("profiles.default.actions");
        return actions != null && actions.getBoolean(action, true);
    }

    public List<String> getProfiles() {
        ConfigurationSection root = configs.get("items.yml").getConfigurationSection("profiles");
        // With no profiles section, "default" is still offered, so callers always get at least one
        // choice.
        if (root == null) return List.of("default");
        // Returns top-level profile names only; nested keys such as actions or preview are not
        // listed.
        return new ArrayList<>(root.getKeys(false));
    }

    /**
     * Reads use-limit from the profile, then from default, and returns 1 if both are missing.
     * Negative values collapse to -1 (unlimited).
     */
    public int getConfiguredUseLimit(String profile) {
        String profileId = profile == null || profile.isBlank() ? "default" : profile.toLowerCase(Locale.ROOT);
        FileConfiguration yml = configs.get("items.yml");
        ConfigurationSection section = yml.getConfigurationSection("profiles." + profileId);
        if (section == null) section = yml.getConfigurationSection("profiles.default");
        if (section == null) return 1;
        int limit = section.getInt("use-limit", 1);
        return limit < 0 ? -1 : limit;
    }

    public int getRemainingUses(ItemStack item) {
        if (!isCapsule(item)) return 0;
        // The profile config decides unlimited, not the item: an item that carries a count still
        // reports -1 if its profile is now unlimited.
        if (getConfiguredUseLimit(getProfile(item)) < 0) return -1;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        Integer uses = pdc.get(useRemainingKey, PersistentDataType.INTEGER);
        // A missing counter, or a negative stored value on a limited profile, both read as 0 uses
        // left.
        if (uses == null) return 0;
        return Math.max(0, uses);
    }

    public boolean hasUses(ItemStack item) {
        if (!isCapsule(item)) return false;
        int uses = getRemainingUses(item);
        // True for unlimited (-1) or for any positive count.
        return uses < 0 || uses > 0;
    }

    public void setRemainingUses(ItemStack item, int uses) {
        if (!isCapsule(item)) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Does not consult the profile; any negative input is stored as -1.
        pdc.set(useRemainingKey, PersistentDataType.INTEGER, uses < 0 ? -1 : uses);
        item.setItemMeta(meta);
    }

    /**
     * Returns the uses left after this one. A stored 3 becomes 2 and returns 2; a stored 0 returns
     * 0 and writes nothing; an unlimited profile returns -1 and writes nothing.
     */
    public int consumeUse(ItemStack item) {
        if (!isCapsule(item)) return 0;
        if (getConfiguredUseLimit(getProfile(item)) < 0) return -1;
        int uses = getRemainingUses(item);
        if (uses <= 0) return 0;
        uses--;
        setRemainingUses(item, uses);
        return uses;
    }

    public boolean isUseLimited(ItemStack item) {
        if (!isCapsule(item)) return false;
        // Both checks must hold: the item carries a counter and its profile limit is positive, so
        // limits of 0 and -1 both return false.
        return item.getItemMeta().getPersistentDataContainer().has(useRemainingKey, PersistentDataType.INTEGER)
                && getConfiguredUseLimit(getProfile(item)) > 0;
    }

    public boolean isCapsule(ItemStack item) {
        // Null, air and items without meta are rejected before the container is read.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        Byte value = item.getItemMeta().getPersistentDataContainer().get(marker, PersistentDataType.BYTE);
        // Only the byte value 1 counts; any other value under the key is not a capsule.
        return value != null && value == 1;
    }

    public boolean isStored(ItemStack item) {
        // A capsule holds a villager exactly when its snapshot payload key is present.
        return getPayload(item) != null;
    }

    /**
     * Skips the isCapsule check and writes the marker itself, so it also turns a plain item into a
     * capsule. The use counter and restock state stay unchanged. trades only fills %trades% in the
     * display text; the count isn't stored.
     */
    public void setStored(ItemStack item, String profile, String data, String fingerprint, String tradeData, String name, String profession, int level, int experience, int trades) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(marker, PersistentDataType.BYTE, (byte) 1);
        pdc.set(profileKey, PersistentDataType.STRING, profile == null || profile.isBlank() ? "default" : profile.toLowerCase(Locale.ROOT));
        pdc.set(payloadKey, PersistentDataType.STRING, data);
        pdc.set(fingerprintKey, PersistentDataType.STRING, fingerprint);
        pdc.set(tradeDataKey, PersistentDataType.STRING, tradeData);
        pdc.set(levelKey, PersistentDataType.INTEGER, level);
        pdc.set(experienceKey, PersistentDataType.INTEGER, experience);
        // A null name or profession is stored as an empty string; replace later shows "Villager"
        // and "Unemployed" for these.
        pdc.set(nameKey, PersistentDataType.STRING, name == null ? "" : name);
        pdc.set(professionKey, PersistentDataType.STRING, profession == null ? "" : profession);
        // Applied now, so the profile, uses and preview below read the data just written.
        item.setItemMeta(meta);
        FileConfiguration yml = configs.get("items.yml");
        ConfigurationSection section = yml.getConfigurationSection("profiles." + getProfile(item));
        if (section == null) section = yml.getConfigurationSection("profiles.default");
        // stored-name wins when present, then name, then the built-in text. With no profile
        // section at all, the lore stays empty.
        String displayName = section == null ? "&d&lVillager Capsule" : section.getString("stored-name", section.getString("name", "&d&lVillager Capsule"));
        List<String> stored = section == null ? List.of() : section.getStringList("stored-lore");
        // fingerprint is passed as null, so %fingerprint% renders as empty.
        meta.setDisplayName(color(replace(displayName, name, profession, level, experience, trades, null, item)));
        List<String> lore = new ArrayList<>();
        for (String line : stored) {
            lore.add(replace(line, name, profession, level, experience, trades, null, item));
        }

        if (section != null && section.getBoolean("preview.enabled", true)) {
            lore.addAll(applyPreview(
                    section.getStringList("preview.lore"),
                    getProfile(item),
                    item
            ));
        }

        meta.setLore(colors(lore));
        // This second write installs the rebuilt name and lore on top of the data saved above.
        item.setItemMeta(meta);
    }

    /**
     * Returns null for non-capsules and for empty capsules; isStored relies on that.
     */
    public String getPayload(ItemStack item) {
        if (!isCapsule(item)) return null;
        return item.getItemMeta().getPersistentDataContainer().get(payloadKey, PersistentDataType.STRING);
    }

    public String getFingerprint(ItemStack item) {
        if (!isCapsule(item)) return null;
        return item.getItemMeta().getPersistentDataContainer().get(fingerprintKey, PersistentDataType.STRING);
    }

    public String getTradeData(ItemStack item) {
        if (!isCapsule(item)) return null;
        return item.getItemMeta().getPersistentDataContainer().get(tradeDataKey, PersistentDataType.STRING);
    }

    public int getVillagerLevel(ItemStack item) {
        // Non-capsules, and capsules with no stored level, both read as level 1.
        if (!isCapsule(item)) return 1;
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(levelKey, PersistentDataType.INTEGER, 1);
    }

    public int getVillagerExperience(ItemStack item) {
        if (!isCapsule(item)) return 0;
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(experienceKey, PersistentDataType.INTEGER, 0);
    }

    public void updateProgress(ItemStack item, int level, int experience) {
        if (!isCapsule(item)) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Level is clamped to 1..5 and experience to at least 0: level 7 becomes 5, level 0
        // becomes 1, and experience -30 becomes 0.
        int safeLevel = Math.max(1, Math.min(5, level));
        int safeExperience = Math.max(0, experience);
        pdc.set(levelKey, PersistentDataType.INTEGER, safeLevel);
        pdc.set(experienceKey, PersistentDataType.INTEGER, safeExperience);
        // Applied now, so the preview below reads the new level and experience.
        item.setItemMeta(meta);
        // Reads the same container just written, so name and profession are what setStored saved,
        // or empty if nothing was ever stored.
        String name = pdc.getOrDefault(nameKey, PersistentDataType.STRING, "");
        String profession = pdc.getOrDefault(professionKey, PersistentDataType.STRING, "");
        FileConfiguration yml = configs.get("items.yml");
        ConfigurationSection section = yml.getConfigurationSection("profiles." + getProfile(item));
        if (section == null) section = yml.getConfigurationSection("profiles.default");

        List<String> lore = new ArrayList<>();

        // With no profile section, the lore is cleared and the display name stays as it was.
        if (section != null) {

            // --- stored lore ---
            List<String> storedLore = section.getStringList("stored-lore");
            for (String line : storedLore) {
                lore.add(replace(
                        line,
                        name,
                        profession,
                        safeLevel,
                        safeExperience,
                        getStoredTradeCount(item),
                        null,
                        item
                ));
            }

            // --- preview ---
            if (section.getBoolean("preview.enabled", true)) {
                lore.addAll(applyPreview(
                        section.getStringList("preview.lore"),
                        getProfile(item),
                        item
                ));
            }

            // --- name ---
            String displayName = section.getString(
                    "stored-name",
                    section.getString("name", "&d&lVillager Capsule")
            );

            // %trades% shows the count parsed from the trade data on the item, not a value passed
            // in by the caller.
            meta.setDisplayName(color(replace(
                    displayName,
                    name,
                    profession,
                    safeLevel,
                    safeExperience,
                    getStoredTradeCount(item),
                    null,
                    item
            )));
        }

        meta.setLore(colors(lore));
        item.setItemMeta(meta);
    }


    /**
     * Return the number of trades contained in the stored trade data.
     */
    private int getStoredTradeCount(ItemStack item) {
        // Counts by fully deserializing the stored trade data; missing data, or data that fails to
        // parse, counts as 0.
        String data = getTradeData(item);
        if (data == null) return 0;
        try {
            return tradeSerializer.deserialize(data).size();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public void updateTradeData(ItemStack item, String newTradeData) {
        // Unlike the other setters, a non-capsule throws here instead of being ignored. The
        // display text is not rebuilt, so a %trades% shown in the lore keeps its old value until
        // refreshPreview or updateProgress runs.
        if (!isCapsule(item)) throw new IllegalArgumentException("Not a capsule");
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(tradeDataKey, PersistentDataType.STRING, newTradeData);
        item.setItemMeta(meta);
    }

    /**
     * All three restock getters return 0 when the item isn't a capsule or the value was never
     * written.
     */
    public long getLastRestockGameTime(ItemStack item) {
        if (!isCapsule(item)) return 0L;
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(lastRestockGameTimeKey, PersistentDataType.LONG, 0L);
    }

    public int getRestocksToday(ItemStack item) {
        if (!isCapsule(item)) return 0;
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(restocksTodayKey, PersistentDataType.INTEGER, 0);
    }

    public long getRestockDay(ItemStack item) {
        if (!isCapsule(item)) return 0L;
        return item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(restockDayKey, PersistentDataType.LONG, 0L);
    }

    /**
     * Writes all three values together, storing a negative restocksToday as 0; the display text is
     * left unchanged.
     */
    public void setRestockState(ItemStack item, long lastRestockGameTime, long restockDay, int restocksToday) {
        if (!isCapsule(item)) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(lastRestockGameTimeKey, PersistentDataType.LONG, lastRestockGameTime);
        pdc.set(restockDayKey, PersistentDataType.LONG, restockDay);
        pdc.set(restocksTodayKey, PersistentDataType.INTEGER, Math.max(0, restocksToday));
        item.setItemMeta(meta);
    }

    /**
     * Rebuilds the name and lore only from data on the item plus the current profile config, so it
     * can run after a config reload or any data change.
     */
    public void refreshPreview(ItemStack item) {
        if (!isCapsule(item)) return;

        ItemMeta meta = item.getItemMeta();
        String profile = getProfile(item);

        // --- load profile config ---
        ConfigurationSection section = configs.get("items.yml")
                .getConfigurationSection("profiles." + profile);

        if (section == null) {
            section = configs.get("items.yml")
                    .getConfigurationSection("profiles.default");
        }

        // With neither the profile nor default configured, the item is left untouched.
        if (section == null) return;

        // --- extract villager data ---
        String name = meta.getPersistentDataContainer()
                .getOrDefault(nameKey, PersistentDataType.STRING, "");

        String profession = meta.getPersistentDataContainer()
                .getOrDefault(professionKey, PersistentDataType.STRING, "");

        // An empty capsule gives level 1 and experience 0, so the placeholders still render
        // numbers.
        int level = getVillagerLevel(item);
        int experience = getVillagerExperience(item);

        int trades = getStoredTradeCount(item);

        // --- NAME ---
        String displayName = section.getString(
                item.hasItemMeta() && isStored(item) ? "stored-name" : "name",
                section.getString("name", "&d&lVillager Capsule")
        );

        displayName = nullToEmpty(displayName);

        meta.setDisplayName(color(replace(
                displayName,
                name,
                profession,
                level,
                experience,
                trades,
                null,
                item
        )));

        // --- LORE ---
        List<String> finalLore = new ArrayList<>();

        // stored capsules use the stored lore, empty ones the base lore
        String loreKey = isStored(item) ? "stored-lore" : "lore";

        List<String> baseLore = section.getStringList(loreKey);

        for (String line : baseLore) {
            finalLore.add(replace(
                    line,
                    name,
                    profession,
                    level,
                    experience,
                    trades,
                    null,
                    item
            ));
        }

        // --- PREVIEW ---
        if (section.getBoolean("preview.enabled", true)) {
            finalLore.addAll(applyPreview(
                    section.getStringList("preview.lore"),
                    profile,
                    item
            ));
        }

        meta.setLore(colors(finalLore));
        item.setItemMeta(meta);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Expands the preview.lore lines for a profile. The profile is looked up again with a fallback
     * to default, and the result is empty if neither exists or if that section's own preview flag
     * is off.
     */
    private List<String> applyPreview(
            List<String> previewLore,
            String profile,
            ItemStack item
    ) {
        List<String> result = new ArrayList<>();

        ConfigurationSection section = configs.get("items.yml")
                .getConfigurationSection("profiles." + profile);

        if (section == null) {
            section = configs.get("items.yml")
                    .getConfigurationSection("profiles.default");
        }

        if (section == null) return result;

        if (section.getBoolean("preview.enabled", true)) {

            // With a null item, uses shows the configured limit rather than a count read from an
            // item.
            int uses = (item == null)
                    ? getConfiguredUseLimit(profile)
                    : getRemainingUses(item);

            int max = getConfiguredUseLimit(profile);

            for (String line : previewLore) {

                // Name and profession are passed empty, so preview lines show "Villager" and
                // "Unemployed" for %name% and %profession%; %profile% is replaced only in this
                // method.
                result.add(
                        replace(
                                line,
                                "",
                                "",
                                getVillagerLevel(item),
                                getVillagerExperience(item),
                                getStoredTradeCount(item),
                                null,
                                item
                        )
                                .replace("%profile%", profile)
                                .replace("%use-limit%", formatUses(max))
                                .replace("%uses%", formatUses(uses))
                );
            }
        }

        return result;
    }

    /**
     * The seven-argument form passes no item, so %uses% and %use-limit% render as "0".
     */
    private String replace(String value, String name, String profession, int level, int experience, int trades, String fingerprint) {
        return replace(value, name, profession, level, experience, trades, fingerprint, null);
    }

    /**
     * A blank name shows "Villager" and a null fingerprint shows as empty. With an item, the uses
     * text comes from getRemainingUses and the profile limit, so -1 shows "Unlimited".
     */
    private String replace(String value, String name, String profession, int level, int experience, int trades, String fingerprint, ItemStack item) {
        String prettyProfession = formatProfession(profession);
        String shownName = name == null || name.isBlank() ? "Villager" : name;
        String shownFingerprint = fingerprint == null ? "" : fingerprint;
        String uses = item == null ? "0" : formatUses(getRemainingUses(item));
        String maxUses = item == null ? "0" : formatUses(getConfiguredUseLimit(getProfile(item)));
        return value
                .replace("%name%", shownName)
                .replace("%profession%", prettyProfession)
                .replace("%level%", Integer.toString(level))
                .replace("%experience%", Integer.toString(experience))
                .replace("%trades%", Integer.toString(trades))
                .replace("%uses%", uses)
                .replace("%use-limit%", maxUses)
                .replace("%fingerprint%", shownFingerprint);
    }

    /**
     * Any negative count, normally -1, renders as "Unlimited".
     */
    private String formatUses(int uses) {
        return uses < 0 ? "Unlimited" : Integer.toString(uses);
    }

    /**
     * Strips a namespace prefix, turns underscores into spaces and title-cases each word, so
     * "minecraft:leather_worker" becomes "Leather Worker". Blank input, or input made only of
     * underscores, gives "Unemployed".
     */
    private String formatProfession(String profession) {
        if (profession == null || profession.isBlank()) return "Unemployed";
        String raw = profession;
        int colon = raw.lastIndexOf(':');
        if (colon >= 0) raw = raw.substring(colon + 1);
        raw = raw.replace('_', ' ').toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(raw.length());
        for (String word : raw.split(" ")) {
            // Consecutive underscores give empty words from split; skipping them keeps single
            // spaces, so "a__b" becomes "A B".
            if (word.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.length() == 0 ? "Unemployed" : out.toString();
    }

    /**
     * Turns every '&' into the section sign used by legacy Minecraft color codes, including an '&'
     * not followed by a code; null becomes "".
     */
    private String color(String input) {
        return input == null ? "" : input.replace('&', '§');
    }

    private List<String> colors(List<String> input) {
        List<String> out = new ArrayList<>();
        for (String line : input) out.add(color(line));
        return out;
    }
}
