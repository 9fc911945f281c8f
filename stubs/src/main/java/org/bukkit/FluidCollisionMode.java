// Stand-in for the Paper API: how a ray trace treats fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
