package net.beltaza.chatgames;

import java.util.Locale;

/** The games ChatGames can run. */
enum GameType {
  UNSCRAMBLE("unscramble", "scramble", "word"),
  MATH("math", "maths", "calc"),
  TYPING("typing", "type", "fast"),
  TRIVIA("trivia", "quiz", "question"),
  FILL("fill", "gap", "blank");

  final String key;
  private final String[] aliases;

  GameType(String key, String... aliases) {
    this.key = key;
    this.aliases = aliases;
  }

  /** @return the game named by {@code name}, or {@code null} for an unknown name. */
  static GameType parse(String name) {
    if (name == null) return null;
    // Trimmed and lowercased with Locale.ROOT, so " Quiz " parses and a Turkish default locale
    // cannot change the letter i.
    String wanted = name.trim().toLowerCase(Locale.ROOT);

    // The first match in declaration order wins, so keys and aliases must stay unique across all
    // types.
    for (GameType type : values()) {
      if (type.key.equals(wanted)) return type;
      for (String alias : type.aliases) {
        if (alias.equals(wanted)) return type;
      }
    }

    return null;
  }
}
