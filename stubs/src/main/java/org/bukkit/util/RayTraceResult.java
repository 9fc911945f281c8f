// Stand-in for the Paper API: what a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public final class RayTraceResult {
    private final Vector hitPosition;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition; }

    public BlockFace getHitBlockFace() { return hitBlockFace; }
}
