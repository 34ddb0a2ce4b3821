/*
 * Starts a Host on an empty folder and checks the first start. The config, language, games and
 * stats files must be written, PlaceholderAPI hooked and five game types reported. The /cg command
 * and its /chatgames alias must answer both the console and a player.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void firstStartCreatesTheFilesAndRegistersEverything(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir)) {
            for (String file : new String[] {"config.yml", "lang/EN/settings.yml", "games.yml", "stats.yml"}) {
                assertTrue(Files.isRegularFile(host.folder.resolve(file)), file);
            }
            String log = host.text();
            assertTrue(log.contains("PlaceholderAPI hooked"), log);
            assertTrue(log.contains("SKChatGames ready - 5 game types on"), log);
            assertTrue(log.contains("SKChatGames v1.0.0 enabled."), log);
            // No players are online, so no round runs, and the next one is announced as 1m away.
            assertTrue(host.run("/cg").contains("[console] [ChatGames] No round running. The next one starts in 1m"));
            assertTrue(host.run("join Alice", "Alice: /chatgames help").contains("[Alice] [ChatGames] /cg top [page]"));
        }
    }
}
