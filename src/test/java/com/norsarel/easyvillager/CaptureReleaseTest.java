/*
 * Tests capturing a villager into a capsule and releasing it again. The test fires the right-click
 * events directly and reads each reply as the player's last chat line. Players stand at (0.5, 64,
 * 0.5) above the stone floor at y 63. A pitch of 60 points their view at the floor block one step
 * ahead in +z, and release puts the villager there. Each villager comes from farmer(), so the
 * expected name, profession, trade count and trade fields are fixed in advance.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CaptureReleaseTest extends PluginTestBase {

    /**
     * Fires a main-hand entity click and returns the colour-stripped reply, or null if none was
     * sent.
     */
    private String capture(Player player, Entity target) {
        fire(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
        return last(player.getMessages());
    }

    /** Right-clicks the floor block the player looks at (pitch 60 looks down and ahead). */
    private String release(Player player, Block clicked) {
        // With no block given, the click is sent as a right-click in the air, so there is no block
        // to release onto.
        fire(new PlayerInteractEvent(player, clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, clicked, EquipmentSlot.HAND));
        return last(player.getMessages());
    }

    /**
     * Yaw 0 faces +z, so a positive pitch looks down at the blocks ahead along z.
     */
    private Player lookingAt(String name, float pitch) {
        return server.addPlayer(name, new Location(world, 0.5, 64, 0.5, 0F, pitch));
    }

    private List<Villager> villagers() {
        return world.getEntities().stream().filter(Villager.class::isInstance).map(Villager.class::cast).toList();
    }

    /**
     * Changes capsule data under the villagerball namespace so a test can set up stale or tampered
     * state. The meta has to be set back on the item for the change to take hold. The unchecked
     * cast lets one helper take any data type.
     */
    private void setData(ItemStack item, String key, PersistentDataType<?> type, Object value) {
        ItemMeta meta = item.getItemMeta();
        @SuppressWarnings("unchecked")
        PersistentDataType<Object> t = (PersistentDataType<Object>) type;
        meta.getPersistentDataContainer().set(new NamespacedKey("villagerball", key), t, value);
        item.setItemMeta(meta);
    }

    @Test
    void captureThenReleaseBringsTheSameVillagerBack() {
        // Bob gets 5 xp and one restock before capture, so the round trip can check that both
        // survive.
        Player steve = lookingAt("Steve", 60F);
        giveCapsule(steve, "default");
        Villager bob = farmer(2.5, 0.5);
        bob.setVillagerExperience(5);
        bob.setRestocksToday(1);

        // A capture removes Bob from the world and swaps the held capsule for a filled one. The
        // filled capsule is named after the villager and profession, with a lore summary of his
        // state.
        assertEquals("[EasyVillager] Captured Bob.", capture(steve, bob));
        assertTrue(bob.isDead());
        assertTrue(villagers().isEmpty());
        ItemStack stored = steve.getInventory().getItemInMainHand();
        assertEquals("Bob (Farmer)", org.bukkit.ChatColor.stripColor(stored.getItemMeta().getDisplayName()));
        String lore = plain(stored.getItemMeta().getLore());
        assertTrue(lore.contains("Profession: Farmer") && lore.contains("Level: 1 (5 xp)") && lore.contains("Trades: 2") && lore.contains("Uses: 3/3"), lore);

        // Releases onto block (0, 63, 1). The villager appears at y 64.05, just above the floor's
        // top face at 64, inside block z 1.
        assertEquals("[EasyVillager] Released Bob.", release(steve, world.getBlockAt(0, 63, 1)));
        Villager back = villagers().get(0);
        assertEquals("Bob", back.getCustomName());
        assertEquals(Villager.Profession.FARMER, back.getProfession());
        assertEquals(1, back.getVillagerLevel());
        assertEquals(5, back.getVillagerExperience());
        assertEquals(1, back.getRestocksToday());
        Location at = back.getLocation();
        assertEquals(64.05, at.getY(), 1e-9);
        assertEquals(1, at.getBlockZ());
        // Both trades come back in order with every field. The paper trade keeps uses 4, max uses
        // 16, multiplier 0.2 and special price -1 from farmer().
        List<MerchantRecipe> trades = back.getRecipes();
        assertEquals(2, trades.size());
        assertEquals(new ItemStack(Material.PAPER, 3), trades.get(1).getResult());
        assertEquals(List.of(new ItemStack(Material.WHEAT, 20)), trades.get(0).getIngredients());
        assertEquals(4, trades.get(1).getUses());
        assertEquals(16, trades.get(1).getMaxUses());
        assertEquals(0.2F, trades.get(1).getPriceMultiplier());
        assertEquals(-1, trades.get(1).getSpecialPrice());

        // After release the hand holds an empty capsule again, with one use spent: 3/3 has become
        // 2/3.
        ItemStack empty = steve.getInventory().getItemInMainHand();
        assertEquals("Villager Capsule", org.bukkit.ChatColor.stripColor(empty.getItemMeta().getDisplayName()));
        assertTrue(plain(empty.getItemMeta().getLore()).contains("Uses: 2/3"));
    }

    @Test
    void captureFromAStackKeepsTheRestInHand() {
        // Two capsules stack in slot 0. Capturing leaves one empty capsule in hand and puts the
        // filled one in slot 1.
        Player steve = lookingAt("Steve", 0F);
        server.dispatchCommand(server.getConsoleSender(), "easyvillager give Steve 2");
        capture(steve, farmer(2.5, 0.5));
        ItemStack hand = steve.getInventory().getItemInMainHand();
        assertEquals(1, hand.getAmount());
        assertEquals("Villager Capsule", org.bukkit.ChatColor.stripColor(hand.getItemMeta().getDisplayName()));
        assertEquals("Bob (Farmer)", org.bukkit.ChatColor.stripColor(steve.getInventory().getItem(1).getItemMeta().getDisplayName()));
    }

    @Test
    void captureRefusals() {
        Player steve = lookingAt("Steve", 0F);
        ItemStack capsule = giveCapsule(steve, "default");
        Villager bob = farmer(2.5, 0.5);

        // Each refusal changes one live setting and then restores it, so the next check reaches
        // its own rule.
        config("config.yml").set("capture.enabled", false);
        assertEquals("[EasyVillager] Capturing villagers is disabled.", capture(steve, bob));
        config("config.yml").set("capture.enabled", true);

        assertEquals("[EasyVillager] Only villagers can be captured.", capture(steve, world.dropItemNaturally(bob.getLocation(), new ItemStack(Material.WHEAT))));

        // The list says World while this world is named world. The refusal shows that names match
        // without regard to case.
        config("config.yml").set("capture.location-filter.worlds.list", List.of("World"));
        assertEquals("[EasyVillager] Villagers cannot be captured in this world.", capture(steve, bob));
        config("config.yml").set("capture.location-filter.worlds.list", List.of());

        // No region plugin is present here, so with fail-closed on, capture is blocked.
        config("config.yml").set("capture.location-filter.regions.fail-closed-if-worldguard-unavailable", true);
        assertEquals("[EasyVillager] Region checks are unavailable, so capturing is blocked.", capture(steve, bob));
        config("config.yml").set("capture.location-filter.regions.fail-closed-if-worldguard-unavailable", false);

        // A villager at x 7.5 is 7 blocks from the player at x 0.5, which is beyond the shipped
        // max-distance of 6.0.
        assertEquals("[EasyVillager] That villager is too far away.", capture(steve, farmer(7.5, 0.5)));

        // 40 UUID strings of 36 characters each make a 1440-character name. Under a 1 KB data
        // limit, that capture fails.
        StringBuilder noise = new StringBuilder();
        for (int i = 0; i < 40; i++) noise.append(UUID.randomUUID());
        bob.setCustomName(noise.toString());
        config("config.yml").set("storage.max-data-size-kb", 1);
        assertEquals("[EasyVillager] The villager could not be captured.", capture(steve, bob));
        // A failed attempt still starts the cooldown, so an immediate retry is told to wait and
        // Bob stays alive.
        assertTrue(capture(steve, bob).startsWith("[EasyVillager] Wait "), "cooldown");
        assertFalse(bob.isDead());

        Player alex = lookingAt("Alex", 0F);
        // This capsule has 0 uses left, so capture is refused and Bob is untouched. Steve's
        // capsule is unchanged after all of his failures.
        ItemStack spent = giveCapsule(alex, "default");
        setData(spent, "use_remaining", PersistentDataType.INTEGER, 0);
        bob.setCustomName("Bob");
        assertEquals("[EasyVillager] This capsule has no uses left.", capture(alex, bob));
        assertFalse(bob.isDead());
        assertTrue(capsule.isSimilar(steve.getInventory().getItemInMainHand()));
    }

    @Test
    void releaseRefusals() {
        Player steve = lookingAt("Steve", 60F);
        giveCapsule(steve, "default");
        capture(steve, farmer(2.5, 0.5));
        ItemStack stored = steve.getInventory().getItemInMainHand();
        int sent = steve.getMessages().size();
        // A left-click on a block is ignored entirely and sends no message.
        fire(new PlayerInteractEvent(steve, Action.LEFT_CLICK_BLOCK, world.getBlockAt(0, 63, 1), EquipmentSlot.HAND));
        assertEquals(sent, steve.getMessages().size());

        Block spawner = world.getBlockAt(0, 63, 1);
        spawner.setType(Material.SPAWNER);
        assertEquals("[EasyVillager] Capsules cannot be used on spawners.", release(steve, spawner));
        spawner.setType(Material.STONE);

        // A player looking straight up clicks into the air with a copy of the filled capsule, so
        // no release spot can be found.
        Player up = lookingAt("Up", -90F);
        up.getInventory().setItemInMainHand(stored.clone());
        assertEquals("[EasyVillager] No safe spot was found to release the villager.", release(up, null));

        // With fail-release-on-mismatch on, a changed fingerprint blocks release. No villager
        // spawns, and the same item object stays in hand.
        config("config.yml").set("verification.fail-release-on-mismatch", true);
        setData(stored, "villager_fingerprint", PersistentDataType.STRING, "0000");
        assertEquals("[EasyVillager] The stored villager failed verification and was not released.", release(steve, spawner));
        assertTrue(villagers().isEmpty());
        assertTrue(steve.getInventory().getItemInMainHand() == stored);

        // With the stored level also changed to 9, above the shipped max-level of 5, release fails
        // with the general message instead.
        setData(stored, "villager_level", PersistentDataType.INTEGER, 9);
        assertEquals("[EasyVillager] The villager could not be released.", release(steve, spawner));
        assertTrue(villagers().isEmpty());
    }
}
