package net.beltaza.chatgames.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds soft dependencies without every call site spelling out the
 * {@code Bukkit.getPluginManager().getPlugin(...)} chain.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /**
     * @return the plugin, enabled or not, or {@code null} when it is not
     * installed at all. Check {@code isEnabled()} before depending on it.
     */
    public static Plugin find(String name) {
        // Returns null only when no plugin by that name is loaded; a disabled one is still
        // returned.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
