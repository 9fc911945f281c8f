// Stand-in for the Paper API: the materials that the plugin, its YAML files and the runs name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, true, 64),
    STONE(true, false, 64),
    SPAWNER(true, false, 64),
    GRAY_STAINED_GLASS_PANE(false, false, 64),
    BLACK_STAINED_GLASS_PANE(false, false, 64),
    LAVA(false, true, 64),
    WATER(false, true, 64),
    NETHER_STAR,
    PAPER,
    BOOK,
    ARROW,
    BARRIER,
    EMERALD,
    WHEAT,
    GOLD_INGOT,
    LIME_DYE,
    GRAY_DYE,
    NAME_TAG,
    CLOCK,
    COMPASS,
    CHEST,
    ANVIL(true, false, 64);

    private final boolean solid;
    private final boolean passable;
    private final int maxStackSize;

    Material() {
        this(false, true, 64);
    }

    Material(boolean solid, boolean passable, int maxStackSize) {
        this.solid = solid;
        this.passable = passable;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() { return solid; }

    /** Host side: whether an entity can stand inside a block of this material. */
    public boolean isPassable() { return passable; }

    public int getMaxStackSize() { return maxStackSize; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
