/*
 * Checks the %skchatgames_...% placeholders through "papi" lines, which print the resolved text
 * after the player name. Values are read while no round runs and after two seconds of a trivia
 * round, and unknown or out-of-range keys are checked as well.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The %skchatgames_...% placeholders. */
class PlaceholderTest {
    @Test
    void placeholdersDuringARoundAndAfterAWin(@TempDir Path dir) throws Exception {
        try (Host host = CommandTest.host(dir, Map.of())) {
            CommandTest.win(host, "Alice");
            CommandTest.win(host, "Alice");
            // While idle, the game is empty, seconds left is 0 and next shows the 180-second
            // interval.
            assertEquals("[papi] false,,0,180", host.run("papi Alice %skchatgames_active%,%skchatgames_game%,"
                    + "%skchatgames_seconds_left%,%skchatgames_next%"));
            host.run("/cg start trivia", "wait 2");
            // Two seconds into the 30-second round, seconds left is 28 and next is 0. Bob has no
            // wins, but the question and type still resolve for him.
            assertEquals("[papi] true|Trivia|trivia|How many blocks of obsidian make a portal?|28|0",
                    host.run("papi Bob %skchatgames_active%|%skchatgames_game%|%skchatgames_type%|"
                            + "%skchatgames_question%|%skchatgames_seconds_left%|%skchatgames_next%"));
            // Both wins were Alice's in a row, so wins, streak and best are all 2 and her rank is
            // 1. The upper-case WINS_QUIZ resolves to the same trivia count, and math gives 0.
            assertEquals("[papi] Alice 2 Alice 2 | 2 2 2 1 false 2 2 0",
                    host.run("papi Alice %skchatgames_top_1_name% %skchatgames_top_1_wins% %skchatgames_streak_holder% "
                            + "%skchatgames_streak_count% | %skchatgames_wins% %skchatgames_streak% %skchatgames_best_streak% "
                            + "%skchatgames_rank% %skchatgames_hidden% %skchatgames_wins_trivia% %skchatgames_WINS_QUIZ% "
                            + "%skchatgames_wins_math%"));
        }
    }

    @Test
    void unknownAndOutOfRangePlaceholders(@TempDir Path dir) throws Exception {
        try (Host host = CommandTest.host(dir, Map.of())) {
            // Nobody has won in this folder, so the third place gives an empty name and 0 wins,
            // and Carol's rank and wins are both 0. Placeholders of an unknown shape, game or
            // field come back unchanged.
            assertEquals("[papi] [] [0] %skchatgames_top_x_name% %skchatgames_top_1_age% %skchatgames_wins_chess% "
                    + "%skchatgames_nonsense% 0 0", host.run("papi Carol [%skchatgames_top_3_name%] [%skchatgames_top_3_wins%] "
                    + "%skchatgames_top_x_name% %skchatgames_top_1_age% %skchatgames_wins_chess% %skchatgames_nonsense% "
                    + "%skchatgames_rank% %skchatgames_wins%"));
        }
        // With PlaceholderAPI absent, nothing about it is logged and the plugin still reports that
        // it is ready.
        try (Host host = new Host(dir, Map.of(), true, false)) {
            assertFalse(host.text().contains("PlaceholderAPI"), host.text());
            assertTrue(host.text().contains("SKChatGames ready"));
        }
    }
}
