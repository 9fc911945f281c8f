/*
 * Holds the inventory AdminGui binds after creating it, so getInventory returns that menu
 * inventory.
 */
package com.norsarel.easyvillager.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminGuiHolder implements InventoryHolder {
    private Inventory inventory;

    public void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
