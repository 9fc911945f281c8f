/*
 * Drives trading with a villager kept in a capsule: setup captures a farmer, a sneaking
 * right-click into the air releases a temporary villager and opens its merchant view, and closing,
 * quitting, dying, going offline or disabling the plugin removes it and writes trades, uses, level
 * and restock counts back. Helpers read those values from the item in inventory slot 0 under the
 * villagerball namespace, so assertions check what the capsule stores, not the live villager.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarel.easyvillager.villager.VillagerTradeSerializer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TradingTest extends PluginTestBase {
    private Player steve;

    @BeforeEach
    void captureBob() {
        steve = join("Steve");
        giveCapsule(steve, "default");
        fire(new PlayerInteractEntityEvent(steve, farmer(2.5, 0.5), EquipmentSlot.HAND));
        // Sneaking stays on through each test; the quit test sets it again for its second player
        // before opening trades.
        steve.setSneaking(true);
    }

    private ItemStack capsule() {
        return steve.getInventory().getItem(0);
    }

    private List<MerchantRecipe> storedTrades() {
        String data = capsule().getItemMeta().getPersistentDataContainer().get(new NamespacedKey("villagerball", "villager_trades"), PersistentDataType.STRING);
        return new VillagerTradeSerializer().deserialize(data);
    }

    private int restocksToday() {
        return capsule().getItemMeta().getPersistentDataContainer().get(new NamespacedKey("villagerball", "restocks_today"), PersistentDataType.INTEGER);
    }

    private Villager openTrades() {
        // The click itself is cancelled and the merchant view opens within two ticks; the returned
        // villager is the first one in the world, and orElseThrow fails the test when there is
        // none.
        PlayerInteractEvent click = fire(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND));
        assertTrue(click.isCancelled());
        ticks(2);
        assertEquals(InventoryType.MERCHANT, steve.getOpenInventory().getType());
        return world.getEntities().stream().filter(Villager.class::isInstance).map(Villager.class::cast).findFirst().orElseThrow();
    }

    /** Opens the trades at the given full time, buys the first trade and closes. */
    private void tradeAt(long fullTime) {
        world.setFullTime(fullTime);
        openTrades();
        steve.purchase(0);
        steve.closeInventory();
    }

    @Test
    void purchaseAndCloseWriteTheVillagerBackIntoTheCapsule() {
        Villager temporary = openTrades();
        assertTrue(temporary.isInvisible() && temporary.isInvulnerable() && temporary.isSilent() && !temporary.hasAI());
        // While trading the player sees an empty hand; after closing and one more tick the capsule
        // shows again as a nether star.
        assertEquals(new ItemStack(Material.AIR), steve.getSeenEquipment(EquipmentSlot.HAND));
        assertTrue(fire(new EntityDamageEvent(temporary)).isCancelled());

        assertFalse(steve.purchase(0).isCancelled());
        ticks(1);
        // One purchase of the first trade raises the villager to level 2 after a tick, which the
        // lore reports as 15 xp.
        assertEquals(2, temporary.getVillagerLevel());
        steve.closeInventory();
        assertTrue(temporary.isDead());
        assertTrue(world.getEntities().stream().noneMatch(Villager.class::isInstance));
        assertEquals(1, storedTrades().get(0).getUses());
        assertTrue(plain(capsule().getItemMeta().getLore()).contains("Level: 2 (15 xp)"));
        ticks(1);
        assertEquals(Material.NETHER_STAR, steve.getSeenEquipment(EquipmentSlot.HAND).getType());
    }

    @Test
    void allowTradingFalseCancelsThePurchase() {
        config("config.yml").set("trading.allow-trading", false);
        Villager temporary = openTrades();
        assertTrue(steve.purchase(0).isCancelled());
        assertEquals(0, temporary.getRecipes().get(0).getUses());
        assertEquals(0, temporary.getVillagerExperience());
    }

    @Test
    void restockOnlyInTheWorkWindowAfterTheIntervalAndBelowTheDailyMaximum() {
        // Days are 24000 ticks. At 10000 and 10500 on day 0 nothing restocks, so uses reach 2. On
        // day 1 a restock at 3000 comes before the buy (uses 1, count 1); 4000 is too soon after
        // it; 6000 restocks (count 2); at 8500 the daily maximum of 2 blocks a third. Day 2 at
        // 2500 starts the count at 1 again. So the minimum gap is over 1000 and at most 3000
        // ticks.
        tradeAt(10000L);
        tradeAt(10500L);
        assertEquals(2, storedTrades().get(0).getUses(), "outside the work window");
        tradeAt(24000L + 3000L);
        assertEquals(1, storedTrades().get(0).getUses(), "restocked, then bought once");
        assertEquals(1, restocksToday());
        tradeAt(24000L + 4000L);
        assertEquals(2, storedTrades().get(0).getUses(), "within the minimum interval");
        tradeAt(24000L + 6000L);
        assertEquals(2, restocksToday());
        tradeAt(24000L + 8500L);
        assertEquals(2, storedTrades().get(0).getUses(), "daily maximum reached");
        tradeAt(48000L + 2500L);
        assertEquals(1, restocksToday(), "count starts again on a new day");
        assertEquals(1, storedTrades().get(0).getUses());
    }

    @Test
    void aFailedOpenLeavesNoVillager() {
        ItemMeta meta = capsule().getItemMeta();
        // A stored level of 9 makes the release fail, leaving only the error message and no
        // villager.
        meta.getPersistentDataContainer().set(new NamespacedKey("villagerball", "villager_level"), PersistentDataType.INTEGER, 9);
        capsule().setItemMeta(meta);
        fire(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, null, EquipmentSlot.HAND));
        assertEquals("[EasyVillager] The villager could not be released.", last(steve.getMessages()));
        assertTrue(world.getEntities().stream().noneMatch(Villager.class::isInstance));
    }

    @Test
    void monitorEndsTheSessionWhenThePlayerIsGone() {
        Villager temporary = openTrades();
        // Going offline fires no quit event here, yet the next tick alone ends the session and
        // kills the villager.
        steve.setOnline(false);
        ticks(1);
        assertTrue(temporary.isDead());
    }

    @Test
    void quitAndDeathSaveTheSession() {
        Villager temporary = openTrades();
        steve.purchase(0);
        // removePlayer fires PlayerQuitEvent before unlisting the player; the session is saved on
        // that event.
        server.removePlayer(steve);
        assertTrue(temporary.isDead());
        assertEquals(1, storedTrades().get(0).getUses());

        // The item is taken before steve is reassigned, since capsule() reads whichever player the
        // field holds; Alex's trade adds to the use kept from Steve, giving 2 after dying.
        ItemStack stored = capsule();
        steve = join("Alex");
        steve.getInventory().setItem(0, stored);
        steve.setSneaking(true);
        temporary = openTrades();
        steve.purchase(0);
        steve.kill();
        assertTrue(temporary.isDead());
        assertEquals(2, storedTrades().get(0).getUses());
    }

    @Test
    void capsuleStaysPutWhileTrading() {
        openTrades();
        assertTrue(fire(new PlayerDropItemEvent(steve, world.dropItemNaturally(steve.getLocation(), capsule()))).isCancelled());
        assertTrue(fire(new PlayerItemHeldEvent(steve, 0, 3)).isCancelled());
    }

    @Test
    void disablingThePluginSavesTheOpenSession() {
        Villager temporary = openTrades();
        // Buys trade index 1; its stored uses read 5 afterwards, so disabling the plugin saved the
        // open session.
        steve.purchase(1);
        server.getPluginManager().disablePlugin(plugin);
        assertTrue(temporary.isDead());
        assertEquals(5, storedTrades().get(1).getUses());
        assertNull(server.getPluginCommand("easyvillager", plugin));
    }
}
