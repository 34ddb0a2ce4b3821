/*
 * Unit checks of the rules that rounds rest on. They cover answer cleaning and matching, colour
 * codes and placeholders, gap making for fill sentences, arithmetic evaluation, avoiding repeated
 * words, and clamping of settings. Most tests call static helpers directly. One drives a host, and
 * one builds Settings from a MemoryConfiguration with a logger that collects warnings.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.chatgames.lib.text.Text;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.event.EventPriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the rounds rest on. */
class RulesTest {
    @Test
    void answersIgnoreColoursAndAcceptUmlautFormsAndNumberSeparators() {
        // Colour codes in &, § and &# hex form are removed, the ends are trimmed, and runs of
        // spaces collapse to one.
        assertEquals("Köln ist schön", Answers.plain(" &aKöln  §x§1§2§3§4§5§6ist &#abcdefschön "));
        // ö yields both the oe and o spellings, and the format code and trailing punctuation drop
        // out.
        assertEquals(Set.of("koeln", "koln"), Answers.forms("&lKöln!"));
        // ß matches ss, whatever the case.
        assertTrue(Answers.matches(Answers.forms(List.of("Straße")), "STRASSE"));
        // A form must match whole, so an extra letter fails.
        assertFalse(Answers.matches(Answers.forms(List.of("Köln")), "kolnn"));
        // Colour codes are ignored. With true the case must match, and with false it need not.
        assertTrue(Answers.typedExactly("&aAbc", "Abc", true));
        assertFalse(Answers.typedExactly("abc", "Abc", true));
        assertTrue(Answers.typedExactly("abc", "Abc", false));
        // 4500 is accepted with a dot, comma, underscore or space as separator, after a leading =
        // or +, and with trailing punctuation.
        for (String typed : new String[] {"4500", "4.500", "4,500", "= 4_500", "+4 500!"}) {
            assertTrue(Answers.numberMatches(4500, typed), typed);
        }
        // 4.5 and 45,00 do not read as 4500, a trailing letter spoils the number, and a much
        // longer number must not match.
        for (String typed : new String[] {"4.5", "45,00", "4500x", "1234567890123456789"}) {
            assertFalse(Answers.numberMatches(4500, typed), typed);
        }
        assertTrue(Answers.numberMatches(-12, "-12"));
    }

    @Test
    void textColoursAndPlaceholders() {
        // &#12aB34 becomes §x followed by each hex digit behind a §, keeping its case. &l becomes
        // §l, while &z is not a code and stays.
        String chat = Text.chat("&#12aB34x &lB&z");
        assertEquals("§x§1§2§a§B§3§4x §lB&z", chat);
        // Stripping removes the § sequences, leaving x B&z.
        assertEquals("x B&z", Text.strip(chat));
        assertEquals("Alice won 5", Text.apply("%player% won %wins%", Map.of("player", "Alice", "wins", "5")));
    }

    @Test
    void gapsComeFromTheFirstBracketOrALongEnoughWord() {
        // The first bracket becomes the gap, replaced by the mask, and its text is the answer. A
        // later bracket loses its brackets but keeps its | as typed.
        Gap.Result bracket = Gap.make("[Sky] is [blue|grey].", "___", false, 4, new Random(1));
        assertEquals("___ is blue|grey.", bracket.display());
        assertEquals(List.of("Sky"), bracket.answers());
        // Alternatives are trimmed. With true, the display takes the first one, puts one
        // underscore per letter with single spaces between, and shows a space as three spaces: sea
        // lion becomes _ _ _   _ _ _ _.
        assertEquals(List.of("sea lion", "seal"), Gap.make("A [sea lion| seal ]!", "?", true, 4, new Random(1)).answers());
        assertEquals("A _ _ _   _ _ _ _!", Gap.make("A [sea lion| seal ]!", "?", true, 4, new Random(1)).display());
        // Without brackets, a word of at least 4 letters becomes the gap; here horse is the only
        // one. In the sentence with cat no word qualifies, so make gives null.
        Gap.Result word = Gap.make("An ox and a horse", "____", false, 4, new Random(1));
        assertEquals("An ox and a ____", word.display());
        assertEquals(List.of("horse"), word.answers());
        assertNull(Gap.make("An ox and a cat", "____", false, 4, new Random(1)));
        // Once a bracket is present it decides alone, so an empty bracket makes the sentence
        // unusable despite its long words.
        assertFalse(Gap.usable("Only [|] here", 2));
        assertTrue(Gap.usable("A long word", 4));
    }

    @Test
    void evaluateGivesProductsPrecedenceAndDividesInIntegers() {
        // 3 + 4*5 - 6/2 = 3 + 20 - 3 = 20.
        assertEquals(20, RoundFactory.evaluate(new long[] {3, 4, 5, 6, 2}, new char[] {'+', '*', '-', '/'}));
        // In integers, 7/2 is 3, so 2 - 3 = -1.
        assertEquals(-1, RoundFactory.evaluate(new long[] {2, 7, 2}, new char[] {'-', '/'}));
        // 2 + 3*4 = 14, not (2+3)*4 = 20.
        assertEquals(14, RoundFactory.evaluate(new long[] {2, 3, 4}, new char[] {'+', '*'}));
    }

    @Test
    void aWordDoesNotComeBackWithinTheAvoidedRounds(@TempDir Path dir) throws Exception {
        // With three words, each window of three rounds checked below must use all three.
        try (Host host = RoundTest.host(dir, "unscramble: [alpha, bravo, charlie]\n", Map.of())) {
            List<String> answers = new ArrayList<>();
            for (int round = 0; round < 9; round++) {
                host.run("/cg start unscramble");
                answers.add(host.answer());
                host.run("/cg stop");
            }
            // Every three consecutive rounds must give three different words, so a word cannot
            // return within the next two rounds.
            for (int i = 0; i + 3 <= answers.size(); i++) {
                assertEquals(3, new HashSet<>(answers.subList(i, i + 3)).size(), answers.toString());
            }
        }
    }

    @Test
    void settingsClampWhatIsOutOfRange() {
        MemoryConfiguration c = new MemoryConfiguration();
        c.set("schedule.interval-seconds", 5);
        c.set("schedule.order", "sideways");
        c.set("answers.priority", "monitor");
        c.set("leaderboard.page-size", 500);
        c.set("games.fill.time-limit-seconds", 20);
        c.set("games.fill.hint-after-seconds", 20);
        c.set("games.math.min-number", 90);
        c.set("games.math.max-number", 10);
        c.set("games.math.min-terms", 9);
        c.set("games.math.max-terms", 1);
        c.set("games.math.max-factor", 1);
        c.set("games.math.operators", List.of("x", ":", "%", "+", "*"));
        c.set("games.typing.random-length", 99);
        List<String> warnings = new ArrayList<>();
        // With parent handlers off, warnings stay out of the console and are collected for
        // counting.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Settings s = new Settings(c, log);
        // The interval of 5 is raised to 10, the unknown order turns cycle off, monitor is lowered
        // to HIGHEST, and the page size of 500 is capped at 50.
        assertEquals(10, s.intervalSeconds);
        assertFalse(s.cycle);
        assertEquals(EventPriority.HIGHEST, s.priority);
        assertEquals(50, s.topPageSize);
        // A hint at the full 20-second limit is turned off, shown as 0.
        assertEquals(0, s.game(GameType.FILL).hintAfterSeconds());
        // Trivia has no content here, so it is disabled, and the playable list holds only math,
        // typing and fill.
        assertFalse(s.game(GameType.TRIVIA).enabled());
        assertEquals(List.of(GameType.MATH, GameType.TYPING, GameType.FILL), s.playable().stream().map(Settings.Game::type).toList());
        // Min 90 and max 10 are swapped to 10 and 90. The terms end up at 2 and 4, and a max
        // factor of 1 is raised to 2.
        assertEquals(List.of(10, 90, 2, 4, 2), List.of(s.mathMin, s.mathMax, s.mathMinTerms, s.mathMaxTerms, s.mathMaxFactor));
        // x maps to * and : to /. % is dropped, + is kept, and the repeated * is dropped with the
        // order kept.
        assertEquals(List.of('*', '/', '+'), s.mathOperators);
        // A random length of 99 is capped at 32.
        assertEquals(32, s.typingRandomLength);
        // The count is fixed at six, so adding or removing a clamp warning changes it.
        assertEquals(6, warnings.size(), warnings.toString());
        // An unknown priority name falls back to HIGH, whereas monitor was lowered to HIGHEST.
        c.set("answers.priority", "sometimes");
        assertEquals(EventPriority.HIGH, new Settings(c, log).priority);
    }
}
