/*
 * Runs timed chat quiz rounds on a Bukkit server. A one-second timer calls tick, which picks a
 * game once nextAt is due, and startRound creates the round under the lock and schedules its
 * timeout and hint tasks. The chat listener sends each message through check and then claim, and
 * claim hands the win to finishWin, which records stats, broadcasts the result and pays the
 * reward. The running round lives in an AtomicReference, and whichever of claim, timeout or
 * stopRound first swaps it to null alone ends the round and moves nextAt forward. start must run
 * before everything else, and reload swaps settings, sounds and content in place.
 */
package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.logging.Level;

import net.beltaza.chatgames.lib.economy.EconomyHook;
import net.beltaza.chatgames.lib.item.Items;
import net.beltaza.chatgames.lib.platform.Players;
import net.beltaza.chatgames.lib.platform.Scheduler;
import net.beltaza.chatgames.lib.sound.Sounds;
import net.beltaza.chatgames.lib.storage.StorageFactory;
import net.beltaza.chatgames.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class ChatGamesPlugin extends ChatGamesBase implements Listener {

    /**
     * Permission nodes; of these, this class itself checks only PERM_PLAY, in check, before a
     * message can count as a guess.
     */
    static final String PERM_PLAY = "skchatgames.play";
    static final String PERM_TOGGLE = "skchatgames.toggle";
    static final String PERM_ADMIN = "skchatgames.admin";

    /**
     * These three are replaced whole by reload while the async chat thread reads them, so methods
     * copy settings into a local s to see one snapshot for the whole call.
     */
    private volatile Settings settings;
    private volatile GameContent content;
    private volatile Sounds sounds;
    /**
     * Both are set in start; chat is replaced by reload when the configured priority changes.
     */
    private StatsStore store;
    private ChatListener chat;

    /**
     * Picks weighted games and builds rounds; create is only called while holding lock.
     */
    private final RoundFactory factory = new RoundFactory(new Random());
    /**
     * Null while no round runs; a successful compareAndSet to null decides which ending (win,
     * timeout, stop) gets to act.
     */
    private final AtomicReference<Round> current = new AtomicReference<>();
    /** When the schedule (re)starts a round, in ms since the epoch. */
    private volatile long nextAt;

    /** Guards the round start and the round's tasks. */
    private final Object lock = new Object();

    /** The schedule timer and the running round's timeout and hint tasks. */
    private Scheduler.Task ticker, timeoutTask, hintTask;
    /** Which round the two round tasks above belong to. */
    private Round tasksOf;

    /**
     * Set by checkEconomy or payInRegion; reload never resets it, so the missing-economy warning
     * appears once per enable.
     */
    private final AtomicBoolean warnedNoEconomy = new AtomicBoolean();
    /** The "nothing to play" warning is shown once, not on every tick. */
    private final AtomicBoolean warnedNothingToPlay = new AtomicBoolean();

    /** Clock, replaceable. */
    volatile LongSupplier clock = System::currentTimeMillis;

    @Override
    protected void start() {
        settings = new Settings(config().yaml(), getLogger());
        sounds = new Sounds(config().yaml().getConfigurationSection("sounds"));
        content = GameContent.load(this, settings.fillMinWord);

        // The stats store is loaded before the chat listener is registered, because check and
        // broadcast query it for hidden players.
        store = new StatsStore(StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")), getLogger());
        store.load();

        chat = new ChatListener(this, settings.priority);
        chat.register();
        getServer().getPluginManager().registerEvents(this, this);

        // Without the command entry the plugin still runs rounds; only /chatgames is unavailable.
        PluginCommand cmd = getCommand("chatgames");
        if (cmd == null) {
            getLogger().warning("Command /chatgames is missing from plugin.yml.");
        } else {
            ChatGamesCommand executor = new ChatGamesCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
            var owner = getServer().getPluginCommand("chatgames");
            // Another plugin may hold the bare /chatgames label, in which case only the namespaced
            // form reaches this executor.
            if (owner != null && !owns(owner)) {
                getLogger().warning("/chatgames belongs to " + owner.getPlugin().getName()
                        + " on this server - it loaded first. Use /skchatgames:chatgames instead.");
            }
        }

        // PlaceholderAPI is optional; the expansion is only registered when that plugin is
        // present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ChatGamesPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skchatgames_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // For example, firstRoundAfterSeconds 30 makes the first round due 30 s after enable; the
        // timer then checks every 20 ticks, one second.
        nextAt = now() + settings.firstRoundAfterSeconds * 1000L;
        ticker = Scheduler.timer(this, this::tick, 20L, 20L);
        // The economy check runs one tick later instead of during enable.
        Scheduler.later(this, this::checkEconomy, 1L);

        Settings s = settings;
        getLogger().info("SKChatGames ready - " + s.playable().size() + " game types on, "
                + (s.scheduleEnabled
                    ? "a round every " + s.intervalSeconds + "s from " + s.minPlayers + " players"
                    : "no schedule (only /chatgames start)")
                + ", " + content.describe() + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Unregistering the chat listener first stops new claims from arriving while the rest
        // shuts down.
        if (chat != null) {
            chat.unregister();
        }
        synchronized (lock) {
            cancel(ticker);
            ticker = null;
            // Passing null cancels the round tasks no matter which round they belong to.
            cancelRoundTasks(null);
            current.set(null);
        }
        if (store != null) {
            store.shutdown();
        }
    }

    // --- state the other classes read ------------------------------------

    long now() {
        // Every time check in this class goes through here, so a different clock moves round
        // expiry, hint seconds and nextAt together.
        return clock.getAsLong();
    }

    Settings settings() {
        return settings;
    }

    GameContent content() {
        return content;
    }

    StatsStore store() {
        return store;
    }

    Round current() {
        return current.get();
    }

    long nextAt() {
        return nextAt;
    }

    /** Reloads the config and the game content. Returns a progress line. */
    String reload() {
        // Settings, sounds and content are replaced one by one; a round already running keeps the
        // solution and reward it was built with.
        reloadConfigFile();
        Settings fresh = new Settings(config().yaml(), getLogger());
        settings = fresh;
        sounds = new Sounds(config().yaml().getConfigurationSection("sounds"));
        content = GameContent.load(this, fresh.fillMinWord);
        if (chat.priority() != fresh.priority) {
            // the priority cannot be changed on a registered listener
            chat.unregister();
            chat = new ChatListener(this, fresh.priority);
            chat.register();
        }
        // Shorten the current wait, never lengthen it.
        if (current.get() == null) {
            // For example, with 200 s left and a new interval of 60 s the next round moves to 60 s
            // from now, while 10 s left stays 10 s. During a round scheduleNext sets the value
            // when it ends.
            nextAt = Math.min(nextAt, now() + fresh.intervalSeconds * 1000L);
        }
        // Allow the warning again - a game may have enough content only now
        warnedNothingToPlay.set(false);
        // Because warnedNoEconomy is not reset, this only warns if it has not warned since enable.
        checkEconomy();
        return content.describe();
    }

    private void checkEconomy() {
        Settings s = settings;
        boolean money = false;
        for (Settings.Game game : s.games.values()) {
            // Money counts only for enabled games; below, every question with its own paying
            // reward also counts.
            money |= game.enabled() && game.reward().money() > 0;
        }
        for (GameContent.Question question : content.questions) {
            money |= question.reward() != null && question.reward().money() > 0;
        }
        if (money && !economy().available()
                && warnedNoEconomy.compareAndSet(false, true)) {
            getLogger().warning("A chat game reward pays money, but no Vault economy is installed - "
                    + "only the reward items and commands are given.");
        }
    }

    // --- the schedule ----------------------------------------------------

    /** The timer. Checks every second whether a round is due. */
    void tick() {
        // The timer may still fire while the plugin is being disabled.
        if (!isEnabled()) {
            return;
        }
        Settings s = settings;
        long now = now();
        Round round = current.get();
        if (round != null) {
            // Normally the timeout task ends the round. This catches the case
            // that the task was lost - without it nothing would ever start again.
            if (now >= round.endsAt) {
                // timeout swaps the round out with compareAndSet, so if the real timeout task also
                // fires, only one of them acts.
                timeout(round);
            }
            return;
        }
        if (!s.scheduleEnabled || now < nextAt) {
            return;
        }
        // For example, minPlayers 3 with 2 online pushes the next try one full interval ahead.
        if (Bukkit.getOnlinePlayers().size() < s.minPlayers) {
            // Too few players - try again after another interval.
            nextAt = now + s.intervalSeconds * 1000L;
            return;
        }
        Settings.Game game = factory.pick(s);
        if (game == null) {
            // Weights all 0, or every game switched off.
            if (warnedNothingToPlay.compareAndSet(false, true)) {
                getLogger().warning("Every game in settings.yml is switched off or has weight 0 "
                        + "- no rounds are started.");
            }
            nextAt = now + s.intervalSeconds * 1000L;
            return;
        }
        // Only NO_CONTENT falls through here; BUSY means a round started elsewhere, for example by
        // /chatgames start, and the tick stops.
        if (startRound(game) == Outcome.NO_CONTENT) {
            // No content for this game - try the other playable games in random order.
            List<Settings.Game> others = new ArrayList<>(s.playable());
            others.remove(game);
            Collections.shuffle(others);
            for (Settings.Game other : others) {
                // The loop ends at the first game that either starts or finds a round already
                // running.
                if (startRound(other) != Outcome.NO_CONTENT) {
                    return;
                }
            }
            if (warnedNothingToPlay.compareAndSet(false, true)) {
                getLogger().warning("games.yml has no words, phrases, questions or sentences for "
                        + "any game that is switched on - no rounds are started. "
                        + "(" + content.describe() + ")");
            }
            // Every playable game lacked content, so wait a full interval before trying again.
            nextAt = now + s.intervalSeconds * 1000L;
        }
    }

    /**
     * STARTED means a round is running now, BUSY means another round was already running, and
     * NO_CONTENT means the factory could build no round for the game.
     */
    enum Outcome { STARTED, BUSY, NO_CONTENT }

    // --- rounds (also used by /chatgames start, hence package-private) ---

    /** Starts a round. Called by the schedule and by /chatgames start. */
    Outcome startRound(Settings.Game game) {
        Settings s = settings;
        Round round;
        synchronized (lock) {
            if (current.get() != null) {
                return Outcome.BUSY;
            }
            round = factory.create(game, s, content, now());
            if (round == null) {
                return Outcome.NO_CONTENT;
            }
            current.set(round);
            // Clears any tasks still recorded from an earlier round before the new ones are stored
            // against this round.
            cancelRoundTasks(null);
            tasksOf = round;
            // Delays are in ticks at 20 per second, for example a 60 s limit gives 1200 ticks.
            timeoutTask = Scheduler.later(this, () -> timeout(round),
                    game.timeLimitSeconds() * 20L);
            // A hint is only scheduled when a hint delay is configured and the round has a
            // non-empty hint.
            if (game.hintAfterSeconds() > 0 && !round.hint.isEmpty()) {
                hintTask = Scheduler.later(this, () -> hint(round),
                        game.hintAfterSeconds() * 20L);
            }
        }
        Map<String, String> values = values(round);
        // The start message shows the full time limit.
        values.put("seconds", String.valueOf(game.timeLimitSeconds()));
        // Each game type has its own start message key, formed from its type key.
        broadcast("start." + game.type().key, values, "start");
        if (s.toConsole) {
            getLogger().info("Round " + round.id + " (" + game.type().key
                    + ") started - answer: " + round.solution);
        }
        return Outcome.STARTED;
    }

    /** /chatgames stop - ends the running round without a winner. */
    boolean stopRound() {
        Round round = current.get();
        if (round == null || !current.compareAndSet(round, null)) {
            return false;
        }
        synchronized (lock) {
            cancelRoundTasks(round);
        }
        broadcast("stopped-broadcast", values(round), "timeout");
        scheduleNext();
        return true;
    }

    /**
     * Called by the round's timeout task and by tick's fallback; the compareAndSet lets only the
     * first caller go on.
     */
    private void timeout(Round round) {
        if (!current.compareAndSet(round, null)) {
            return; // won in the meantime
        }
        synchronized (lock) {
            cancelRoundTasks(round);
        }
        broadcast("timeout", values(round), "timeout");
        if (settings.timeoutBreaksStreak) {
            store.breakStreak();
        }
        if (settings.toConsole) {
            getLogger().info("Round " + round.id + " (" + round.type.key + ") timed out.");
        }
        scheduleNext();
    }

    private void hint(Round round) {
        // A hint task left over from an older round does nothing once another round is current.
        if (current.get() != round) {
            return;
        }
        Map<String, String> values = values(round);
        values.put("hint", round.hint);
        values.put("seconds", String.valueOf(round.secondsLeft(now())));
        broadcast("hint", values, "hint");
    }

    /** The next pause is the interval plus a random number of extra seconds, if configured. */
    private void scheduleNext() {
        Settings s = settings;
        long extra = s.randomExtraSeconds > 0
                ? ThreadLocalRandom.current().nextInt(s.randomExtraSeconds + 1)
                : 0;
        nextAt = now() + (s.intervalSeconds + extra) * 1000L;
    }

    /**
     * The caller must hold lock. With a round given, tasks are only cancelled if they belong to
     * it, so a late ending of an old round cannot cancel a newer round's timeout and hint.
     */
    private void cancelRoundTasks(Round round) {
        if (round != null && tasksOf != round) {
            return;
        }
        cancel(timeoutTask);
        cancel(hintTask);
        timeoutTask = null;
        hintTask = null;
        tasksOf = null;
    }

    private static void cancel(Scheduler.Task task) {
        if (task != null) {
            task.cancel();
        }
    }

    // --- from the chat listener ------------------------------------------

    /** Checks a chat message against the running round; returns the round if it wins. */
    Round check(Player player, String message) {
        Round round = current.get();
        if (round == null || !isEnabled() || round.expired(now())) {
            return null;
        }
        Settings s = settings;
        UUID id = player.getUniqueId();
        if (s.toggleEnabled && store.hidden(id)) {
            return null;
        }
        if (!player.hasPermission(PERM_PLAY)) {
            return null;
        }
        // Only messages that look like guesses count against maxAttempts; 0 turns the limit off.
        if (s.maxAttempts > 0 && round.looksLikeGuess(message)
                && !round.attempt(id, s.maxAttempts)) {
            // The notice goes out once, on the refused guess that brings the count to max + 1; for
            // example with max 3 the fourth guess gets it and later ones are dropped silently.
            if (round.attemptsOf(id) == s.maxAttempts + 1) {
                // Messages and sounds for the player are run on the player's entity scheduler, not
                // on the chat thread.
                Scheduler.atEntity(this, player, () -> {
                    message(player, "out-of-guesses", Map.of("max", String.valueOf(s.maxAttempts)));
                    sound(player, "deny");
                });
            }
            return null;
        }
        return round.matches(message) ? round : null;
    }

    /** The chat listener decided a message wins the round. */
    void claim(Round round, Player player) {
        // Called from the chat listener's MONITOR step; the compareAndSet makes the first winning
        // message the only winner.
        if (!current.compareAndSet(round, null)) {
            return; // round already closed (stopped, timed out, other winner)
        }
        // Freeze the time now
        String time = round.took();
        Scheduler.global(this, () -> finishWin(round, player, time));
    }

    private void finishWin(Round round, Player player, String time) {
        synchronized (lock) {
            cancelRoundTasks(round);
        }
        Settings s = settings;
        UUID id = player.getUniqueId();
        String name = player.getName();
        // Records the win and reports the new totals and streaks, including any streak this win
        // broke.
        StatsStore.Win win = store.win(id, name, round.type);

        Map<String, String> values = values(round);
        values.put("player", name);
        values.put("time", time);
        values.put("wins", String.valueOf(win.stats().total()));
        values.put("streak", String.valueOf(win.streak()));

        broadcast("win", values, "win");
        // For example, streakAnnounceFrom 3 announces streaks of 3 and more; 0 turns streak
        // messages off.
        if (s.streakAnnounceFrom > 0 && win.streak() >= s.streakAnnounceFrom) {
            broadcast("streak", values, null);
        }
        // A broken streak is announced only if it had reached the same threshold; the copied map
        // lets streak carry the broken count in this message alone.
        if (win.brokenHolder() != null && s.streakAnnounceFrom > 0
                && win.brokenStreak() >= s.streakAnnounceFrom) {
            StatsStore.Stats loser = store.get(win.brokenHolder());
            Map<String, String> extra = new HashMap<>(values);
            // A holder with no stored stats is shown as "?".
            extra.put("loser", loser == null ? "?" : loser.name());
            extra.put("streak", String.valueOf(win.brokenStreak()));
            broadcast("streak-broken", extra, null);
        }
        if (s.toConsole) {
            getLogger().info("Round " + round.id + " (" + round.type.key
                    + ") won by " + name + " in " + time + "s.");
        }

        pay(player, round, values);
        scheduleNext();
    }

    // --- the rewards -----------------------------------------------------

    private void pay(Player player, Round round, Map<String, String> values) {
        Reward reward = round.reward;
        // An empty reward sends no reward message and no sound.
        if (reward.isEmpty()) {
            return;
        }
        // A copy, so adding uuid does not change the map the broadcasts used.
        Map<String, String> placeholders = new HashMap<>(values);
        placeholders.put("uuid", player.getUniqueId().toString());

        if (!reward.commands().isEmpty()) {
            List<String> commands = new ArrayList<>();
            for (String command : reward.commands()) {
                // Placeholders are filled in now, while values still hold this round's data, and
                // the commands then run on the global scheduler.
                commands.add(Text.apply(command, placeholders));
            }
            Scheduler.global(this, () -> runCommands(commands));
        }
        // Items and money are handled on the player's entity scheduler
        Scheduler.atEntity(this, player, () -> payInRegion(player, reward, placeholders));
    }

    /** Pays money and items and tells the player. */
    void payInRegion(Player player, Reward reward, Map<String, String> values) {
        if (reward.money() > 0) {
            EconomyHook.Booking booking = economy().credit(player, reward.money());
            if (!booking.done()) {
                if (booking.outcome() == EconomyHook.Outcome.NO_ECONOMY) {
                    if (warnedNoEconomy.compareAndSet(false, true)) {
                        getLogger().warning("A chat game reward pays money, but no Vault economy "
                                + "is installed - nothing was paid.");
                    }
                } else {
                    Map<String, String> extra = new HashMap<>(values);
                    extra.put("reason", booking.reason() == null ? "" : booking.reason());
                    message(player, "reward-money-refused", extra);
                }
            }
        }
        // Items only go to a player who is still online
        if (player.isOnline()) {
            for (ItemStack item : reward.items()) {
                // Each item is cloned so the reward's stored stacks are never handed out or
                // changed themselves.
                Items.give(player, item.clone());
            }
        }
        // The received message and sound go out even when the payment was refused or the player
        // left.
        message(player, "reward-received", values);
        sound(player, "reward");
    }

    /**
     * Each command runs as the console; an unknown command or an exception is logged and the loop
     * goes on to the next one.
     */
    private void runCommands(List<String> commands) {
        for (String command : commands) {
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    getLogger().warning("Reward command not known to the server: /" + command);
                }
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "Reward command /" + command + " failed", e);
            }
        }
    }

    // --- placeholders for the messages -----------------------------------

    /** The values that most messages get plugged into. */
    Map<String, String> values(Round round) {
        // Returns a new mutable map each call, so callers can add or override keys such as
        // seconds, player or hint.
        Settings s = settings;
        Map<String, String> values = new HashMap<>();
        values.put("game", round.game.name());
        values.put("question", round.question);
        values.put("answer", round.solution);
        values.put("seconds", String.valueOf(round.secondsLeft(now())));
        values.put("reward", rewardText(round.reward, s));
        return values;
    }

    String rewardText(Reward reward, Settings s) {
        return reward.describe(s.rewardMoneyFormat, s.rewardItemFormat, s.rewardSeparator,
                text("reward-nothing", "nothing"));
    }

    /** One message to everyone, and optionally a sound. */
    void broadcast(String key, Map<String, String> values, String soundKey) {
        // A message that renders to no lines sends nothing and plays no sound.
        List<String> out = render(key, values);
        if (out.isEmpty()) {
            return;
        }
        if (settings.toConsole) {
            for (String line : out) {
                // Lines that are blank once Text.strip has run are not sent to the console.
                if (!Text.strip(line).isBlank()) {
                    Bukkit.getConsoleSender().sendMessage(line);
                }
            }
        }
        // Read once before the loop, so every player in this broadcast is judged by the same
        // setting.
        boolean toggle = settings.toggleEnabled;
        Players.each(this, player -> {
            // Hidden players get neither the lines nor the sound.
            if (toggle && store.hidden(player.getUniqueId())) {
                return; // /chatgames toggle
            }
            for (String line : out) {
                player.sendMessage(line);
            }
            if (soundKey != null) {
                sound(player, soundKey);
            }
        });
    }

    void sound(Player player, String key) {
        // The volatile field is read once, so a reload during the call cannot swap it halfway.
        Sounds current = sounds;
        if (current != null) {
            current.play(player, key);
        }
    }

    // --- players ---------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Keeps stored names current; runs at MONITOR so it comes after other handlers.
        store.rememberName(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    /** The PlaceholderAPI placeholders - called from the expansion. */
    String placeholder(OfflinePlayer player, String params) {
        // Params are matched without regard to case; a null result marks an unknown placeholder.
        String p = params.toLowerCase(Locale.ROOT);
        long now = now();
        Round round = current.get();
        return switch (p) {
            case "active" -> String.valueOf(round != null);
            case "game" -> round == null ? "" : round.game.name();
            case "type" -> round == null ? "" : round.type.key;
            case "question" -> round == null ? "" : round.question;
            case "seconds_left" -> String.valueOf(round == null ? 0 : round.secondsLeft(now));
            // Rounded up to whole seconds, for example 1500 ms left gives (1500 + 999) / 1000 = 2;
            // a past due time gives 0, and so does a running round.
            case "next" -> String.valueOf(round != null ? 0L : Math.max(0L, (nextAt - now + 999L) / 1000L));
            case "streak_holder" -> {
                UUID holder = store.streakHolder();
                StatsStore.Stats stats = holder == null ? null : store.get(holder);
                yield stats == null ? "" : stats.name();
            }
            case "streak_count" -> String.valueOf(store.streakCount());
            default -> {
                // For example, top_2_name splits into top, 2 and name and reads the second place;
                // a rank outside the list gives "" or "0", and any other shape gives null.
                if (p.startsWith("top_")) {
                    String[] part = p.split("_");
                    if (part.length == 3) {
                        int rank;
                        try {
                            rank = Integer.parseInt(part[1]);
                        } catch (NumberFormatException e) {
                            yield null;
                        }
                        List<StatsStore.Place> top = store.top();
                        boolean have = rank >= 1 && rank <= top.size();
                        if (part[2].equals("name")) {
                            yield have ? top.get(rank - 1).name() : "";
                        }
                        if (part[2].equals("wins")) {
                            yield have ? String.valueOf(top.get(rank - 1).wins()) : "0";
                        }
                    }
                    yield null;
                }
                // The remaining placeholders are per player and yield "" without one.
                if (player == null) {
                    yield "";
                }
                UUID id = player.getUniqueId();
                StatsStore.Stats stats = store.get(id);
                yield switch (p) {
                    case "wins" -> String.valueOf(stats == null ? 0 : stats.total());
                    case "streak" -> String.valueOf(store.streakOf(id));
                    case "best_streak" -> String.valueOf(stats == null ? 0 : stats.best());
                    case "rank" -> String.valueOf(store.rank(id));
                    case "hidden" -> String.valueOf(stats != null && stats.hidden());
                    default -> {
                        if (p.startsWith("wins_")) {
                            // The part after wins_ is parsed as a game type; an unknown type gives
                            // null, and a player without stats gives 0.
                            GameType type = GameType.parse(p.substring(5));
                            yield type == null ? null : String.valueOf(stats == null ? 0 : stats.wins(type));
                        }
                        yield null;
                    }
                };
            }
        };
    }
}
