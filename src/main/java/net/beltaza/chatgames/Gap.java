package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turning one fill sentence into its question and its answers. */
final class Gap {

  /** A question with a hole, and the words that fill it. */
  record Result(String display, List<String> answers) {}

  /** A bracketed "[option|option]" pins exactly the answers the sentence author wrote. */
  private static final Pattern BRACKET = Pattern.compile("\\[([^\\[\\]]+)]");

  /** No gap marked: a random word of at least the minimum length gets blanked out. */
  private static final Pattern WORD = Pattern.compile("\\p{L}+");

  private Gap() {}

  /** Whether the sentence yields a usable gap (for validating lists at load time). */
  static boolean usable(String sentence, int minWordLength) {
    Matcher bracket = BRACKET.matcher(sentence);
    // Only the first bracket decides; a bracket holding only bars or spaces, like "[|]", has no
    // usable answer.
    if (bracket.find()) return !bracket.group(1).replace("|", "").isBlank();

    Matcher word = WORD.matcher(sentence);
    while (word.find()) {
      if (word.group().length() >= minWordLength) return true;
    }
    return false;
  }

  /**
   * @param sentence the raw sentence, may contain "[option|option]"
   * @param placeholder what stands in place of the gap
   * @param showLength draw the gap as "_ _ _" instead of the placeholder
   * @param minWordLength words shorter than this are never blanked out
   * @return the question and the accepted answers, or {@code null} if the sentence has no word
   *     usable as a gap
   */
  static Result make(
      String sentence, String placeholder, boolean showLength, int minWordLength,
      Random random) {

    Matcher bracket = BRACKET.matcher(sentence);
    if (bracket.find()) {
      List<String> answers = new ArrayList<>();
      for (String option : bracket.group(1).split("\\|")) {
        if (!option.isBlank()) answers.add(option.trim());
      }
      if (answers.isEmpty()) return null;

      // The sentence is cut around the first bracket before any rewriting, so its start and end
      // indices stay valid.
      String before = sentence.substring(0, bracket.start());
      String after = sentence.substring(bracket.end());
      // Every other bracket is unwrapped to its inner text: "[sky] is [blue|red]" shows "blue|red"
      // after the gap.
      after = BRACKET.matcher(after).replaceAll("$1");
      before = BRACKET.matcher(before).replaceAll("$1");

      // The first option sets the mask length.
      return new Result(before + blank(answers.get(0), placeholder, showLength) + after, answers);
    }

    // WORD matches letters only, so digits are never blanked and "don't" splits into "don" and
    // "t"; length counts chars.
    List<int[]> candidates = new ArrayList<>();
    Matcher word = WORD.matcher(sentence);
    while (word.find()) {
      if (word.group().length() >= minWordLength) candidates.add(new int[] {word.start(), word.end()});
    }
    if (candidates.isEmpty()) return null;

    int[] span = candidates.get(random.nextInt(candidates.size()));
    String removed = sentence.substring(span[0], span[1]);
    return new Result(
        sentence.substring(0, span[0]) + blank(removed, placeholder, showLength)
            + sentence.substring(span[1]),
        List.of(removed));
  }

  private static String blank(String word, String placeholder, boolean showLength) {
    if (!showLength) return placeholder;

    // Spaces stay visible: "sea lion" masks to "_ _ _   _ _ _ _".
    StringBuilder mask = new StringBuilder();
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (mask.length() > 0) mask.append(' ');
      mask.append(c == ' ' ? ' ' : '_');
    }
    return mask.toString();
  }
}
