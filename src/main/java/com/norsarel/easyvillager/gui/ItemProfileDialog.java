/*
 * Shows an operator a Paper dialog form for a new capsule item profile, with its labels, defaults
 * and limits read from gui.yml. When the Create button is clicked, the raw inputs are validated
 * and written as a new section under profiles in items.yml. The configuration is then saved and
 * reloaded, and the admin GUI opens on that profile. The click callback normalizes every dialog
 * value through text, number and bool before createProfile sees it. Labels and chat messages pass
 * through color, which turns ampersand codes into section codes.
 */
package com.norsarel.easyvillager.gui;

import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.item.CapsuleItemManager;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ItemProfileDialog {
    /**
     * Supplies gui.yml for the dialog text and items.yml, where new profiles are written and then
     * saved and reloaded.
     */
    private final ConfigManager configs;
    private final CapsuleItemManager items;
    /**
     * Reopened on the new profile after it has been created successfully.
     */
    private final AdminGui gui;

    public ItemProfileDialog(ConfigManager configs, CapsuleItemManager items, AdminGui gui) {
        this.configs = configs;
        this.items = items;
        this.gui = gui;
    }

    /**
     * Reads gui.yml again on every call, so the dialog reflects whatever configuration
     * ConfigManager currently holds.
     */
    public void open(Player player) {
        FileConfiguration g = configs.get("gui.yml");

        String title = g.getString("dialogs.item-creation.title", "&8&lCreate EasyVillager Item");
        String description = g.getString("dialogs.item-creation.description", "&7Create a complete Villager capture item profile.");
        // Width and maximum lengths are clamped to 1..1024, so a configured width of 0 becomes 1
        // and 5000 becomes 1024.
        int width = clamp(g.getInt("dialogs.item-creation.width", 300), 1, 1024);
        // createProfile separately enforces 1 to 32 characters for the ID, whatever this setting
        // allows.
        int maxLength = clamp(g.getInt("dialogs.item-creation.profile-id.max-length", 32), 1, 1024);

        // The input keys given here, such as profile_id and use_limit, must match the view lookups
        // in the create callback. The confirmation type gives exactly two buttons, and the cancel
        // button has no action, so it only closes the dialog.
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(component(title))
                        .canCloseWithEscape(true)
                        .body(List.of(DialogBody.plainMessage(component(description))))
                        .inputs(List.of(
                                DialogInput.text("profile_id", component(g.getString("dialogs.item-creation.profile-id.label", "&fProfile ID")))
                                        .width(width)
                                        .labelVisible(true)
                                        .initial(g.getString("dialogs.item-creation.profile-id.initial", ""))
                                        .maxLength(maxLength)
                                        .build(),
                                DialogInput.text("display_name", component(g.getString("dialogs.item-creation.display-name.label", "&dDisplay Name")))
                                        .width(width)
                                        .labelVisible(true)
                                        .initial(g.getString("dialogs.item-creation.display-name.initial", "&d&l%profile%"))
                                        .maxLength(clamp(g.getInt("dialogs.item-creation.display-name.max-length", 64), 1, 1024))
                                        .build(),
                                DialogInput.text("material", component(g.getString("dialogs.item-creation.material.label", "&bMaterial")))
                                        .width(width)
                                        .labelVisible(true)
                                        .initial(g.getString("dialogs.item-creation.material.initial", "NETHER_STAR"))
                                        .maxLength(64)
                                        .build(),
                                DialogInput.numberRange("use_limit", component(g.getString("dialogs.item-creation.use-limit.label", "&eUse Limit")), -1F, (float) g.getDouble("dialogs.item-creation.use-limit.max", 1000D))
                                        .step(1F)
                                        .initial((float) g.getDouble("dialogs.item-creation.use-limit.initial", 2D))
                                        .width(width)
                                        .build(),
                                DialogInput.bool("capture", component(g.getString("dialogs.item-creation.capture.label", "&aCapture")), g.getBoolean("dialogs.item-creation.capture.initial", true), "Enabled", "Disabled"),
                                DialogInput.bool("release", component(g.getString("dialogs.item-creation.release.label", "&bRelease")), g.getBoolean("dialogs.item-creation.release.initial", true), "Enabled", "Disabled"),
                                DialogInput.bool("trade", component(g.getString("dialogs.item-creation.trade.label", "&6Trade")), g.getBoolean("dialogs.item-creation.trade.initial", true), "Enabled", "Disabled"),
                                DialogInput.bool("glow", component(g.getString("dialogs.item-creation.glow.label", "&dGlow")), g.getBoolean("dialogs.item-creation.glow.initial", true), "Enabled", "Disabled"),
                                DialogInput.bool("unbreakable", component(g.getString("dialogs.item-creation.unbreakable.label", "&fUnbreakable")), g.getBoolean("dialogs.item-creation.unbreakable.initial", true), "Enabled", "Disabled"),
                                DialogInput.bool("preview", component(g.getString("dialogs.item-creation.preview.label", "&eDynamic Preview")), g.getBoolean("dialogs.item-creation.preview.initial", true), "Enabled", "Disabled")
                        ))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(component(g.getString("dialogs.item-creation.buttons.create.label", "&aCreate Profile")))
                                .tooltip(component(g.getString("dialogs.item-creation.buttons.create.tooltip", "&7Create this profile.")))
                                .action(DialogAction.customClick((view, audience) -> {
                                    // Clicks from non-player audiences are ignored. The callback
                                    // options allow one use within ten minutes, so a second click
                                    // or a stale dialog does nothing.
                                    if (audience instanceof Player p) {
                                        // Missing text arrives as an empty string and missing
                                        // toggles as false. The float use limit is rounded to an
                                        // int by number.
                                        createProfile(
                                                p,
                                                text(view.getText("profile_id")),
                                                text(view.getText("display_name")),
                                                text(view.getText("material")),
                                                number(view.getFloat("use_limit")),
                                                bool(view.getBoolean("capture")),
                                                bool(view.getBoolean("release")),
                                                bool(view.getBoolean("trade")),
                                                bool(view.getBoolean("glow")),
                                                bool(view.getBoolean("unbreakable")),
                                                bool(view.getBoolean("preview"))
                                        );
                                    }
                                }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(10)).build()))
                                .build(),
                        ActionButton.builder(component(g.getString("dialogs.item-creation.buttons.cancel.label", "&cCancel")))
                                .tooltip(component(g.getString("dialogs.item-creation.buttons.cancel.tooltip", "&7Cancel creation.")))
                                .build()
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Runs three checks in order: ID format, an existing profile with the same name, and material
     * name. Any failure sends a message and returns before anything is written to items.yml.
     */
    private void createProfile(Player player, String rawId, String rawName, String rawMaterial, int useLimit, boolean capture, boolean release, boolean trade, boolean glow, boolean unbreakable, boolean preview) {
        // Trimming and lowercasing first means a typed ID of "  Gold_Cap " becomes the config key
        // "gold_cap".
        String id = rawId.trim().toLowerCase(Locale.ROOT);

        if (!id.matches("[A-Za-z0-9_-]{1,32}")) {
            player.sendMessage(color("&cInvalid profile ID. Use only letters, numbers, _ and -."));
            return;
        }

        // The comparison ignores case, so an existing profile named "Gold" blocks the ID "gold".
        if (items.getProfiles().stream().anyMatch(p -> p.equalsIgnoreCase(id))) {
            player.sendMessage(color("&cA profile named &f" + id + "&c already exists."));
            return;
        }

        Material material;
        try {
            // The name must match a Material constant after uppercasing, so "nether_star" resolves
            // to NETHER_STAR. Any unknown name throws IllegalArgumentException, which is reported
            // below.
            material = Material.valueOf(rawMaterial.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            player.sendMessage(color("&cInvalid material: &f" + rawMaterial));
            return;
        }

        // A blank name falls back to bold pink plus the ID. Otherwise %profile% is replaced, so
        // the default "&d&l%profile%" with ID "gold" is stored as "&d&lgold", with its color codes
        // left untranslated.
        String displayName = rawName.isBlank() ? "&d&l" + id : rawName.replace("%profile%", id);
        FileConfiguration c = configs.get("items.yml");
        String path = "profiles." + id;

        c.set(path + ".material", material.name());
        c.set(path + ".name", displayName);
        // Any negative value is stored as -1.
        c.set(path + ".use-limit", useLimit < 0 ? -1 : useLimit);
        // The lore texts and their %name%, %profession%, %uses% and %use-limit% placeholders are
        // written literally here; nothing in this class fills them in.
        c.set(path + ".lore", List.of("&7Custom EasyVillager item."));
        c.set(path + ".stored-name", "&d&l" + id);
        c.set(path + ".stored-lore", List.of(
                "&7Villager: &f%name%",
                "&7Profession: &f%profession%",
                "&7Uses: &f%uses%"
        ));
        c.set(path + ".glow", glow);
        c.set(path + ".unbreakable", unbreakable);
        c.set(path + ".preview.enabled", preview);
        c.set(path + ".preview.lore", List.of(
                "",
                "&8Profile: &f%profile%",
                "&8Uses: &f%uses%&8/&f%use-limit%"
        ));
        c.set(path + ".actions.capture", capture);
        c.set(path + ".actions.release", release);
        c.set(path + ".actions.trade", trade);

        // Saved first and reloaded after, so the new section is on disk when the configurations
        // are read again and the profile can be found by openProfile.
        configs.save("items.yml");
        configs.reload();

        player.sendMessage(color("&aProfile created: &f" + id));

        // Opening the GUI is deferred to a task on the main server thread instead of running
        // inside the click callback. The plugin instance is looked up by the name EasyVillager.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("EasyVillager"), () -> gui.openProfile(player, id));
    }

    /**
     * Translates ampersand codes to section codes, then parses that legacy section format into an
     * Adventure component.
     */
    private Component component(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(color(legacy));
    }

    /**
     * A null text becomes an empty string, so a missing config value yields an empty message
     * rather than an exception.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Unboxes safely, treating a null toggle value as off.
     */
    private boolean bool(Boolean value) {
        return value != null && value;
    }

    // -1 stands for an unlimited use count
    private int number(Float value) {
        // Rounds to the nearest int and raises anything below -1 to -1; a null value gives 0. For
        // example, 2.6 becomes 3 and -3.0 becomes -1.
        return value == null ? 0 : Math.max(-1, Math.round(value));
    }

    /**
     * Assumes min is at most max. For example, clamp(0, 1, 1024) returns 1 and clamp(300, 1, 1024)
     * returns 300.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
