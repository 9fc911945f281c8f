// Stand-in for the Paper API: a fixed number of item slots of one inventory type.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    public InventoryType getType() { return type; }

    public String getTitle() { return title; }

    public int getSize() { return contents.length; }

    /** The stack in the slot itself, not a copy; null when the slot is empty. */
    public ItemStack getItem(int slot) { return contents[slot]; }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() { return contents.clone(); }

    /** The slots that addItem fills, in order. */
    protected int storageSize() { return contents.length; }

    /**
     * Tops up similar stacks, then fills empty slots; returns what did not fit, keyed by the
     * argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack rest = items[index].clone();
            int max = rest.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                ItemStack present = contents[slot];
                if (present != null && present.isSimilar(rest) && present.getAmount() < max) {
                    int moved = Math.min(max - present.getAmount(), rest.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < storageSize() && rest.getAmount() > 0; slot++) {
                if (contents[slot] == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(max, rest.getAmount()));
                    contents[slot] = placed;
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) leftover.put(index, rest);
        }
        return leftover;
    }
}
