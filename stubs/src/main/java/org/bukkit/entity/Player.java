// Stand-in for a Bukkit player: prints what it is sent, each sound it hears, and holds an
// inventory. Its permissions follow plugin.yml's defaults and whether it is op.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory;
    private volatile boolean online;
    private volatile boolean op;

    public Player(Server server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.inventory = new PlayerInventory(server, name);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Stand-in: set when the player joins or quits. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public boolean canSee(Player other) {
        return true;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location(server.getWorld(), 0.5, 64, 0.5);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[sound] " + name + " hears " + sound);
    }

    /** Paper's entity scheduler: only on Folia, which this stand-in is not. */
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }
}
