// Stand-in for the Paper API: a view of one block position in a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return world.typeAt(x, y, z); }

    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    public boolean isPassable() { return getType().isPassable(); }

    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
}
