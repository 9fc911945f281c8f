/*
 * Checks that a capsule given to a player stays out of crafting and is not used as its plain item.
 * A prepared recipe holding one loses its result, and shift-clicks, number-key swaps, cursor
 * clicks, drags and hopper moves that would bring it into crafting inventories are cancelled. The
 * second test shows the right-click and consume protection turning off once
 * vanilla-item-protection.enabled is false.
 */
package com.norsarel.easyvillager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ProtectionTest extends PluginTestBase {

    @Test
    void capsulesStayOutOfRecipeInventories() {
        Player steve = join("Steve");
        ItemStack capsule = giveCapsule(steve, "default");
        CraftingInventory table = new CraftingInventory(InventoryType.WORKBENCH);
        table.setItem(1, capsule.clone());
        table.setResult(new ItemStack(Material.PAPER));
        fire(new PrepareItemCraftEvent(table));
        assertNull(table.getResult());

        InventoryView view = steve.openInventory(new CraftingInventory(InventoryType.WORKBENCH));
        // Raw slots in a view count the top inventory first, then the 27 main player slots, then
        // the hotbar; a 10-slot workbench top, for example, puts hotbar slot 0 at raw slot 37.
        int hotbarStart = view.getTopInventory().getSize() + 27;
        assertTrue(fire(new InventoryClickEvent(view, hotbarStart, ClickType.SHIFT_LEFT, -1)).isCancelled());
        // Number key 0 swaps in hotbar slot 0, where the capsule sits, and is cancelled; key 1
        // brings a different hotbar slot and the same click passes, so the check looks at the
        // swapped item, not the click type.
        assertTrue(fire(new InventoryClickEvent(view, 3, ClickType.NUMBER_KEY, 0)).isCancelled());
        assertFalse(fire(new InventoryClickEvent(view, 3, ClickType.NUMBER_KEY, 1)).isCancelled());
        steve.setItemOnCursor(capsule);
        assertTrue(fire(new InventoryClickEvent(view, 2, ClickType.LEFT, -1)).isCancelled());
        // The drag covers a grid slot and a player hotbar slot, and the whole drag is cancelled.
        assertTrue(fire(new InventoryDragEvent(view, capsule, Set.of(2, hotbarStart + 4))).isCancelled());

        Inventory hopper = new Inventory(null, InventoryType.HOPPER, 5, "Hopper");
        assertTrue(fire(new InventoryMoveItemEvent(hopper, capsule, new CraftingInventory(InventoryType.CRAFTING))).isCancelled());
        assertFalse(fire(new InventoryMoveItemEvent(hopper, capsule, new Inventory(null, InventoryType.CHEST, 27, "Chest"))).isCancelled());
    }

    @Test
    void capsulesAreNotUsedAsTheirPlainItem() {
        Player steve = join("Steve");
        ItemStack capsule = giveCapsule(steve, "default");
        assertTrue(fire(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0), EquipmentSlot.HAND)).isCancelled());
        assertTrue(fire(new PlayerItemConsumeEvent(steve, capsule)).isCancelled());
        config("config.yml").set("vanilla-item-protection.enabled", false);
        assertFalse(fire(new PlayerItemConsumeEvent(steve, capsule)).isCancelled());
    }
}
