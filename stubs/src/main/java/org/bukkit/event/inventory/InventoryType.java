// Stand-in for the Paper API: inventory kinds with their default sizes; values() orders the recipe-types page.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), HOPPER(5), CRAFTING(5), WORKBENCH(10), ANVIL(3), SMITHING(4), STONECUTTER(2),
    CARTOGRAPHY(3), LOOM(4), GRINDSTONE(3), MERCHANT(3);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() { return defaultSize; }
}
