/*
 * Checks what outlasts a restart: stats, streaks, the hidden flag and the names tied to a player's
 * id. Each restart is a new Host on the same temporary folder. Also covers closing the server
 * mid-round, a settings file at the plugin root being moved into lang/EN, and a language with no
 * shipped translation.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.beltaza.chatgames.lib.config.ConfigFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stats across a restart, the config files, and disabling. */
class PersistTest {
    /**
     * Used as the id of a joining player. The test expects this id to carry Alice's row, so its
     * wins pass to the new name.
     */
    static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

    @Test
    void statsStreakAndHiddenFlagSurviveARestartAndAJoinKeepsTheNameCurrent(@TempDir Path dir) throws Exception {
        try (Host host = CommandTest.host(dir, Map.of())) {
            CommandTest.win(host, "Alice");
            CommandTest.win(host, "Alice");
            host.run("Bob: /cg toggle off");
        }
        // The plugin is closed at this point, so the file holds the written stats. A row under a
        // key that is not an id is added by hand.
        Path stats = dir.resolve("SKChatGames/stats.yml");
        Files.writeString(stats, Files.readString(stats).replace("chatgames-players:\n",
                "chatgames-players:\n  not-a-uuid:\n    name: Ghost\n"));
        try (Host host = new Host(dir)) {
            // The added row is counted as skipped, not loaded. Alice's streak of 2 survives, and
            // so does Bob's hidden flag, read through a placeholder.
            assertTrue(host.text().contains("Loaded chat game stats of 2 players (1 unreadable rows skipped)."), host.text());
            String alice = host.run("/cg stats alice");
            assertTrue(alice.contains("Wins: 2 (place 1)\n[console] [ChatGames] Streak: 2 (best 2)"), alice);
            assertTrue(host.run("papi Bob %skchatgames_hidden%").contains("[papi] true"));
            // Joining as Alicia with Alice's id renames that row. The top list then shows Alicia
            // with 2 wins, and the old name is no longer found.
            host.run("join Alicia " + ALICE);
            assertTrue(host.run("/cg top").contains("#1 Alicia - 2 wins"));
            assertTrue(host.run("/cg stats Alicia").contains("Stats of Alicia"));
            assertTrue(host.run("/cg stats Alice").contains("No stats known for Alice."));
        }
    }

    /**
     * Closing with a math round running must save the pending trivia win, stored as the text '1'.
     * The 700 ticks after close give a scheduled timeout time to fire; the round is expected to be
     * over, so no "Nobody got it" line appears.
     */
    @Test
    void disablingEndsTheRoundAndWritesPendingStats(@TempDir Path dir) throws Exception {
        Host host = CommandTest.host(dir, Map.of());
        CommandTest.win(host, "Alice");
        host.run("/cg start math");
        host.close();
        assertTrue(host.file("stats.yml").contains("wins-trivia: '1'"), host.file("stats.yml"));
        for (int tick = 0; tick < 700; tick++) host.standIn.tick();
        assertFalse(host.text().contains("Nobody got it"), host.text());
    }

    /**
     * The old file has only a prefix and a usage message. After the move both are kept, missing
     * options such as interval-seconds: 180 are added, and the root copy is gone.
     */
    @Test
    void anOldSettingsFileIsMovedAndMissingOptionsAreAdded(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("SKChatGames"));
        Files.writeString(dir.resolve("SKChatGames/settings.yml"), "prefix: '[Old] '\nmessages:\n  usage: Old usage\n");
        try (Host host = new Host(dir)) {
            assertTrue(host.text().contains("Moved settings.yml to lang/EN/settings.yml"), host.text());
            assertTrue(host.text().contains("Added new options to lang/EN/settings.yml (your values were kept)."), host.text());
            assertTrue(host.run("/cg help").contains("[console] [Old] Old usage\n[console] [Old] /cg start [type]"));
            String moved = host.file("lang/EN/settings.yml");
            assertTrue(moved.contains("prefix: '[Old] '") && moved.contains("interval-seconds: 180"), moved);
            assertFalse(Files.exists(host.folder.resolve("settings.yml")));
        }
    }

    /**
     * Language de logs the English fallback warning exactly once, counted by splitting the log,
     * and still creates lang/DE/settings.yml.
     */
    @Test
    void anotherLanguageFallsBackToEnglishAndABrokenFileIsLeftAlone(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("SKChatGames"));
        Files.writeString(dir.resolve("SKChatGames/config.yml"), "language: de\n");
        try (Host host = new Host(dir)) {
            assertEquals(1, host.text().split("No DE translation shipped with this plugin - using English.", -1).length - 1);
            assertTrue(Files.isRegularFile(host.folder.resolve("lang/DE/settings.yml")));
        }
        // A broken DE file is reported, and the plugin keeps answering with the default
        // [ChatGames] prefix. The file is left byte for byte as it was.
        String broken = "prefix: [unclosed\n";
        Files.writeString(dir.resolve("SKChatGames/lang/DE/settings.yml"), broken);
        try (Host host = new Host(dir)) {
            assertTrue(host.text().contains("lang/DE/settings.yml has a YAML error and was NOT loaded:"), host.text());
            assertTrue(host.run("/cg stats").contains("[console] [ChatGames] Only players can do that."));
            assertEquals(broken, host.file("lang/DE/settings.yml"));
            // The same file object loaded again once the error is fixed mirrors and saves it.
            ConfigFile settings = new ConfigFile(host.plugin, "settings.yml").load(true);
            Files.writeString(dir.resolve("SKChatGames/lang/DE/settings.yml"), "prefix: '[Fixed] '\n");
            settings.load(true);
            assertTrue(host.file("lang/DE/settings.yml").contains("interval-seconds: 180"), host.file("lang/DE/settings.yml"));
        }
    }
}
