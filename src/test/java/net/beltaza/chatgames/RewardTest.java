/*
 * Checks what a round's winner receives: money paid through a Vault economy, item stacks and
 * console commands, all set under a game's rewards key. Each test builds a host from GAMES and the
 * settings made by rewards(...), then drives it with scripted lines: a join, a start command, a
 * chat answer and a wait. It then searches the printed text for the expected lines. Bad entries in
 * the item list are expected to be reported at startup and skipped, while the other rewards still
 * work.
 */
package net.beltaza.chatgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Money through Vault, items and commands. */
class RewardTest {
    /**
     * The trivia question has its own rewards block. The second test relies on that block
     * replacing the game's rewards for that one round.
     */
    static final String GAMES = """
            trivia:
              - question: What is the capital of Germany?
                answers: [Berlin]
                rewards:
                  money: 500
                  text: a trivia bonus
            typing: [Creepers hate cats]
            """;

    /**
     * The four items cover four cases: a normal stack, a named item with no amount (shown as 1x),
     * an unknown material and a zero amount. The last two are expected to be reported by their
     * 1-based position, #3 and #4, and skipped. The second command names no known command, so it
     * triggers the failure message.
     */
    static Map<String, Object> rewards(Object money) {
        return Map.of("games.typing.rewards", Map.of("money", money,
                "items", List.of(Map.of("material", "DIAMOND", "amount", 70), Map.of("material", "EMERALD", "name", "&aLucky"),
                        Map.of("material", "NO_SUCH_THING"), Map.of("material", "DIAMOND", "amount", 0)),
                "commands", List.of("/say %player% typed %answer%", "nosuchcommand %uuid%")));
    }

    /**
     * Alice must have joined first. The one-second wait lets the win and its rewards appear in the
     * returned text.
     */
    static String win(Host host, String game, String answer) {
        return host.run("/cg start " + game, "Alice: " + answer, "wait 1");
    }

    @Test
    void aWinPaysMoneyItemsAndCommands(@TempDir Path dir) throws Exception {
        try (Host host = RoundTest.host(dir, GAMES, rewards(12.5))) {
            assertTrue(host.text().contains("games.typing.rewards.items #3: unknown material 'NO_SUCH_THING' - skipped."));
            assertTrue(host.text().contains("games.typing.rewards.items #4: amount '0' is below 1 - skipped."));
            host.run("join Alice");
            String out = win(host, "typing", "Creepers hate cats");
            // 12.5 is shown with two decimals, as $12.50, while the whole 500 in the next test
            // shows as $500.
            assertTrue(out.contains("(30s, reward: $12.50, 70x Diamond, 1x Lucky)"), out);
            assertTrue(out.contains("[economy] deposit 12.50 to Alice: done, balance 12.50"), out);
            assertTrue(out.contains("[item] Alice gets 70x DIAMOND"), out);
            assertTrue(out.contains("[item] Alice gets 1x EMERALD named Lucky"), out);
            assertTrue(out.contains("[Alice] [CONSOLE] Alice typed Creepers hate cats"), out);
            assertTrue(out.contains("Reward command not known to the server: /nosuchcommand "), out);
            assertTrue(out.contains("[Alice] [ChatGames] You received $12.50, 70x Diamond, 1x Lucky."), out);
        }
    }

    @Test
    void aRefusedDepositIsToldAndAQuestionsOwnRewardReplacesTheGames(@TempDir Path dir) throws Exception {
        // A deposit of 20000 is expected to be refused with the message checked below, while the
        // items are still handed out.
        try (Host host = RoundTest.host(dir, GAMES, rewards(20000))) {
            host.run("join Alice");
            String out = win(host, "typing", "Creepers hate cats");
            assertTrue(out.contains("Your money reward could not be paid: a balance may not pass 10000"), out);
            assertTrue(out.contains("[item] Alice gets 70x DIAMOND"), out);

            out = win(host, "trivia", "Berlin");
            assertTrue(out.contains("reward: $500, a trivia bonus"), out);
            assertTrue(out.contains("[economy] deposit 500.00 to Alice: done"), out);
            // The question's own rewards hold only money and text, so no item line may appear: the
            // typing game's items are not merged in.
            assertFalse(out.contains("[item]"), out);
        }
    }

    @Test
    void withoutVaultTheWarningComesOnceAndItemsAreStillGiven(@TempDir Path dir) throws Exception {
        // This host is opened only to write games.yml, because the Host built below is given no
        // games text. Passing false as its third flag leaves it without an economy, as the checks
        // below show.
        RoundTest.host(dir, GAMES, Map.of()).close();
        try (Host host = new Host(dir, rewards(5), false, true)) {
            String all = host.run("join Alice", "wait 1", "/cg start typing", "Alice: Creepers hate cats", "wait 1",
                    "/cg start typing", "Alice: Creepers hate cats", "wait 1");
            // With limit -1, splitting around n matches gives n+1 parts. So across two wins the
            // warning must appear exactly once.
            assertEquals(1, all.split("no Vault economy is installed", -1).length - 1, all);
            assertFalse(all.contains("[economy]"), all);
            assertTrue(all.contains("[item] Alice gets 70x DIAMOND"), all);
            assertTrue(all.contains("You received $5, 70x Diamond, 1x Lucky."), all);
        }
    }
}
