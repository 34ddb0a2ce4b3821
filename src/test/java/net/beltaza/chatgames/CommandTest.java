/*
 * Drives the /cg command through Host by feeding console, player and tab lines, then checks the
 * printed output. Each test gets a fresh temporary plugin folder, and host() brings the server to
 * one operator and two other players before a test starts. "wait N" lines let time pass between
 * input lines; after wait 3 a 30-second round reports 27s left.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cg and its subcommands, and their tab completion. */
class CommandTest {
    /**
     * Three players are online from the start, which the status checks report as 3/2 players
     * against a minimum of 2.
     */
    static Host host(Path dir, Map<String, Object> settings) throws Exception {
        Host host = RoundTest.host(dir, RoundTest.GAMES, settings);
        host.run("op Admin", "join Admin", "join Alice", "join Bob");
        return host;
    }

    /**
     * The trivia round asks for the obsidian count and its answer is 10, so the answer "ten" wins.
     * The wait 1 gives the win time to be announced and counted.
     */
    static void win(Host host, String player) {
        host.run("/cg start trivia", player + ": ten", "wait 1");
    }

    /**
     * Alice sees no /cg start line in her usage, but Admin's help shows it. An unknown subcommand
     * prints the usage as well.
     */
    @Test
    void currentRoundOrCountdownAndUsage(@TempDir Path dir) throws Exception {
        try (Host host = host(dir, Map.of())) {
            String idle = host.run("Alice: /cg");
            assertTrue(idle.contains("[Alice] [ChatGames] No round running. The next one starts in 1m"), idle);
            assertTrue(idle.contains("[Alice] [ChatGames] /cg toggle [on|off]"), idle);
            assertFalse(idle.contains("/cg start [type]"), idle);
            assertTrue(host.run("Admin: /cg help").contains("[Admin] [ChatGames] /cg start [type]"));
            assertTrue(host.run("Alice: /cg nonsense").contains("[Alice] [ChatGames] /cg top [page]"));
            host.run("/cg start trivia", "wait 3");
            assertTrue(host.run("Alice: /cg").contains("[Alice] [ChatGames] Trivia: How many blocks of obsidian make a portal? - 27s left."));
        }
    }

    /**
     * With a page size of 1 and wins of Alice 2 and Bob 1, page 99 is cut to the last page, 2/2,
     * and page 0 to page 1. Bob's win resets Alice's streak to 0, but her best stays 2. The
     * lower-case "bob" still finds Bob after he quits.
     */
    @Test
    void topPagesAndStats(@TempDir Path dir) throws Exception {
        try (Host host = host(dir, Map.of("leaderboard.page-size", 1))) {
            assertTrue(host.run("Alice: /cg top").contains("Nobody has won yet."));
            win(host, "Alice");
            win(host, "Alice");
            win(host, "Bob");
            String page = host.run("Bob: /cg top 99");
            assertTrue(page.contains("[Bob] [ChatGames] Top players (page 2/2)\n[Bob] [ChatGames] #2 Bob - 1 wins\n[Bob] [ChatGames] You: #2 with 1 wins"), page);
            assertTrue(host.run("/cg top 0").contains("#1 Alice - 2 wins"));

            String own = host.run("Alice: /cg stats");
            assertTrue(own.contains("Stats of Alice\n[Alice] [ChatGames] Wins: 2 (place 1)\n[Alice] [ChatGames] Streak: 0 (best 2)"), own);
            assertTrue(own.contains("Trivia: 2"), own);
            host.run("quit Bob");
            assertTrue(host.run("/cg stats bob").contains("[console] [ChatGames] Stats of Bob"));
            assertTrue(host.run("/cg stats Nobody").contains("No stats known for Nobody."));
            assertTrue(host.run("/cg stats").contains("Only players can do that."));
        }
    }

    /**
     * While Alice hides the games, her correct answer wins nothing. The round keeps running, so
     * once a toggle without an argument shows the games again, the same answer wins it. The second
     * server starts in the same folder with toggle.enabled false.
     */
    @Test
    void aHiddenPlayerSeesNoRoundsAndCannotWin(@TempDir Path dir) throws Exception {
        try (Host host = host(dir, Map.of())) {
            assertTrue(host.run("Alice: /cg toggle off").contains("Chat games are hidden for you."));
            String round = host.run("/cg start trivia", "Alice: ten", "wait 1");
            assertFalse(round.contains("[Alice] [ChatGames]"), round);
            assertFalse(round.contains("got it"), round);
            assertTrue(host.run("Alice: /cg toggle").contains("Chat games are shown again."));
            assertTrue(host.run("Alice: ten", "wait 1").contains("[Alice] [ChatGames] Alice got it"));
            assertTrue(host.run("/cg toggle").contains("Only players can do that."));
        }
        try (Host host = new Host(dir, Map.of("toggle.enabled", false), true, true)) {
            assertTrue(host.run("join Alice", "Alice: /cg toggle").contains("Hiding the games is switched off."));
        }
    }

    /**
     * "quiz" starts Trivia. The status line lists the 180s interval, the two-player minimum and
     * each game with its weight. Resets are confirmed only after a wait 1. "reset all" needs a
     * trailing confirm before it clears both winners.
     */
    @Test
    void adminCommands(@TempDir Path dir) throws Exception {
        try (Host host = host(dir, Map.of())) {
            assertTrue(host.run("Alice: /cg start").contains("[Alice] [ChatGames] You may not do that."));
            assertTrue(host.run("Admin: /cg start quiz").contains("[Admin] [ChatGames] Started a Trivia round."));
            assertTrue(host.run("/cg start").contains("A round is already running."));
            String status = host.run("/cg status");
            assertTrue(status.contains("Running: Trivia - How many blocks of obsidian make a portal? (answer: 10, 30s left)"), status);
            assertTrue(status.contains("Every 180s from 2 players; games: unscramble (10), math (10), typing (10), trivia (10), fill (10); "), status);
            assertTrue(host.run("/cg stop").contains("[console] [ChatGames] The round was stopped."));
            assertTrue(host.run("/cg skip").contains("No round is running."));
            assertTrue(host.run("/cg status").contains("Idle - next round in 3m 0s (3/2 players online)."));
            assertTrue(host.run("/cg start chess").contains("Unknown game. Games: unscramble, math, typing, trivia, fill"));

            win(host, "Alice");
            win(host, "Bob");
            assertTrue(host.run("/cg reset").contains("Usage: /cg reset <player>"));
            assertTrue(host.run("/cg reset Carol").contains("No stats known for Carol."));
            assertTrue(host.run("/cg reset alice", "wait 1").contains("Cleared the stats of alice."));
            assertTrue(host.run("/cg reset all").contains("Type /cg reset all confirm."));
            assertTrue(host.run("/cg reset all confirm", "wait 1").contains("Cleared the stats of 2 players."));
            assertTrue(host.run("/cg top").contains("Nobody has won yet."));

            // games.yml is cut down to an empty trivia list. Replacing every "enabled: true" in
            // the settings switches off the games and the schedule, as the "No game is switched
            // on" and "no schedule" checks show.
            Files.writeString(host.folder.resolve("games.yml"), "trivia: []\n");
            Path settings = host.folder.resolve("lang/EN/settings.yml");
            Files.writeString(settings, Files.readString(settings).replace("priority: HIGH", "priority: LOW")
                    .replace("enabled: true", "enabled: false"));
            assertTrue(host.run("/cg reload").contains("Reloaded: 0 words, 0 phrases, 0 questions, 0 fill sentences."));
            assertTrue(host.run("/cg start trivia").contains("There is nothing in games.yml for Trivia (trivia)."));
            assertTrue(host.run("/cg start").contains("No game is switched on."));
            assertTrue(host.run("/cg status").contains("Idle - no schedule (3 players online)."));
            assertTrue(host.run("Alice: /cg").contains("Rounds start only by /cg start."));
            // Math still starts when named, and its answer is read from the console line that
            // reports the start.
            host.run("/cg start math");
            assertTrue(host.run("Alice: " + host.answer(), "wait 1").contains("Alice got it"));
        }
    }

    /**
     * Only Admin is offered start, stop and status, and a non-admin gets nothing after start or
     * reset. Player names match the typed prefix regardless of case. The console's reset list also
     * offers "all".
     */
    @Test
    void tabCompletion(@TempDir Path dir) throws Exception {
        try (Host host = host(dir, Map.of())) {
            assertEquals("[tab] top, stats, toggle", host.run("tab Alice /cg "));
            assertEquals("[tab] stats, start, stop, status", host.run("tab Admin /cg st"));
            assertEquals("[tab] on, off", host.run("tab Alice /cg toggle "));
            assertEquals("[tab] fill", host.run("tab Admin /cg start f"));
            assertEquals("[tab] ", host.run("tab Alice /cg start "));
            assertEquals("[tab] Admin, Alice", host.run("tab Alice /cg stats a"));
            assertEquals("[tab] all, Admin, Alice", host.run("tab console /cg reset a"));
            assertEquals("[tab] ", host.run("tab Alice /cg reset "));
        }
    }
}
