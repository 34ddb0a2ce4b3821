// Stand-in for Bukkit's Material: a few items, with their stack sizes.
package org.bukkit;

import java.util.Locale;

public enum Material {
    DIAMOND(64), EMERALD(64), GOLD_INGOT(64), IRON_INGOT(64), COOKED_BEEF(64), OAK_PLANKS(64),
    EXPERIENCE_BOTTLE(64), ENDER_PEARL(16), DIAMOND_SWORD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** By name, any case, with or without "minecraft:"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
