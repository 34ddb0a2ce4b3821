// Stand-in for Vault's Economy service: only the deposit that the plugin makes.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
