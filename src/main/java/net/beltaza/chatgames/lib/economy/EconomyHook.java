package net.beltaza.chatgames.lib.economy;

import java.util.Locale;

import net.beltaza.chatgames.lib.SKLookup;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pays money through Vault. Vault is looked up on every call, so an economy that enables later
 * is found, and no Vault class is touched while Vault is absent.
 */
public final class EconomyHook {

    /** How a booking ended. */
    public enum Outcome { DONE, REFUSED, NO_ECONOMY }

    /** One booking; {@code reason} is the economy's word on a refusal. */
    public record Booking(Outcome outcome, String reason) {
        public boolean done() {
            return outcome == Outcome.DONE;
        }
    }

    private final Plugin plugin;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Whether a Vault economy is there right now. */
    public boolean available() {
        return vaultEnabled() && Vault.economy(plugin) != null;
    }

    /** Credits {@code amount} to {@code player}. */
    public Booking credit(OfflinePlayer player, double amount) {
        if (!vaultEnabled()) {
            return new Booking(Outcome.NO_ECONOMY, null);
        }
        return Vault.deposit(plugin, player, amount);
    }

    private static boolean vaultEnabled() {
        Plugin vault = SKLookup.find("Vault");
        return vault != null && vault.isEnabled();
    }

    /** An amount for messages: {@code 250} when whole, else {@code 12.50}. */
    public static String format(double amount) {
        if (amount == Math.rint(amount) && Math.abs(amount) < 1e15) {
            return String.valueOf((long) amount);
        }
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Holds every Vault reference; only loaded once Vault is known to be there. */
    private static final class Vault {
        static Economy economy(Plugin plugin) {
            RegisteredServiceProvider<Economy> provider =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return provider == null ? null : provider.getProvider();
        }

        static Booking deposit(Plugin plugin, OfflinePlayer player, double amount) {
            Economy economy = economy(plugin);
            if (economy == null) {
                return new Booking(Outcome.NO_ECONOMY, null);
            }
            EconomyResponse response = economy.depositPlayer(player, amount);
            return response.transactionSuccess()
                    ? new Booking(Outcome.DONE, null)
                    : new Booking(Outcome.REFUSED, response.errorMessage);
        }
    }
}
