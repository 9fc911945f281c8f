/*
 * Keeps capsule items out of crafting and other recipe inventories. It blanks any craft result
 * whose grid holds a capsule, and it cancels clicks, drags and automated transfers that would put
 * a capsule into a protected inventory. isProtectedInventory reads config.yml on every event, so
 * config changes take effect without re-registering. Capsules are recognised only through
 * CapsuleItemManager.isCapsule.
 */
package com.norsarel.easyvillager.item;

import com.norsarel.easyvillager.config.ConfigManager;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

public final class CraftingProtectionListener implements Listener {
    private final CapsuleItemManager items;
    private final ConfigManager configs;

    public CraftingProtectionListener(CapsuleItemManager items, ConfigManager configs) {
        this.items = items;
        this.configs = configs;
    }

    /**
     * Runs even when another handler already cancelled the event, and at HIGHEST priority, so the
     * cleared result is what stays after the earlier handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!isProtectedInventory(event.getInventory().getType())) return;

        // A single capsule anywhere in the matrix is enough to clear the result.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (items.isCapsule(item)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        if (!isProtectedInventory(event.getView().getTopInventory().getType())) return;

        int topSize = event.getView().getTopInventory().getSize();
        int raw = event.getRawSlot();
        // Raw slots 0 to topSize-1 belong to the top inventory, and higher or negative slots do
        // not. A workbench has 10 top slots (the result plus the 3x3 grid), so raw slot 9 is in
        // the top and slot 10 is in the player's inventory.
        boolean inTop = raw >= 0 && raw < topSize;

        if (inTop && items.isCapsule(event.getCursor())) {
            event.setCancelled(true);
            return;
        }

        // Shift-clicking from the player's own inventory would move the capsule into the top
        // inventory, except the player's own 2x2 grid (CRAFTING), which shift-clicks never fill.
        if (!inTop && event.isShiftClick() && event.getView().getTopInventory().getType() != InventoryType.CRAFTING && items.isCapsule(event.getCurrentItem())) {
            event.setCancelled(true);
            return;
        }

        // A number-key press swaps the hotbar slot with the clicked slot, so the capsule comes
        // from the hotbar rather than the cursor.
        if (inTop && event.getHotbarButton() >= 0 && items.isCapsule(event.getWhoClicked().getInventory().getItem(event.getHotbarButton()))) {
            event.setCancelled(true);
            return;
        }

        // The offhand swap key moves the offhand item into the clicked slot.
        if (inTop && event.getClick() == ClickType.SWAP_OFFHAND && items.isCapsule(event.getWhoClicked().getInventory().getItemInOffHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        if (!isProtectedInventory(event.getView().getTopInventory().getType())) return;
        // Only drags that began with a capsule on the cursor are checked.
        if (!items.isCapsule(event.getOldCursor())) return;

        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            // One dragged slot landing in the top inventory cancels the whole drag.
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Covers automated transfers such as hoppers; ignoreCancelled skips moves that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMove(InventoryMoveItemEvent event) {
        if (!isProtectedInventory(event.getDestination().getType())) return;
        if (items.isCapsule(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * When protection is disabled, every type returns false. Otherwise a type is protected if it
     * is listed in inventory-types (matched to the enum name, ignoring case) or if
     * protect-all-recipe-inventories is on (the default) and the type is in the built-in set
     * below. Listed names can add types but can't remove built-in ones.
     */
    private boolean isProtectedInventory(InventoryType type) {
        FileConfiguration cfg = configs.get("config.yml");
        if (!cfg.getBoolean("crafting-protection.enabled", true)) return false;

        Set<String> configured = cfg.getStringList("crafting-protection.inventory-types")
                .stream()
                .map(s -> s.toUpperCase(Locale.ROOT))
                .collect(Collectors.toSet());

        if (configured.contains(type.name())) return true;

        if (cfg.getBoolean("crafting-protection.protect-all-recipe-inventories", true)) {
            return switch (type) {
                case WORKBENCH, CRAFTING, SMITHING, STONECUTTER, CARTOGRAPHY, LOOM, GRINDSTONE, ANVIL -> true;
                default -> false;
            };
        }
        return false;
    }
}
