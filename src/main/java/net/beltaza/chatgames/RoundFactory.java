package net.beltaza.chatgames;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Erzeugt neue {@link Round}n - wählt das nächste Spiel und die nächste
 * Aufgabe. Die Fabrik merkt sich die letzten Aufgaben je Spieltyp und meidet
 * Wiederholungen.
 *
 * <p>Fachlogik ohne Bukkit - liefert eine plain-data Round.
 */
final class RoundFactory {

    /**
     * 55 characters: the alphabet without I, O, i, l and o, plus the digits 2 to 9. Each code
     * character is drawn uniformly from them.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

    private final Random rnd;
    /** Zuletzt gewählte Aufgaben-Indizes pro Spieltyp, damit sie nicht bald wiederkommen. */
    private final Map<GameType, Deque<Integer>> recent = new EnumMap<>(GameType.class);
    /**
     * Round ids start at 1 and grow by one per created round. Only the helpers called from the
     * synchronized create advance the id.
     */
    private long nextId = 1;
    /** Laufzeiger für cycle - umlaufend über die spielbaren Spiele. */
    private int cycleAt = 0;

    RoundFactory(Random rnd) {
        this.rnd = rnd;
    }

    // ---------------------------------------------------------------
    // Spiel-Auswahl
    // ---------------------------------------------------------------

    /** Wählt das nächste Spiel - nach Gewicht oder (cycle) reihum. Null: keines spielbar. */
    synchronized Settings.Game pick(Settings s) {
        List<Settings.Game> playable = s.playable();
        if (playable.isEmpty()) return null;
        if (s.cycle) {
            // floorMod keeps the index inside the current list even if the number of playable
            // games changed since the last call. It also holds after cycleAt wraps past
            // Integer.MAX_VALUE to a negative value.
            Settings.Game g = playable.get(Math.floorMod(cycleAt, playable.size()));
            cycleAt++;
            return g;
        }
        int total = 0;
        for (Settings.Game g : playable) total += g.weight();
        // total is above 0 because playable() keeps only games with weight above 0, and the list
        // is not empty here. Example: weights 10 and 30 give a total of 40. Rolls 0-9 pick the
        // first game and rolls 10-39 pick the second.
        int roll = rnd.nextInt(total);
        for (Settings.Game g : playable) {
            roll -= g.weight();
            if (roll < 0) return g;
        }
        // The loop already returns for every roll below total. This line only gives the method a
        // value on every path.
        return playable.get(playable.size() - 1);
    }

    // ---------------------------------------------------------------
    // Runden-Erzeugung - je Spieltyp passend
    // ---------------------------------------------------------------

    /**
     * Erzeugt die nächste Aufgabe des Spiels. Null, wenn der Pool für diesen
     * Typ leer ist.
     */
    synchronized Round create(Settings.Game g, Settings s, GameContent c, long now) {
        // The switch has no default, so a new GameType constant needs a case here. Only
        // unscramble, trivia and fill can yield null. Math and typing always return a round.
        return switch (g.type()) {
            case UNSCRAMBLE -> unscramble(g, s, c, now);
            case MATH -> math(g, s, now);
            case TYPING -> typing(g, s, c, now);
            case TRIVIA -> trivia(g, s, c, now);
            case FILL -> fill(g, s, c, now);
        };
    }

    private Round unscramble(Settings.Game g, Settings s, GameContent c, long now) {
        int idx = choose(GameType.UNSCRAMBLE, c.words.size(), s.avoidRepeats);
        if (idx < 0) return null;
        String word = Answers.plain(c.words.get(idx));
        return Round.words(nextId++, g, scramble(word), List.of(word), hint(word, g), g.reward(), now);
    }

    /**
     * Mischt einen Begriff. Sätze bleiben zusammen (jedes Wort einzeln, die
     * Wortfolge bleibt). Wörter aus einem Zeichen - und Wörter, deren
     * Buchstaben keine Anagramm-Vertauschung ergeben (aaa) - bleiben wie sie
     * sind, statt endlos zu würfeln.
     */
    String scramble(String word) {
        String plain = word.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        // With limit -1, the empty parts from repeated spaces between words and at the end are
        // kept, so those spaces come back unchanged.
        for (String part : plain.split(" ", -1)) {
            if (out.length() > 0) out.append(' ');
            out.append(shuffle(part));
        }
        return out.toString();
    }

    private String shuffle(String word) {
        if (word.length() < 2) return word;
        List<Character> chars = new ArrayList<>();
        for (char c : word.toCharArray()) chars.add(c);
        // Each shuffle of a two-letter word gives the word back with chance 1/2, so all 20
        // attempts fail only about once in a million. Letters that are all equal always end as the
        // word itself.
        String result = word;
        // begrenzt: lieber das Wort selbst als eine Endlosschleife.
        for (int attempt = 0; attempt < 20 && result.equals(word); attempt++) {
            Collections.shuffle(chars, rnd);
            StringBuilder built = new StringBuilder(word.length());
            chars.forEach(built::append);
            result = built.toString();
        }
        return result;
    }

    private Round math(Settings.Game g, Settings s, long now) {
        for (int attempt = 0; attempt < 50; attempt++) {
            // Settings keeps 2 <= mathMinTerms <= mathMaxTerms <= 4, so the bound is at least 1.
            int terms = s.mathMinTerms + rnd.nextInt(s.mathMaxTerms - s.mathMinTerms + 1);
            // Nur die Strich-Operatoren aus der Einstellung.
            List<Character> ops = new ArrayList<>();
            for (char o : s.mathOperators) if (o == '+' || o == '-') ops.add(o);
            // With two terms there is only one operator, and it comes from mathOperators. A second
            // operator after * or / would draw from the empty ops list, and nextInt(0) throws.
            if (ops.isEmpty()) terms = 2;   // nur * und / gewählt: lieber eine klare Aufgabe
            char[] op = new char[terms - 1];
            for (int i = 0; i < op.length; i++) {
                // Nach * oder / folgt nur + oder -.
                boolean afterProduct = i > 0 && (op[i - 1] == '*' || op[i - 1] == '/');
                // Because * or / is never followed by * or /, every product or quotient has
                // exactly two operands.
                List<Character> pool = afterProduct ? ops : s.mathOperators;
                op[i] = pool.get(rnd.nextInt(pool.size()));
            }
            // Zahlen: Faktoren kommen in * und /, die anderen in + und -.
            long[] n = new long[terms];
            for (int i = 0; i < terms; i++) {
                boolean factor = (i > 0 && (op[i - 1] == '*' || op[i - 1] == '/'))
                        || (i < op.length && (op[i] == '*' || op[i] == '/'));
                // Factors range from 2 to mathMaxFactor, e.g. 2-12 for a limit of 12. The other
                // numbers span mathMin to mathMax inclusive.
                n[i] = factor ? 2 + rnd.nextInt(s.mathMaxFactor - 1)
                        : s.mathMin + rnd.nextInt(s.mathMax - s.mathMin + 1);
            }
            // Dividend als Vielfaches des Divisors - mit ganzzahligem Ergebnis.
            for (int i = 0; i < op.length; i++) {
                // The divisor is at least 2, so there is no division by zero, and the quotient is
                // 1 to mathMaxFactor. Example: divisor 7 and multiplier 4 give 28 / 7. Overwriting
                // n[i] touches no other product, because a / never follows * or /.
                if (op[i] == '/') n[i] = n[i + 1] * (1 + rnd.nextInt(s.mathMaxFactor));
            }
            long result = evaluate(n, op);
            if (result < 0 && !s.mathNegative) continue;   // nochmal würfeln statt mit negativem Ergebnis
            StringBuilder expr = new StringBuilder().append(n[0]);
            for (int i = 0; i < op.length; i++) {
                String sym = switch (op[i]) {
                    case '*' -> s.symbolMultiply;
                    case '/' -> s.symbolDivide;
                    default -> String.valueOf(op[i]);
                };
                expr.append(' ').append(sym).append(' ').append(n[i + 1]);
            }
            return Round.number(nextId++, g, expr.toString(), result, g.reward(), now);
        }
        // Kein passender Versuch: eine einfache Addition.
        long a = s.mathMin + rnd.nextInt(s.mathMax - s.mathMin + 1);
        long b = s.mathMin + rnd.nextInt(s.mathMax - s.mathMin + 1);
        // mathMin is at least 0, so this fallback is never negative and also fits when
        // mathNegative is off.
        return Round.number(nextId++, g, a + " + " + b, a + b, g.reward(), now);
    }

    /** Wertet eine flache Kette aus (* und / vor + und -). */
    static long evaluate(long[] n, char[] op) {
        // Erst die Faktoren, dann die Summe - flache Kette, klassische Rangfolge.
        List<Long> sumTerms = new ArrayList<>();
        List<Character> sumSigns = new ArrayList<>();
        // n must have one more entry than op. Example: 3 + 4 * 5 - 6 / 2 collects the terms 3, 20
        // and 3 with signs + and -, giving 20. Division truncates toward zero.
        long term = n[0];
        for (int i = 0; i < op.length; i++) {
            if (op[i] == '*') {
                term *= n[i + 1];
            } else if (op[i] == '/') {
                term /= n[i + 1];
            } else {
                // Every operator other than * and / closes a term. In the sum below, anything but
                // + subtracts.
                sumTerms.add(term);
                sumSigns.add(op[i]);
                term = n[i + 1];
            }
        }
        sumTerms.add(term);
        long result = sumTerms.get(0);
        for (int i = 0; i < sumSigns.size(); i++) {
            result = sumSigns.get(i) == '+'
                    ? result + sumTerms.get(i + 1)
                    : result - sumTerms.get(i + 1);
        }
        return result;
    }

    private Round typing(Settings.Game g, Settings s, GameContent c, long now) {
        String phrase;
        // A positive random length always wins over the phrase list. An empty list falls back to
        // an 8-character code.
        if (s.typingRandomLength > 0 || c.phrases.isEmpty()) {
            // Zufallscode ohne leicht verwechselbare Zeichen (I, l, O, 0, 1 ...).
            int len = s.typingRandomLength > 0 ? s.typingRandomLength : 8;
            StringBuilder code = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                code.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
            }
            phrase = code.toString();
        } else {
            // phrases is not empty on this branch, so choose cannot return -1 here.
            int idx = choose(GameType.TYPING, c.phrases.size(), s.avoidRepeats);
            phrase = Answers.plain(c.phrases.get(idx));
        }
        return Round.exact(nextId++, g, phrase, s.typingCaseSensitive, g.reward(), now);
    }

    private Round trivia(Settings.Game g, Settings s, GameContent c, long now) {
        int idx = choose(GameType.TRIVIA, c.questions.size(), s.avoidRepeats);
        if (idx < 0) return null;
        GameContent.Question q = c.questions.get(idx);
        // A reward set on the question replaces the game's reward.
        Reward reward = q.reward() != null ? q.reward() : g.reward();
        // The hint uses the first answer, so each question needs at least one answer.
        return Round.words(nextId++, g, q.text(), q.answers(),
                hint(q.answers().get(0), g), reward, now);
    }

    private Round fill(Settings.Game g, Settings s, GameContent c, long now) {
        // Sätze, aus denen keine Lücke entsteht, auslassen und einen anderen versuchen.
        for (int tries = 0; tries < Math.max(1, c.sentences.size()); tries++) {
            // Picks are random, so one sentence may be tried twice while another is never tried,
            // and null can come back. An empty list runs one try and ends at -1.
            int idx = choose(GameType.FILL, c.sentences.size(), s.avoidRepeats);
            if (idx < 0) return null;
            Gap.Result r = Gap.make(c.sentences.get(idx), s.fillGap, s.fillShowLength, s.fillMinWord, rnd);
            if (r != null) {
                return Round.words(nextId++, g, r.display(), r.answers(),
                        hint(r.answers().get(0), g), g.reward(), now);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Intern
    // ---------------------------------------------------------------

    /**
     * Wählt einen Index, der in den letzten {@code avoidRepeats} Runden dieses
     * Spieltyps nicht dran war. Die Meidezahl wird auf höchstens
     * {@code size - 1} gekürzt - ein kleiner Pool muss sich wiederholen.
     */
    private int choose(GameType type, int size, int avoidRepeats) {
        if (size <= 0) return -1;
        Deque<Integer> history = recent.computeIfAbsent(type, t -> new ArrayDeque<>());
        // Example: 3 entries with avoidRepeats 10 give avoid 2. Each pick is then the one index
        // not used in the last two rounds.
        int avoid = Math.min(avoidRepeats, size - 1);
        while (history.size() > avoid) history.removeFirst();
        List<Integer> candidates = new ArrayList<>();
        // history holds at most avoid <= size - 1 entries, so at least one index stays a
        // candidate.
        for (int i = 0; i < size; i++) if (!history.contains(i)) candidates.add(i);
        int pick = candidates.isEmpty() ? rnd.nextInt(size) : candidates.get(rnd.nextInt(candidates.size()));
        // With avoid 0 nothing is recorded, so avoidRepeats 0 or a single-entry pool keeps the
        // history empty.
        if (avoid > 0) {
            history.addLast(pick);
            while (history.size() > avoid) history.removeFirst();
        }
        return pick;
    }

    /** Unterstrich-Hinweis: erster Buchstabe je Wort groß, der Rest als Unterstriche. Leer ohne Hinweiszeit. */
    private static String hint(String answer, Settings.Game g) {
        // Settings sets hintAfterSeconds to 0 when it would not come before the time limit.
        if (g.hintAfterSeconds() <= 0) return "";
        String plain = Answers.plain(answer);
        StringBuilder hint = new StringBuilder();
        boolean wordStart = true;
        for (int i = 0; i < plain.length(); i++) {
            char ch = plain.charAt(i);
            // Characters are separated by spaces. Example: "ab cd" becomes "A _   C _", with three
            // spaces between the words.
            if (hint.length() > 0) hint.append(' ');
            if (ch == ' ') {
                hint.append(' ');
                wordStart = true;
            } else {
                hint.append(wordStart ? Character.toUpperCase(ch) : '_');
                wordStart = false;
            }
        }
        return hint.toString();
    }
}
