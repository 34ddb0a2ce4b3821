// The runnable stand-in server: the host's part and no more. It loads a plugin jar by its
// plugin.yml into a plugin folder, runs 20 ticks a second and reads input lines:
//   /command          the console runs a command
//   join NAME [UUID]  a player joins (the UUID defaults to the offline-mode one for the name)
//   quit NAME         a player leaves
//   op NAME           makes a player a server operator
//   NAME: text        the player chats; a text starting with / is that player's command
//   tab NAME /cg ...  prints the completions
//   papi NAME text    prints the text with PlaceholderAPI placeholders filled in
//   wait SECONDS      lets the server run on before the next line
//   stop              (or end of input) disables the plugins and exits
// Start options: --plugin JAR, --folder PLUGINS_FOLDER, --no-vault, --no-placeholderapi.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Unlike a real server, one thread takes turns between input lines and ticks. When not live, no
 * real time passes and the clock moves 50 ms per tick, so a wait of 1.5 seconds runs 30 ticks at
 * once.
 */
public final class StandIn {
    /** A small in-memory economy for Vault; its own rule: no balance passes LIMIT. */
    static final class Bank implements Economy {
        static final double LIMIT = 10_000;
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
        private final Server server;

        Bank(Server server) {
            this.server = server;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = balances.getOrDefault(player.getUniqueId(), 0.0);
            String refused = amount <= 0 ? "only a positive amount can be deposited"
                    : balance + amount > LIMIT ? "a balance may not pass " + (long) LIMIT : null;
            if (refused == null) {
                balance += amount;
                balances.put(player.getUniqueId(), balance);
            }
            server.print(String.format(Locale.ROOT, "[economy] deposit %.2f to %s: %s, balance %.2f",
                    amount, player.getName(), refused == null ? "done" : "refused (" + refused + ")", balance));
            return new EconomyResponse(amount, balance, refused == null
                    ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE, refused);
        }
    }

    public final Server server;
    private final File pluginsFolder;
    private final boolean live;
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "Async Chat Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> ops = new HashSet<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    private volatile long ticks;
    private volatile long resumeAt;

    /** Live runs tick in real time; otherwise each wait runs its ticks at once (for tests). */
    public StandIn(Consumer<String> sink, File pluginsFolder, boolean vault, boolean placeholderApi, boolean live) {
        this.server = new Server(sink);
        this.pluginsFolder = pluginsFolder;
        this.live = live;
        PlaceholderAPI.unregisterAll();
        if (vault) {
            host("Vault", "1.7.3");
            // Vault is hosted first, so plugins.get(0) is its plugin. Unlike real Vault, that
            // plugin is empty, and the Bank is registered in its name.
            server.getServicesManager().register(Economy.class, new Bank(server), plugins.get(0));
        }
        if (placeholderApi) host("PlaceholderAPI", "2.11.6");
    }

    private void host(String name, String version) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        plugin.init(server, new PluginDescriptionFile(name, version), new File(pluginsFolder, name),
                StandIn.class.getClassLoader());
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        plugins.add(plugin);
    }

    /** Loads and enables a plugin jar (or classes folder). */
    public JavaPlugin load(File jar) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(server, jar, pluginsFolder);
        plugins.add(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** The server's clock: real time when live, else 50 ms per tick run. */
    public long millis() {
        return live ? System.currentTimeMillis() : startMillis + ticks * 50;
    }

    public void tick() {
        ticks++;
        server.getScheduler().tick();
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Player player(String name) {
        Player online = server.getPlayerExact(name);
        return online != null ? online : new Player(server, name, offlineId(name));
    }

    /** Handles one input line; false for stop. */
    public boolean handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] words = line.split(" ", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        } else if (verb.equals("stop")) {
            return false;
        } else if (verb.equals("join") && words.length >= 2) {
            UUID id = words.length == 3 ? UUID.fromString(words[2]) : offlineId(words[1]);
            Player player = new Player(server, words[1], id);
            player.setOp(ops.contains(words[1].toLowerCase(Locale.ROOT)));
            player.setOnline(true);
            server.addPlayer(player);
            server.print("[server] " + words[1] + " joined (" + id + ")");
            server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        } else if (verb.equals("quit") && words.length >= 2) {
            Player player = server.getPlayerExact(words[1]);
            if (player != null) {
                player.setOnline(false);
                server.removePlayer(player);
                server.print("[server] " + player.getName() + " left");
            }
        } else if (verb.equals("op") && words.length >= 2) {
            ops.add(words[1].toLowerCase(Locale.ROOT));
            Player player = server.getPlayerExact(words[1]);
            if (player != null) player.setOp(true);
            server.print("[server] Made " + words[1] + " a server operator");
        } else if (verb.equals("tab") && words.length == 3) {
            CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
            // The text is taken from raw, so a trailing space that strip() removed from line still
            // reaches tabComplete.
            server.print("[tab] " + String.join(", ", server.tabComplete(sender, raw.stripLeading().split(" ", 3)[2])));
        } else if (verb.equals("papi") && words.length == 3) {
            server.print("[papi] " + PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
        } else if (verb.equals("wait") && words.length >= 2) {
            double seconds = Double.parseDouble(words[1]);
            if (live) {
                // When live, main stops handling lines until this time passes, but it goes on
                // ticking.
                resumeAt = System.currentTimeMillis() + (long) (seconds * 1000);
            } else {
                for (long n = Math.round(seconds * 20); n > 0; n--) tick();
            }
        } else if (line.contains(": ")) {
            int colon = line.indexOf(": ");
            Player player = server.getPlayerExact(line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (player == null) {
                server.print("[stand-in] " + line.substring(0, colon) + " is not online");
            } else if (text.startsWith("/")) {
                server.dispatchCommand(player, text.substring(1));
            } else {
                chat(player, text);
            }
        } else {
            server.print("[stand-in] unknown input: " + line);
        }
        return true;
    }

    /** Chat is fired on the async chat thread, as on a server; the line goes out if not cancelled. */
    private void chat(Player player, String text) {
        try {
            // Unlike a real server, the caller blocks on get() until the event and its listeners
            // finish. A listener's exception comes back wrapped in IllegalStateException.
            chatThread.submit(() -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    server.print("[chat] (cancelled) <" + player.getName() + "> " + event.getMessage());
                    return;
                }
                server.print("[chat] <" + player.getName() + "> " + event.getMessage());
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disables the plugins, last loaded first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
        chatThread.shutdown();
        server.print("[server] stopped");
    }

    public static void main(String[] args) throws Exception {
        File jar = new File("target/SKChatGames.jar");
        File folder = new File("run/plugins");
        boolean vault = true;
        boolean papi = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> jar = new File(args[++i]);
                case "--folder" -> folder = new File(args[++i]);
                case "--no-vault" -> vault = false;
                case "--no-placeholderapi" -> papi = false;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandIn standIn = new StandIn(System.out::println, folder, vault, papi, true);
        standIn.load(jar);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            while (System.currentTimeMillis() >= standIn.resumeAt && !lines.isEmpty()) {
                if (!standIn.handle(lines.take())) {
                    standIn.stop();
                    System.exit(0);
                }
            }
            standIn.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }
}
