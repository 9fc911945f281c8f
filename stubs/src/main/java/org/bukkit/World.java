// Stand-in for the Paper API: a world of blocks by position (air by default), its time and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long fullTime;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public long getFullTime() { return fullTime; }

    public void setFullTime(long time) { fullTime = time; }

    public int getMinHeight() { return -64; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Called by Block; positions never set hold air. */
    public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    /** Called by Block. */
    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), type);
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** Called by Entity when it is created in or removed from this world. */
    public void track(Entity entity, boolean present) {
        if (present) entities.add(entity);
        else entities.remove(entity);
    }

    /** Host only: spawns a plain villager at the location. */
    public Villager spawnVillager(Location location) { return new Villager(location); }

    public Item dropItemNaturally(Location location, ItemStack item) { return new Item(location, item.clone()); }

    /**
     * Walks the ray block by block and returns the first block it hits, with the exact hit
     * position and the face it entered through; null when nothing is hit within maxDistance.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        int[] block = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = d[axis] > 0 ? 1 : -1;
            delta[axis] = d[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[axis]);
            double toEdge = d[axis] > 0 ? block[axis] + 1 - origin[axis] : origin[axis] - block[axis];
            next[axis] = d[axis] == 0 ? Double.POSITIVE_INFINITY : toEdge * delta[axis];
        }
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        double travelled = 0;
        BlockFace face = null;
        while (travelled <= maxDistance) {
            Block current = getBlockAt(block[0], block[1], block[2]);
            Material type = current.getType();
            boolean skip = type.isAir() || (fluids == FluidCollisionMode.NEVER && current.isLiquid())
                || (ignorePassable && current.isPassable());
            if (!skip) {
                Vector hit = new Vector(origin[0] + d[0] * travelled, origin[1] + d[1] * travelled, origin[2] + d[2] * travelled);
                return new RayTraceResult(hit, face);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            block[axis] += step[axis];
            travelled = next[axis];
            next[axis] += delta[axis];
            face = faces[axis][step[axis] > 0 ? 0 : 1];
        }
        return null;
    }
}
