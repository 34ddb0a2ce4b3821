package net.beltaza.chatgames.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The one line a module logs after a good start.
 */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin is enabled, with its version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
