/*
 * Tests the dialog that creates an item profile. Setup opens the Item Profiles page, slot 49 shows
 * the dialog, and the test submits a map of field values. The checks cover the chat reply, the new
 * entry in items.yml, and the page opened on the next tick.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfileDialogTest extends PluginTestBase {
    private Player admin;

    @BeforeEach
    void openProfiles() {
        admin = openAdminMenu();
        // Opens the Item Profiles page that every test starts from.
        click(admin, 16, false);
    }

    private Player createButton() {
        click(admin, 49, false);
        assertNotNull(admin.getShownDialog());
        return admin;
    }

    @Test
    void submittedDialogCreatesTheProfileAndOpensIt() {
        // The id Gold is stored in lower case as gold, and the float use limit 3 is stored as the
        // whole number 3. The name defaults to &d&lgold, and the trade action is on.
        createButton().submitDialog(Map.of("profile_id", "Gold", "material", "gold_ingot", "use_limit", 3F, "glow", false));
        assertEquals("Profile created: gold", last(admin.getMessages()));
        YamlConfiguration items = onDisk("items.yml");
        assertEquals("GOLD_INGOT", items.getString("profiles.gold.material"));
        assertEquals("&d&lgold", items.getString("profiles.gold.name"));
        assertEquals(3, items.getInt("profiles.gold.use-limit"));
        assertFalse(items.getBoolean("profiles.gold.glow"));
        assertTrue(items.getBoolean("profiles.gold.actions.trade"));
        // The new profile's page opens one tick after the submit.
        ticks(1);
        assertEquals("Profile: gold", title(admin));
    }

    @Test
    void invalidIdDuplicateAndInvalidMaterialAreRefused() {
        // An id with a space is refused. DEFAULT clashes with default because ids are lower-cased.
        createButton().submitDialog(Map.of("profile_id", "no spaces"));
        assertEquals("Invalid profile ID. Use only letters, numbers, _ and -.", last(admin.getMessages()));
        createButton().submitDialog(Map.of("profile_id", "DEFAULT"));
        assertEquals("A profile named default already exists.", last(admin.getMessages()));
        createButton().submitDialog(Map.of("profile_id", "silver", "material", "silver_ingot"));
        assertEquals("Invalid material: silver_ingot", last(admin.getMessages()));
        // After the three refusals, default is still the only profile.
        assertEquals(java.util.Set.of("default"), onDisk("items.yml").getConfigurationSection("profiles").getKeys(false));
    }
}
