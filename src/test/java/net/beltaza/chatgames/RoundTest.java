/*
 * Covers the round scheduler, each of the five games and the course of a round: hints, guess
 * limits, timeouts, hidden answers and win streaks. The host helper writes a games.yml into the
 * plugin folder and starts a Host on it. Each test feeds it scripted lines (joins, chat, commands,
 * waits in seconds, papi lookups) and asserts on the text each step prints.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The schedule, the five games and a round's course. */
class RoundTest {
    /**
     * Köln exercises umlaut answer forms, and the trivia answers accept a digit or a word. The
     * fill sentence marks its gap with brackets holding two alternatives separated by |.
     */
    static final String GAMES = """
            unscramble: [Köln]
            typing: [Creepers hate cats]
            trivia:
              - question: How many blocks of obsidian make a portal?
                answers: ["10", ten]
            fill: ["Creepers are afraid of [cats|ocelots]."]
            """;

    /**
     * The file must exist before the Host starts, so that the plugin loads these games. RulesTest
     * and RewardTest reuse this helper.
     */
    static Host host(Path dir, String games, Map<String, Object> settings) throws Exception {
        Files.createDirectories(dir.resolve("SKChatGames"));
        Files.writeString(dir.resolve("SKChatGames/games.yml"), games);
        return new Host(dir, settings, true, true);
    }

    @Test
    void theScheduleWaitsForPlayersCyclesAndSkipsGamesWithoutContent(@TempDir Path dir) throws Exception {
        // Emptying the unscramble list leaves that game with no content, so the cycle must skip
        // it. The first round comes after 5 seconds and later rounds every 10.
        try (Host host = host(dir, GAMES.replace("[Köln]", "[]"), Map.of("schedule.first-round-after-seconds", 5,
                "schedule.interval-seconds", 10, "schedule.order", "cycle"))) {
            // With Alice alone, nothing starts after 6 seconds. Once Bob joins, round 1 must start
            // within 11.
            assertFalse(host.run("join Alice", "wait 6").contains("started - answer"));
            String first = host.run("join Bob", "wait 11");
            assertTrue(first.contains("Round 1 ("), first);
            assertFalse(first.contains("(unscramble)"), first);
            // After the stop, the next round is due 10 seconds later: nothing by 9 seconds, and
            // round 2 (math) by 11.
            host.run("/cg stop");
            assertFalse(host.run("wait 9").contains("started - answer"));
            assertTrue(host.run("wait 2").contains("Round 2 (math) started"));
        }
    }

    @Test
    void eachGameTakesItsRightAnswerInTheAcceptedForms(@TempDir Path dir) throws Exception {
        // Only typing is case-sensitive, so Bob's lower-case line must lose while the exact text
        // wins.
        try (Host host = host(dir, GAMES, Map.of("games.typing.case-sensitive", true))) {
            host.run("join Alice", "join Bob");
            // Each row holds the game, text expected at its start, Bob's wrong answer and Alice's
            // right one. A null means the answer is read from the host, since math asks a
            // generated sum. The unscramble row also shows that koeln! is accepted for Köln.
            String[][] rounds = {
                {"unscramble", "Unscramble ", "Kiel", "koeln!"},
                {"math", "What is ", "-1", null},
                {"typing", "Type Creepers hate cats", "creepers hate cats", "Creepers hate cats"},
                {"trivia", "How many blocks", "nine", "Ten"},
                {"fill", "Creepers are afraid of _ _ _ _.", "dogs", "ocelots"},
            };
            for (String[] round : rounds) {
                assertTrue(host.run("/cg start " + round[0]).contains(round[1]), round[0]);
                String right = round[3] == null ? host.answer() : round[3];
                // Bob's wrong answer must not win. The line seen in Bob's chat then shows that
                // Alice's win reaches other players.
                assertFalse(host.run("Bob: " + round[2], "wait 1").contains("got it"), round[0]);
                String won = host.run("Alice: " + right, "wait 1");
                assertTrue(won.contains("[Bob] [ChatGames] Alice got it in"), won);
            }
            // One win per game gives five.
            assertTrue(host.run("/cg stats Alice").contains("Wins: 5"));
        }
    }

    @Test
    void hintAttemptsHiddenAnswerTimeoutAndStreaks(@TempDir Path dir) throws Exception {
        // The limit is 10 seconds with a hint at 5, and each player gets 2 guesses.
        try (Host host = host(dir, GAMES, Map.of("games.unscramble.time-limit-seconds", 10,
                "games.unscramble.hint-after-seconds", 5, "answers.max-attempts", 2,
                "answers.hide-correct-answer", true, "streaks.timeout-breaks-streak", true))) {
            host.run("join Alice", "join Bob", "/cg start unscramble");
            // At 4 seconds there is no hint yet. At 5 it shows the first letter and one underscore
            // per remaining letter of Köln.
            assertFalse(host.run("wait 4").contains("Hint"));
            assertTrue(host.run("wait 1").contains("[Alice] [ChatGames] Hint: K _ _ _"));
            // Bob's five guesses exceed his limit of 2. The notice must come once, and his fifth
            // guess, although right, must not count.
            String guesses = host.run("Bob: bonn", "Bob: berlin", "Bob: paris", "Bob: rome", "Bob: koeln", "wait 1");
            assertEquals(1, guesses.split("You used all 2 guesses", -1).length - 1, guesses);
            assertFalse(guesses.contains("got it"), guesses);
            // The two waits make 10 seconds in total, reaching the limit, so the round ends unwon
            // and the answer is still named.
            assertTrue(host.run("wait 5").contains("Nobody got it! The answer was Köln."));

            host.run("/cg start unscramble");
            String win = host.run("Alice: Köln", "wait 1");
            // With hide-correct-answer on, the winning chat message is expected to be cancelled.
            assertTrue(win.contains("[chat] (cancelled) <Alice> Köln"), win);
            assertTrue(win.contains("Alice got it"), win);
            // Alice's streak is 1 after the win and falls to 0 once the next round times out,
            // because timeout-breaks-streak is on.
            assertTrue(host.run("papi Alice %skchatgames_streak%").contains("[papi] 1"));
            // An 11-second wait passes the 10-second limit, so this round times out.
            host.run("/cg start unscramble", "wait 11");
            assertTrue(host.run("papi Alice %skchatgames_streak%").contains("[papi] 0"));
        }
    }

    @Test
    void streaksAreAnnouncedAndBrokenAndACancelledMessageDoesNotWin(@TempDir Path dir) throws Exception {
        // Streak announcements begin at two wins in a row.
        try (Host host = host(dir, GAMES, Map.of("streaks.announce-from", 2))) {
            host.run("join Alice", "join Bob");
            host.run("/cg start trivia", "Alice: 10", "wait 1");
            // One win is below the threshold of 2, so no announcement yet.
            assertFalse(host.text().contains("streak of"));
            host.run("/cg start trivia", "Alice: 10", "wait 1");
            assertTrue(host.text().contains("Alice is on a streak of 2 wins!"), host.text());

            // The empty listener only owns the handler so that unregisterAll can remove it later.
            // The handler cancels every chat event at HIGHEST priority.
            Listener blocker = new Listener() { };
            host.standIn.server.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, blocker,
                    EventPriority.HIGHEST, (listener, event) -> ((Cancellable) event).setCancelled(true),
                    host.plugin, false);
            host.run("/cg start trivia", "Bob: 10", "wait 1");
            // A correct answer in a cancelled chat message must not win.
            assertFalse(host.text().contains("got it"), host.text());
            HandlerList.unregisterAll(blocker);
            // Once the blocker is gone, the same round is still open. Bob's answer now wins and
            // ends Alice's streak of 2.
            assertTrue(host.run("Bob: 10", "wait 1").contains("Bob ended Alice's streak of 2!"), host.text());
        }
    }
}
