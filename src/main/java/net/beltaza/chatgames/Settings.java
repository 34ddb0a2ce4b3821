/*
 * Reads every plugin option once from a configuration section in the constructor and stores it in
 * final fields, so later code only reads fixed values. Each numeric value passes through a clamp
 * (minimum, maximum or both), and a value outside its range is replaced and logged as a warning,
 * never thrown. The per-type Game records are built for every GameType, and playable() filters
 * them for RoundFactory.pick. The math, typing and fill values are bounded so that RoundFactory
 * can pass them to Random.nextInt without a zero or negative bound.
 */
package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventPriority;

/**
 * Lädt und prüft alle Einstellungen aus der {@code config.yml} einmalig.
 *
 * <p>Ungültige Werte werden mit einer Warnung an den Betreiber auf einen
 * erlaubten Wert gesetzt.
 */
final class Settings {

    /** Ein Spieltyp mit seinen Einstellungen. */
    record Game(GameType type, boolean enabled, int weight, int timeLimitSeconds,
                int hintAfterSeconds, String name, Reward reward) {
    }

    // meta
    final String prefix;

    // zeitplan
    final boolean scheduleEnabled;
    final int intervalSeconds, randomExtraSeconds, minPlayers, firstRoundAfterSeconds;
    final boolean cycle;
    final int avoidRepeats;

    // antworten
    final EventPriority priority;
    final boolean hideCorrect;
    final int maxAttempts;
    final boolean toConsole;

    // glückssträhne
    final int streakAnnounceFrom;
    final boolean timeoutBreaksStreak;

    // anzeige
    final int topPageSize;
    final boolean toggleEnabled;
    final String rewardMoneyFormat, rewardItemFormat, rewardSeparator;

    // spiele
    final Map<GameType, Game> games;

    // mathe-spiel
    final int mathMin, mathMax, mathMinTerms, mathMaxTerms, mathMaxFactor;
    final List<Character> mathOperators;
    final boolean mathNegative;
    final String symbolMultiply, symbolDivide;

    // tippduell
    final boolean typingCaseSensitive;
    final int typingRandomLength;

    // lückentext
    final String fillGap;
    final boolean fillShowLength;
    final int fillMinWord;

    Settings(ConfigurationSection c, Logger log) {
        prefix = string(c, "prefix", "");

        scheduleEnabled = c.getBoolean("schedule.enabled", true);
        intervalSeconds = atLeast(c, "schedule.interval-seconds", 180, 10, log);
        randomExtraSeconds = atLeast(c, "schedule.random-extra-seconds", 0, 0, log);
        minPlayers = atLeast(c, "schedule.min-players", 2, 1, log);
        firstRoundAfterSeconds = atLeast(c, "schedule.first-round-after-seconds", 60, 5, log);
        String order = string(c, "schedule.order", "random").trim().toLowerCase(Locale.ROOT);
        // Any value besides random or cycle only logs here; cycle below is true only for the exact
        // word cycle, so the fallback is random.
        if (!order.equals("random") && !order.equals("cycle")) {
            log.warning("schedule.order '" + order + "' is neither random nor cycle - using random.");
        }
        cycle = order.equals("cycle");
        avoidRepeats = atLeast(c, "schedule.avoid-repeats", 10, 0, log);

        priority = priority(c.getString("answers.priority", "HIGH"), log);
        hideCorrect = c.getBoolean("answers.hide-correct-answer", false);
        maxAttempts = atLeast(c, "answers.max-attempts", 0, 0, log);
        toConsole = c.getBoolean("answers.log-to-console", true);

        streakAnnounceFrom = atLeast(c, "streaks.announce-from", 3, 0, log);
        timeoutBreaksStreak = c.getBoolean("streaks.timeout-breaks-streak", false);

        // höchstens 50 Zeilen je Seite.
        topPageSize = Math.min(50, atLeast(c, "leaderboard.page-size", 10, 1, log));

        toggleEnabled = c.getBoolean("toggle.enabled", true);
        rewardMoneyFormat = string(c, "reward-display.money", "$%money%");
        rewardItemFormat = string(c, "reward-display.item", "%amount%x %item%");
        rewardSeparator = string(c, "reward-display.separator", ", ");

        Map<GameType, Game> map = new EnumMap<>(GameType.class);
        for (GameType type : GameType.values()) {
            String root = "games." + type.key;
            ConfigurationSection g = c.getConfigurationSection(root);
            // A missing block yields a disabled entry with weight 0, so every GameType still has a
            // map entry and game() finds one.
            if (g == null) {
                // Fehlt der Block, bleibt das Spiel aus.
                map.put(type, new Game(type, false, 0, 30, 0, type.key, Reward.NONE));
                continue;
            }
            // Weight 0 is allowed and keeps the game out of playable(), like a disabled one.
            int weight = atLeast(c, root + ".weight", 10, 0, log);
            int limit = atLeast(c, root + ".time-limit-seconds", 30, 5, log);
            int hint = atLeast(c, root + ".hint-after-seconds", 0, 0, log);
            // limit is at least 5, so a hint at or past the limit is dropped. Example: hint 40,
            // limit 30 gives hint 0, which hint() in RoundFactory reads as no hint.
            if (hint >= limit) {
                if (hint > 0) {
                    log.warning(root + ".hint-after-seconds (" + hint
                            + ") is not below time-limit-seconds (" + limit
                            + ") - no hint for this game.");
                }
                hint = 0;
            }
            map.put(type, new Game(type, g.getBoolean("enabled", true), weight, limit, hint,
                    string(g, "name", type.key),
                    Reward.read(g.getConfigurationSection("rewards"), root + ".rewards", log)));
        }
        games = Collections.unmodifiableMap(map);

        // Mathespiel - unsinnige Eingaben klemmt Settings.
        int lo = c.getInt("games.math.min-number", 2);
        int hi = c.getInt("games.math.max-number", 50);
        if (lo > hi) {
            log.warning("games.math.min-number is above max-number - swapping them.");
            int swap = lo; lo = hi; hi = swap;
        }
        // Example: min 10, max 10 gives mathMin 10, mathMax 11, so mathMax - mathMin + 1 is at
        // least 2. Negative input becomes 0 and the top is capped at 1,000,000 unless mathMin is
        // already higher.
        mathMin = Math.max(0, lo);
        mathMax = Math.max(mathMin + 1, Math.min(1_000_000, hi));

        // Both bounds are clamped to 2..4 and then ordered. Example: min-terms 5 and max-terms 1
        // become 4 and 2, giving the range 2..4.
        int termLo = Math.max(2, Math.min(4, c.getInt("games.math.min-terms", 2)));
        int termHi = Math.max(2, Math.min(4, c.getInt("games.math.max-terms", 3)));
        mathMinTerms = Math.min(termLo, termHi);
        mathMaxTerms = Math.max(termLo, termHi);
        // The lower bound 2 keeps RoundFactory's nextInt(mathMaxFactor - 1) above zero, so factors
        // run from 2 to mathMaxFactor.
        mathMaxFactor = Math.max(2, Math.min(1000, c.getInt("games.math.max-factor", 12)));

        List<Character> ops = new ArrayList<>();
        for (String raw : c.getStringList("games.math.operators")) {
            String s = raw == null ? "" : raw.trim();
            // Entries longer or shorter than one character become 0 and land in the warning
            // branch; x, × map to * and :, ÷ map to /, and duplicates are kept once.
            char op = s.length() == 1 ? s.charAt(0) : 0;
            if (op == 'x' || op == '×') op = '*';
            else if (op == ':' || op == '÷') op = '/';
            if (op == '+' || op == '-' || op == '*' || op == '/') {
                if (!ops.contains(op)) ops.add(op);
            } else {
                log.warning("games.math.operators: '" + raw + "' is not one of + - * / - skipped.");
            }
        }
        // With no valid operator left, plain addition and subtraction are the default.
        if (ops.isEmpty()) {
            ops.add('+');
            ops.add('-');
        }
        mathOperators = List.copyOf(ops);
        mathNegative = c.getBoolean("games.math.allow-negative", false);
        symbolMultiply = string(c, "games.math.symbols.multiply", "×");
        symbolDivide = string(c, "games.math.symbols.divide", "÷");

        // tippduell
        typingCaseSensitive = c.getBoolean("games.typing.case-sensitive", false);
        // 0 means entries from the phrase list; 1..32 gives a random code of that length.
        typingRandomLength = Math.min(32, atLeast(c, "games.typing.random-length", 0, 0, log));

        // lückentext
        fillGap = string(c, "games.fill.gap", "____");
        fillShowLength = c.getBoolean("games.fill.show-length", true);
        // Words shorter than this are not turned into gaps; the floor is 2.
        fillMinWord = Math.max(2, c.getInt("games.fill.min-word-length", 4));
    }

    Game game(GameType type) {
        return games.get(type);
    }

    /** Alle aktivierten Spiele mit einem Gewicht über 0. */
    List<Game> playable() {
        // A new list on each call, in the enum order of GameType, which is the order cycle mode
        // walks through.
        List<Game> out = new ArrayList<>();
        for (Game g : games.values()) if (g.enabled() && g.weight() > 0) out.add(g);
        return out;
    }

    static String string(ConfigurationSection c, String path, String def) {
        // The configured default covers an absent path; the null check also returns def when the
        // lookup still yields null.
        String v = c.getString(path, def);
        return v == null ? def : v;
    }

    private static int atLeast(ConfigurationSection c, String path, int def, int min, Logger log) {
        int v = c.getInt(path, def);
        // Only a lower bound is checked; an upper cap, where needed, is applied by the caller with
        // Math.min.
        if (v < min) {
            log.warning(path + " is " + v + " - the smallest allowed value is " + min + ", using that.");
            return min;
        }
        return v;
    }

    /** Liest die Chat-Priorität: unbekannt wird HIGH, MONITOR wird HIGHEST. */
    private static EventPriority priority(String raw, Logger log) {
        EventPriority p;
        try {
            // A null raw value throws NullPointerException on trim and ends up at HIGH as well.
            p = EventPriority.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            log.warning("answers.priority '" + raw + "' is unknown - using HIGH.");
            return EventPriority.HIGH;
        }
        // MONITOR is mapped to HIGHEST because answers must still be able to change the chat line.
        if (p == EventPriority.MONITOR) {
            log.warning("answers.priority MONITOR may not change a chat line - using HIGHEST.");
            return EventPriority.HIGHEST;
        }
        return p;
    }
}
