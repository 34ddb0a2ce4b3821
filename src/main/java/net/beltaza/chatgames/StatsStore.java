package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.beltaza.chatgames.lib.storage.Storage;

/**
 * All player state, held in memory and mirrored to storage in the background.
 *
 * <p>Reads never touch the disk: the ranking, the rank of one player and the
 * current streak are all answered from memory. Every change is handed to a
 * single background thread that writes it to storage.</p>
 */
final class StatsStore {

    /**
     * Player rows live under this namespace, one row per UUID string. The streak lives as a single
     * row under the namespace below.
     */
    private static final String NS_PLAYERS = "chatgames-players";
    private static final String NS_STATE = "chatgames-state";
    private static final String KEY_STREAK = "streak";

    private final Storage storage;
    private final Logger log;

    /** One player's record. */
    record Stats(
            String name,
            int total,
            Map<GameType, Integer> wins,
            int best,
            boolean hidden) {

        static Stats empty(String name) {
            return new Stats(name, 0, Map.of(), 0, false);
        }

        int wins(GameType type) {
            return wins.getOrDefault(type, 0);
        }
    }

    /** One row of the ranking. */
    record Place(UUID id, String name, int wins) {
    }

    /**
     * Keys are player ids. Each Stats value is replaced as a whole and never changed in place, so
     * readers always see a complete record.
     */
    private final Map<UUID, Stats> stats = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased with Locale.ROOT, so lookups ignore case. Only the latest owner of a
     * name is kept.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    /**
     * This is an immutable snapshot that rebuildTop swaps in as a whole. Readers copy the
     * reference once and iterate that copy.
     */
    private volatile List<Place> top = List.of();
    private volatile UUID streakHolder;
    private volatile int streakCount;

    /**
     * A single thread runs writes in the order they were submitted, so a later row for the same
     * key lands after an earlier one. The thread is a daemon, which is why shutdown() waits for
     * it.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "SKChatGames-Save");
                thread.setDaemon(true);
                return thread;
            });

    StatsStore(Storage storage, Logger log) {
        this.storage = storage;
        this.log = log;
    }

    /** Loads everything the database holds. */
    void load() {
        // Counts rows whose key is not a UUID. They are skipped, not removed from storage.
        int broken = 0;
        for (var row : storage.readAll(NS_PLAYERS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                broken++;
                continue;
            }
            Map<String, String> data = row.getValue();

            // The total is never stored; it is the sum of the per-game counts. For example,
            // wins-a=3 and wins-b=2 give total 5. Counts of zero or below are dropped.
            EnumMap<GameType, Integer> wins = new EnumMap<>(GameType.class);
            int total = 0;
            for (GameType type : GameType.values()) {
                int count = number(data.get("wins-" + type.key));
                if (count > 0) {
                    wins.put(type, count);
                    total += count;
                }
            }
            // A row without a name loads with "" and gets no byName entry.
            String name = data.getOrDefault("name", "");
            Stats stats = new Stats(name, total, Map.copyOf(wins), number(data.get("best")),
                    Boolean.parseBoolean(data.get("hidden")));
            this.stats.put(id, stats);
            if (!name.isEmpty()) {
                byName.put(name.toLowerCase(Locale.ROOT), id);
            }
        }

        // An unparsable holder clears the whole streak. A stored count is ignored when there is no
        // holder.
        Map<String, String> state = storage.read(NS_STATE, KEY_STREAK);
        try {
            String holder = state.get("holder");
            streakHolder = holder == null || holder.isEmpty() ? null : UUID.fromString(holder);
            streakCount = streakHolder == null ? 0 : number(state.get("count"));
        } catch (IllegalArgumentException e) {
            streakHolder = null;
            streakCount = 0;
        }

        // Must run after all rows are in memory; top() reads only this snapshot.
        rebuildTop();
        log.info("Loaded chat game stats of " + this.stats.size() + " players"
                + (broken > 0 ? " (" + broken + " unreadable rows skipped)" : "") + ".");
    }

    /**
     * Missing, non-numeric, overflowing or negative text gives 0. For example, " 7 " gives 7 and
     * "-3" gives 0.
     */
    private static int number(String value) {
        try {
            return value == null ? 0 : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- Reading (memory only) ---------------------------------------------------------

    Stats get(UUID id) {
        return stats.get(id);
    }

    boolean hidden(UUID id) {
        Stats stats = this.stats.get(id);
        return stats != null && stats.hidden();
    }

    UUID byName(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The ranking, best first. */
    List<Place> top() {
        return top;
    }

    /** A player's place in the ranking; {@code 0} when there is none. */
    int rank(UUID id) {
        // Ranks are 1-based. Players with no wins are not in the list and get 0. The hidden flag
        // is not consulted here or in rebuildTop.
        List<Place> list = top;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The streak {@code player} currently has; {@code 0} while someone else holds it. */
    int streakOf(UUID player) {
        UUID holder = streakHolder;
        return holder != null && holder.equals(player) ? streakCount : 0;
    }

    /** The player currently holding the streak, or {@code null}. */
    UUID streakHolder() {
        return streakHolder;
    }

    int streakCount() {
        return streakCount;
    }

    // ---- Writing ------------------------------------------------------------------------

    /**
     * Records a win, ends anyone else's streak, counts this one higher or
     * starts it at one, and remembers the name.
     *
     * @return what this win did to the streak
     */
    Win win(UUID player, String name, GameType game) {
        // The streak is settled before the record is computed, so best can include this win. If A
        // holds 2 and wins, the streak is 3. If B wins instead, B starts at 1.
        UUID previous = streakHolder;
        int previousCount = streakCount;
        int streak = player.equals(previous) ? previousCount + 1 : 1;
        streakHolder = player;
        streakCount = streak;

        // A new name is noted before the record takes it, so the old name leaves the index.
        rememberName(player, name);
        // The wins map is copied, changed and frozen again, so the Stats handed to other threads
        // never changes.
        Stats stats = this.stats.compute(player, (id, old) -> {
            Stats base = old == null ? Stats.empty(name) : old;
            EnumMap<GameType, Integer> wins = new EnumMap<>(GameType.class);
            wins.putAll(base.wins());
            wins.merge(game, 1, Integer::sum);
            return new Stats(name, base.total() + 1, Map.copyOf(wins),
                    Math.max(base.best(), streak), base.hidden());
        });
        rememberName(player, name);
        // The ranking is rebuilt before the rows are queued, so memory is current even while the
        // disk lags.
        rebuildTop();
        writePlayer(player, stats);
        writeStreak();

        // Only a streak of two or more held by someone else counts as broken. A lone win being
        // ended is not reported.
        boolean ended = previous != null && !previous.equals(player) && previousCount >= 2;
        return new Win(stats, streak, ended ? previous : null, ended ? previousCount : 0);
    }

    /**
     * What a win did to the streak.
     *
     * @param brokenHolder the player whose streak of at least two just ended;
     * {@code null} when nothing was broken
     */
    record Win(Stats stats, int streak, UUID brokenHolder, int brokenStreak) {
    }

    /** Ends the streak without crowning anyone. */
    void breakStreak() {
        // With no holder there is nothing to write.
        if (streakHolder == null) {
            return;
        }
        streakHolder = null;
        streakCount = 0;
        writeStreak();
    }

    /** Changes whether a player is marked as hidden. */
    void setHidden(UUID id, String name, boolean hidden) {
        // A new name is noted before the record takes it, so the old name leaves the index.
        rememberName(id, name);
        // An unknown player gets an empty record here, so the flag is stored even before their
        // first win.
        Stats stats = this.stats.compute(id, (key, old) -> {
            Stats base = old == null ? Stats.empty(name) : old;
            return new Stats(name, base.total(), base.wins(), base.best(), hidden);
        });
        rememberName(id, name);
        writePlayer(id, stats);
    }

    /** Notes a name change and points at the latest name. */
    void rememberName(UUID id, String name) {
        // Unknown players get no byName entry, because names are only indexed for players with a
        // record.
        Stats stats = this.stats.get(id);
        if (stats == null) {
            return;
        }
        if (!name.equals(stats.name())) {
            String old = stats.name();
            Stats renamed = this.stats.computeIfPresent(id, (key, base) -> new Stats(
                    name, base.total(), base.wins(), base.best(), base.hidden()));
            if (old != null && !old.isEmpty()) {
                // The two-argument remove drops the old name only if it still points at this
                // player, so a name since taken by someone else stays theirs.
                byName.remove(old.toLowerCase(Locale.ROOT), id);
            }
            if (renamed != null) {
                writePlayer(id, renamed);
                rebuildTop();
            }
        }
        // This overwrites whoever held this lower-cased name before.
        byName.put(name.toLowerCase(Locale.ROOT), id);
    }

    /** Clears one player's wins and best streak; name and hidden flag stay. */
    boolean reset(UUID id) {
        Stats stats = this.stats.get(id);
        if (stats == null) {
            return false;
        }
        // The record is kept rather than removed, so the player stays findable by name and keeps
        // the hidden flag.
        Stats cleared = new Stats(stats.name(), 0, Map.of(), 0, stats.hidden());
        this.stats.put(id, cleared);
        if (id.equals(streakHolder)) {
            streakHolder = null;
            streakCount = 0;
            writeStreak();
        }
        rebuildTop();
        writePlayer(id, cleared);
        return true;
    }

    /**
     * Clears the record of every player.
     *
     * @return how many players had a record
     */
    int resetAll() {
        int count = 0;
        // Iterates over a copy of the ids, so the set of players is fixed for the loop. The count
        // includes records that already had no wins.
        for (UUID id : new ArrayList<>(stats.keySet())) {
            if (reset(id)) {
                count++;
            }
        }
        // Cleared even when the holder had no record, so the loop above would not have reached
        // them.
        streakHolder = null;
        streakCount = 0;
        writeStreak();
        return count;
    }

    /**
     * Scans every record on each call. Ties on wins are sorted by lower-cased name, so C 7, A 5, b
     * 5 ranks as C, A, b.
     */
    private void rebuildTop() {
        List<Place> ranking = new ArrayList<>();
        for (var entry : stats.entrySet()) {
            if (entry.getValue().total() > 0) {
                ranking.add(new Place(entry.getKey(), entry.getValue().name(), entry.getValue().total()));
            }
        }
        ranking.sort(Comparator.comparingInt(Place::wins).reversed()
                .thenComparing(place -> place.name().toLowerCase(Locale.ROOT)));
        top = List.copyOf(ranking);
    }

    // ---- Background writes ---------------------------------------------------------------

    private void writePlayer(UUID id, Stats stats) {
        // The row is built on the calling thread from the immutable record, so the write stores
        // the values as of this change. Zero counts, best 0 and hidden=false are left out; load
        // reads them back as 0 and false.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("name", stats.name() == null ? "" : stats.name());
        for (var win : stats.wins().entrySet()) {
            row.put("wins-" + win.getKey().key, String.valueOf(win.getValue()));
        }
        if (stats.best() > 0) {
            row.put("best", String.valueOf(stats.best()));
        }
        if (stats.hidden()) {
            row.put("hidden", "true");
        }
        String key = id.toString();
        submit(() -> storage.write(NS_PLAYERS, key, row));
    }

    private void writeStreak() {
        // Both volatile fields are read once, so the row uses a single pair of values. With no
        // holder, the count is written as 0.
        UUID holder = streakHolder;
        int count = streakCount;
        Map<String, String> row = new LinkedHashMap<>();
        row.put("holder", holder == null ? "" : holder.toString());
        row.put("count", String.valueOf(holder == null ? 0 : count));
        submit(() -> storage.write(NS_STATE, KEY_STREAK, row));
    }

    /**
     * Each write is followed by a flush. Failures are logged and not rethrown, so later writes
     * still run.
     */
    private void submit(Runnable write) {
        try {
            writer.execute(() -> {
                try {
                    write.run();
                    storage.flush();
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, "Could not save chat game stats", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // Shutting down: write now instead.
            try {
                write.run();
                storage.flush();
            } catch (RuntimeException saved) {
                log.log(Level.SEVERE, "Could not save chat game stats", saved);
            }
        }
    }

    /**
     * Gives pending writes a moment to finish and closes the storage.
     */
    void shutdown() {
        // Already queued writes still run. After 10 s the storage is flushed and closed
        // regardless; an interrupt is passed on to the caller.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warning("Saving chat game stats did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        storage.flush();
        storage.close();
    }
}
