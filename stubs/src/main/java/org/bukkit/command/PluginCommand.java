// Stand-in for Bukkit's PluginCommand: a plugin.yml command handed to its executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, execute skips the enabled and permission checks, and with no executor set it
 * returns false rather than calling the plugin itself.
 */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (completer == null) return new ArrayList<>();
        List<String> out = completer.onTabComplete(sender, this, label, args);
        return out == null ? new ArrayList<>() : out;
    }
}
