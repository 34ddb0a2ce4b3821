package net.beltaza.chatgames.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A {@link JavaPlugin} with a few shared helpers.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disables this plugin.
     */
    protected final void disableSelf() {
        // Bukkit runs this plugin's onDisable as part of the call.
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether {@code command} belongs to this plugin.
     *
     * @return {@code false} for {@code null}, which makes this safe to point
     * at a {@code getCommand()} that might be {@code null}
     */
    protected final boolean owns(PluginCommand command) {
        // Compares with this plugin instance, so a command of the same name registered by another
        // plugin gives false.
        return command != null && equals(command.getPlugin());
    }
}
