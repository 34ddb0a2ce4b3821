package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.chatgames.lib.economy.EconomyHook;
import net.beltaza.chatgames.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One reward line: money, items, commands, or any combination.
 *
 * @param money a plain, finite number ready for the economy; 0 gives nothing
 * @param items items to hand out
 * @param commands commands, leading slash dropped
 * @param text extra text shown with the reward; empty gives nothing
 */
record Reward(double money, List<ItemStack> items, List<String> commands, String text) {

  /** No reward at all: the {@code rewards:} section is absent. */
  static final Reward NONE = new Reward(0, List.of(), List.of(), "");

  boolean isEmpty() {
    // Text alone does not count; !(money > 0) also treats NaN as no money.
    return !(money > 0) && items.isEmpty() && commands.isEmpty();
  }

  /** Read one rewards section. Negative or non-finite money is logged and replaced by 0. */
  static Reward read(ConfigurationSection section, String where, Logger logger) {
    if (section == null) return NONE;

    double money = section.getDouble("money", 0);
    // Also catches NaN and infinity; the warning prints the raw configured value.
    if (money < 0 || !Double.isFinite(money)) {
      logger.warning(
          where + ".money is " + section.get("money") + " - a reward cannot take money, using 0.");
      money = 0;
    }

    List<ItemStack> items =
        section.contains("items") ? Items.readList(section, "items", logger) : List.of();

    List<String> commands = new ArrayList<>();
    for (String raw : section.getStringList("commands")) {
      // Trimmed first, so " /say hi" becomes "say hi"; only one leading slash is removed, so "//x"
      // keeps "/x".
      String command = raw == null ? "" : raw.trim();
      if (command.startsWith("/")) command = command.substring(1);
      if (!command.isEmpty()) commands.add(command);
    }

    String text = section.getString("text", "");
    return new Reward(money, List.copyOf(items), List.copyOf(commands), text == null ? "" : text);
  }

  /**
   * How a reward stands in a message: "$250, 1x Diamond" or, with {@code text}, "500 coins,
   * 2x Ender Pearl, a free trail".
   *
   * @param moneyMessage the chat reward-money message with a "%money%" slot
   * @param itemMessage one item with "%item%" and "%amount%" slots
   * @param separator between two parts
   * @param none what a reward that grants nothing shows instead
   */
  String describe(String moneyMessage, String itemMessage, String separator, String none) {
    // Commands never appear here, so a reward made only of commands shows none.
    List<String> parts = new ArrayList<>();
    if (money > 0) parts.add(moneyMessage.replace("%money%", EconomyHook.format(money)));
    for (ItemStack item : items) {
      parts.add(
          itemMessage
              .replace("%amount%", String.valueOf(item.getAmount()))
              .replace("%item%", itemName(item)));
    }
    if (!text.isEmpty()) parts.add(text);
    return parts.isEmpty() ? none : String.join(separator, parts);
  }

  /**
   * An item's display name for chat: its item meta name if it has one, otherwise the material
   * rendered the simple English way ("OAK_PLANKS" becomes "Oak Planks").
   */
  static String itemName(ItemStack item) {
    ItemMeta meta = item.getItemMeta();
    if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();

    StringBuilder name = new StringBuilder();
    for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
      // Doubled or edge underscores give empty pieces, which are skipped.
      if (word.isEmpty()) continue;
      if (name.length() > 0) name.append(' ');
      name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return name.toString();
  }
}
