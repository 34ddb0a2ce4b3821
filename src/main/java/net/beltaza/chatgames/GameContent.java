/*
 * Loads the game content from games.yml in the plugin's data folder, first copying a language
 * template from the jar if that file is missing. load calls seed, reads the unscramble, typing and
 * fill lists, and builds trivia questions from either a YAML list of maps or a section keyed by
 * name. Fill sentences that Gap.usable rejects are counted in a warning but still kept. The
 * constructor turns every list into an unmodifiable copy, and describe reports the resulting
 * counts.
 */
package net.beltaza.chatgames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.chatgames.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.Plugin;

/** The content the plugin puts into a game: the word lists, trivia questions and fill sentences. */
final class GameContent {

  /** Inside the jar; one subfolder per configured language. */
  private static final String TEMPLATE_FOLDER = "content/";

  /**
   * reward is null when the entry has no rewards section, not Reward.NONE.
   */
  record Question(String text, List<String> answers, Reward reward) {}

  final List<String> words, phrases, sentences;
  final List<Question> questions;

  private GameContent(List<String> words, List<String> phrases, List<Question> questions,
      List<String> sentences) {

    // List.copyOf rejects null elements; clean has already dropped them.
    this.words = List.copyOf(words);
    this.phrases = List.copyOf(phrases);
    this.questions = List.copyOf(questions);
    this.sentences = List.copyOf(sentences);
  }

  private static final String FILE = "games.yml";

  static GameContent load(Plugin plugin, int minimumWordLength) {
    seed(plugin);

    Logger logger = plugin.getLogger();
    ConfigurationSection data = ConfigFile.shared(plugin, FILE).load(false).yaml();

    List<String> words = clean(data.getStringList("unscramble"));
    List<String> phrases = clean(data.getStringList("typing"));
    List<String> sentences = clean(data.getStringList("fill"));

    List<Question> questions = new ArrayList<>();
    // Trivia may be a list, labelled "trivia #n" in warnings, or a keyed section, labelled
    // "trivia.key"; any other shape leaves questions empty.
    if (data.isList("trivia")) {
      int number = 0;
      for (Map<?, ?> raw : data.getMapList("trivia")) {
        // The counter rises before the entry is checked, so skipped entries keep their positions:
        // if the second entry is skipped, the next is still reported as "trivia #3".
        number++;
        // Wrapping the raw map in a section named "q" lets list entries go through the same
        // section-based reader as keyed entries.
        Question question =
            question(new MemoryConfiguration().createSection("q", raw), "trivia #" + number, logger);
        if (question != null) questions.add(question);
      }
    } else if (data.isConfigurationSection("trivia")) {
      ConfigurationSection section = data.getConfigurationSection("trivia");
      for (String key : section.getKeys(false)) {
        Question question = question(section.getConfigurationSection(key), "trivia." + key, logger);
        if (question != null) questions.add(question);
      }
    }

    int blank = 0;
    // A sentence counted here stays in the list, so game code must still handle Gap.make returning
    // null.
    for (String sentence : sentences) if (!Gap.usable(sentence, minimumWordLength)) blank++;
    if (blank > 0)
      logger.warning(
          FILE
              + ": "
              + blank
              + " fill sentence(s) have neither a [gap] nor a word long enough to blank out"
              + " - they are skipped.");

    return new GameContent(words, phrases, questions, sentences);
  }

  private static Question question(ConfigurationSection section, String where, Logger logger) {
    if (section == null) return null;

    String text = section.getString("question", "");
    List<String> answers = clean(section.getStringList("answers"));
    // Answers are tried in order: a list under answers, then a single string under answers, then a
    // single string under answer, so "answer: Paris" yields ["Paris"].
    if (answers.isEmpty() && section.isString("answers"))
      answers = clean(List.of(section.getString("answers", "")));
    if (answers.isEmpty() && section.isString("answer"))
      answers = clean(List.of(section.getString("answer", "")));

    if (text == null || text.isBlank() || answers.isEmpty()) {
      logger.warning(
          FILE + ": " + where + " needs a `question:` and at least one entry under `answers:`"
              + " - skipped.");
      return null;
    }

    // Only a real section is read; a rewards key holding any other value gives no reward.
    Reward reward =
        section.isConfigurationSection("rewards")
            ? Reward.read(section.getConfigurationSection("rewards"), FILE + " " + where + ".rewards", logger)
            : null;
    return new Question(text, answers, reward);
  }

  private static List<String> clean(List<String> values) {
    List<String> out = new ArrayList<>();
    // Entries that are null or only whitespace are dropped, and kept ones are trimmed, so " cat "
    // becomes "cat".
    for (String value : values) if (value != null && !value.isBlank()) out.add(value.trim());
    return out;
  }

  /**
   * games.yml is yours. Absent, it is copied from the configured language's template (English if
   * there is none). Once it exists, this never touches it again.
   */
  private static void seed(Plugin plugin) {
    File file = new File(plugin.getDataFolder(), FILE);
    // Once the file exists it is never rewritten, so edits survive a language change.
    if (file.isFile()) return;

    String template = TEMPLATE_FOLDER + ConfigFile.language(plugin) + "/" + FILE;
    InputStream own = plugin.getResource(template);
    // A missing template for the configured language falls back to the EN folder.
    if (own == null) template = TEMPLATE_FOLDER + "EN/" + FILE;

    // Either stream is closed by try-with-resources; a failed copy is only logged, and load then
    // reads whatever ConfigFile finds.
    try (InputStream resource = own != null ? own : plugin.getResource(template)) {
      if (resource == null) {
        plugin.getLogger()
            .warning("No sample " + FILE + " in the jar - starting without words and questions.");
        return;
      }
      plugin.getDataFolder().mkdirs();
      Files.copy(resource, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      plugin
          .getLogger()
          .info(
              "Created " + FILE + " from " + template
                  + ". It is yours now: it stays put when you change language in config.yml.");
    } catch (IOException e) {
      plugin.getLogger().warning("Could not create " + FILE + ": " + e);
    }
  }

  /** What this instance contains, for startup messages. */
  String describe() {
    return words.size()
        + " words, "
        + phrases.size()
        + " phrases, "
        + questions.size()
        + " questions, "
        + sentences.size()
        + " fill sentences";
  }
}
