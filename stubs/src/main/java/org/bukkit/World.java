// Stand-in for a Bukkit world: it only drops items, and prints each drop.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[drop] " + item.getAmount() + "x " + item.getType() + " at " + location);
    }
}
