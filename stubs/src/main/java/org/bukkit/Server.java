// Stand-in for the Bukkit server (no registry here serves it): the host's part and no more.
// It holds the players, the plugins' commands, the scheduler and the services, and prints every
// line a player or the console is sent through one sink.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final World world = new World(this, "world");
    private final Consumer<String> sink;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(Consumer<String> sink) {
        this.sink = sink;
        Bukkit.setServer(this);
    }

    /** Stand-in: prints one line of the server's output. */
    public void print(String line) {
        synchronized (sink) {
            sink.accept(line);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // Paper provides a usable global region scheduler even when not running Folia; this stub
        // always throws.
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }

    public World getWorld() {
        return world;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now, whereas the real server returns a live unmodifiable view.
        return List.copyOf(players.values());
    }

    public synchronized Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: a player joins or leaves. */
    public synchronized void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(Locale.ROOT), player);
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Stand-in: the loader registers a plugin's command under its name, aliases and prefix. */
    public void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        for (String label : command.getLabels()) {
            commands.putIfAbsent(label, command);
            commands.put(prefix + label, command);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line; false when the server knows no such command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // The echo of console commands is this stub's own; the real dispatchCommand prints no such
        // line.
        if (sender == console) print("[console command] /" + line);
        if (label.equals("say")) {
            String text = "[" + sender.getName() + "] " + String.join(" ", args);
            for (Player player : getOnlinePlayers()) player.sendMessage(text);
            console.sendMessage(text);
            return true;
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], args);
    }

    /** Stand-in: the completions for a typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) return new ArrayList<>();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
