// Stand-in of the Bukkit API, for building and running here.
package org.bukkit;

import org.bukkit.util.Vector;

public record Location(World world, double x, double y, double z) {
    public World getWorld() {
        return world;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }
}
