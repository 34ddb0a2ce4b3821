// Stand-in for a Bukkit location: a world and three coordinates.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
    @Override
    public String toString() {
        return world.getName() + " " + x + "/" + y + "/" + z;
    }
}
