package net.beltaza.chatgames;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A running game question: what it is, the accepted answers and the clock. How the typed text is
 * judged is left to {@link Answers}.
 */
final class Round {

  final long id;
  final GameType type;
  final Settings.Game game;
  final String question;
  /** The main answer. */
  final String solution;
  final String hint;
  final Reward reward;

  enum Check {
    WORDS,
    NUMBER,
    EXACT
  }

  private final Check check;
  private final Set<String> accepted; // WORDS
  private final long number; // NUMBER
  private final String exact; // EXACT
  private final boolean caseSensitive; // EXACT
  /** The longest answer's word count, at least 1: a guard rejects longer messages. */
  private final int maxWords;

  final long startedAt;
  final long startedNanos;
  final long endsAt;

  private final ConcurrentHashMap<UUID, AtomicInteger> attempts = new ConcurrentHashMap<>();

  private Round(
      long id, Settings.Game game, String question, String solution, String hint, Reward reward,
      Check check, Set<String> accepted, long number, String exact, boolean caseSensitive,
      long startedAt) {
    this.id = id;
    this.type = game.type();
    this.game = game;
    this.question = question;
    this.solution = solution;
    this.hint = hint;
    this.reward = reward;
    this.check = check;
    this.accepted = accepted;
    this.number = number;
    this.exact = exact;
    this.caseSensitive = caseSensitive;
    // Starts at 1 so an empty answer still allows two-word guesses; NUMBER rounds leave it at 1
    // but never use it.
    int maxWords = 1;
    for (String answer : check == Check.EXACT ? List.of(exact) : accepted)
      maxWords = Math.max(maxWords, wordCount(answer));
    this.maxWords = maxWords;
    this.startedAt = startedAt;
    // Monotonic clock for took(); expiry uses the millisecond endsAt instead.
    this.startedNanos = System.nanoTime();
    // The 1000L makes the product long, so large time limits do not overflow int.
    this.endsAt = startedAt + game.timeLimitSeconds() * 1000L;
  }

  static Round words(
      long id, Settings.Game game, String question, List<String> answers, String hint, Reward reward,
      long startedAt) {
    // answers must not be empty; its first entry becomes the shown solution.
    return new Round(id, game, question, answers.get(0), hint, reward, Check.WORDS,
        Set.copyOf(Answers.forms(answers)), 0, null, false, startedAt);
  }

  static Round number(
      long id, Settings.Game game, String question, long answer, Reward reward, long startedAt) {
    return new Round(
        id, game, question, String.valueOf(answer), "", reward, Check.NUMBER, Set.of(), answer, null,
        false, startedAt);
  }

  static Round exact(
      long id, Settings.Game game, String question, boolean caseSensitive, Reward reward, long startedAt) {
    // In an EXACT round the question is also the solution and the text that must be typed.
    return new Round(
        id, game, question, question, "", reward, Check.EXACT, Set.of(), 0L, question, caseSensitive,
        startedAt);
  }

  /** Whether a message answers this round correctly. */
  boolean matches(String message) {

    return switch (check) {
      case WORDS -> Answers.matches(accepted, message);
      case NUMBER -> Answers.numberMatches(number, message);
      case EXACT -> Answers.typedExactly(exact, message, caseSensitive);
    };
  }

  /** Whether a message plausibly is an answer to this round. Strict about numbers; for the other
   *  games a message may be at most one word longer than the longest answer. */
  boolean looksLikeGuess(String message) {
    String plain = Answers.plain(message);
    if (plain.isEmpty()) return false;

    return switch (check) {
      // An optional sign or "=" followed by digits and separators, e.g. "= 1,000" or "-12";
      // "twelve" is no guess.
      case NUMBER -> plain.matches("[=+-]?[\\d .,_]+");
      // With a longest answer of two words, messages of up to three words count as guesses.
      default -> wordCount(plain) <= maxWords + 1;
    };
  }

  private static int wordCount(String phrase) {
    String plain = phrase.trim();
    return plain.isEmpty() ? 0 : plain.split("\\s+").length;
  }

  /**
   * Counts one answer for a player, up to and including the limit.
   *
   * @param maxAttempts 0 means unlimited
   * @return {@code true} while the player still has attempts to answer with
   */
  boolean attempt(UUID player, int maxAttempts) {
    // Unlimited attempts are not counted, so attemptsOf stays 0.
    if (maxAttempts <= 0) return true;
    // computeIfAbsent and incrementAndGet keep counting exact across threads; the counter keeps
    // rising past the limit.
    return attempts.computeIfAbsent(player, ignored -> new AtomicInteger()).incrementAndGet()
        <= maxAttempts;
  }

  int attemptsOf(UUID player) {
    AtomicInteger used = attempts.get(player);
    return used == null ? 0 : used.get();
  }

  boolean expired(long now) {
    return now >= endsAt;
  }

  int secondsLeft(long now) {
    // Rounds up and never goes below 0: 1 ms left shows 1, 1001 ms shows 2.
    return (int) Math.max(0, (endsAt - now + 999) / 1000);
  }

  /** The seconds the round took, for the win line. */
  String took() {
    double seconds = (System.nanoTime() - startedNanos) / 1_000_000_000D;
    return String.format(Locale.ROOT, "%.1f", seconds);
  }
}
