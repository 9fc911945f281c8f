// Stand-in for the Paper API: a crafting grid; slot 0 is the result, the rest the matrix.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public final class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryType type) {
        super(null, type, type.getDefaultSize(), type.name());
    }

    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }

    public ItemStack getResult() { return getItem(0); }

    public void setResult(ItemStack result) { setItem(0, result); }
}
