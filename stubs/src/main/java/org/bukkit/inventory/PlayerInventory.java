// Stand-in for a player's inventory: 36 slots; prints each item it takes.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Server;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private final Server server;
    private final String owner;

    public PlayerInventory(Server server, String owner) {
        this.server = server;
        this.owner = owner;
    }

    /** Stacks what fits; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int start = item.getAmount();
            // Slots are tried in order, so an empty slot ahead of a part-filled similar stack
            // takes the items first; Bukkit tops up part-filled stacks before using empty slots.
            for (int slot = 0; slot < slots.length && item.getAmount() > 0; slot++) {
                ItemStack held = slots[slot];
                if (held == null) {
                    int put = Math.min(item.getAmount(), item.getMaxStackSize());
                    slots[slot] = item.clone();
                    slots[slot].setAmount(put);
                    item.setAmount(item.getAmount() - put);
                } else if (held.isSimilar(item) && held.getAmount() < held.getMaxStackSize()) {
                    int put = Math.min(item.getAmount(), held.getMaxStackSize() - held.getAmount());
                    held.setAmount(held.getAmount() + put);
                    item.setAmount(item.getAmount() - put);
                }
            }
            if (start > item.getAmount()) {
                server.print("[item] " + owner + " gets " + (start - item.getAmount()) + "x " + item.describe());
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
