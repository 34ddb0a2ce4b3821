// Stand-in for Bukkit's ItemStack: a material, an amount and an optional meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /**
     * Never null here, even for air, where Bukkit gives null.
     */
    public ItemMeta getItemMeta() {
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /**
     * Only material and display name count here; Bukkit compares the whole meta.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(getItemMeta().getDisplayName(), other.getItemMeta().getDisplayName());
    }

    /** Stand-in: the material, and the display name where there is one. */
    public String describe() {
        return type + (meta != null && meta.hasDisplayName() ? " named " + meta.getDisplayName() : "");
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
