// Stand-in for the Paper API: an entity with an inventory and an open inventory view.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;
    private ItemStack cursor;

    protected HumanEntity(String name, Location location) {
        super(location);
        this.name = name;
        openView = craftingView();
    }

    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() { return openView; }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** Closes what is open first, as the server does, then shows the inventory. */
    public InventoryView openInventory(Inventory top) {
        return openView(new InventoryView(top, inventory, this));
    }

    protected InventoryView openView(InventoryView view) {
        closeInventory();
        openView = view;
        return view;
    }

    /** Fires InventoryCloseEvent for any open view other than the crafting view. */
    public void closeInventory() {
        InventoryView closing = openView;
        if (closing.getType() == InventoryType.CRAFTING) return;
        openView = craftingView();
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    private InventoryView craftingView() {
        return new InventoryView(new CraftingInventory(InventoryType.CRAFTING), inventory, this);
    }
}
