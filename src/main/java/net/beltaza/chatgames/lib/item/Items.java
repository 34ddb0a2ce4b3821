package net.beltaza.chatgames.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.chatgames.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reward items: read from config and handed to players.
 */
public final class Items {

    private Items() {
    }

    /**
     * Reads a list of items, each a map with {@code material}, {@code amount} (default 1) and an
     * optional {@code name}. Bad entries are logged with their place and skipped.
     */
    public static List<ItemStack> readList(ConfigurationSection section, String path, Logger logger) {
        List<ItemStack> items = new ArrayList<>();
        String where = section.getCurrentPath().isEmpty() ? path : section.getCurrentPath() + "." + path;
        int number = 0;
        for (Map<?, ?> entry : section.getMapList(path)) {
            number++;
            Object rawMaterial = entry.get("material");
            Material material = rawMaterial == null ? null : Material.matchMaterial(String.valueOf(rawMaterial));
            if (material == null) {
                logger.warning(where + " #" + number + ": unknown material '" + rawMaterial + "' - skipped.");
                continue;
            }
            Object rawAmount = entry.get("amount");
            int amount = rawAmount == null ? 1 : rawAmount instanceof Number n ? n.intValue() : 0;
            if (amount < 1) {
                logger.warning(where + " #" + number + ": amount '" + rawAmount + "' is below 1 - skipped.");
                continue;
            }
            ItemStack item = new ItemStack(material, amount);
            Object name = entry.get("name");
            if (name != null && !String.valueOf(name).isBlank()) {
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(Text.chat(String.valueOf(name)));
                item.setItemMeta(meta);
            }
            items.add(item);
        }
        return items;
    }

    /** Into the inventory; what does not fit is dropped at the player's feet. */
    public static void give(Player player, ItemStack item) {
        for (ItemStack rest : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }
}
