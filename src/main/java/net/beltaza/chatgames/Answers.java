package net.beltaza.chatgames;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Zentrale Eingabe- und Vergleichsregeln fuer Antworten.
 *
 * <p>Alle Spieltypen nutzen dieselben Regeln, damit Kleinschreibung, Farben und deutsche
 * Umlaute nicht je Spiel anders behandelt werden. Die Prueffunktionen geben nur ja/nein zurueck.
 */
final class Answers {
	/**
	 * Longest forms come first. The six-pair form and the "#rrggbb" form must be tried before the
	 * single-code branch, or only their first two characters would be removed.
	 */
	private static final Pattern COLOUR = Pattern.compile(
			"(?i)[§&]x([§&][0-9a-f]){6}|[§&]#[0-9a-f]{6}|[§&][0-9a-fk-or]");
	private static final Pattern SPACES = Pattern.compile("\\s+");
	private static final Pattern MARKS = Pattern.compile("\\p{M}+");
	private static final Pattern TRAILING = Pattern.compile("[.!?,;:]+$");

	private Answers() {}

	/** Normalisiert Chat-Formatierung, entfernt Farbcodes und vereinheitlicht Leerzeichen. */
	static String plain(String raw) {
		if (raw == null) {
			return "";
		}
		return SPACES.matcher(COLOUR.matcher(raw).replaceAll("").trim()).replaceAll(" ");
	}

	/** Bildet zulaessige Schreibweisen, damit "Köln" auch als "koeln" erraten wird. */
	static Set<String> forms(String raw) {
		// Trailing punctuation is dropped, so "Köln!" and "köln" give the same forms. Null or
		// empty input gives an empty set, which matches nothing.
		String answer = TRAILING.matcher(plain(raw)).replaceAll("").trim().toLowerCase(Locale.ROOT);
		Set<String> out = new LinkedHashSet<>(2);
		if (answer.isEmpty()) {
			return out;
		}
		String ascii = answer.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
				.replace("ß", "ss");
		// The transliterated form goes in first. "Köln" yields "koeln" and "koln", while "café"
		// yields only "cafe" because both forms are equal and the set keeps one.
		out.add(stripMarks(ascii));
		out.add(stripMarks(answer));
		return out;
	}

	/** Entfernt Akzente und aehnliche Zeichen. */
	private static String stripMarks(String value) {
		return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("");
	}

	static Set<String> forms(List<String> raws) {
		Set<String> out = new LinkedHashSet<>();
		for (String raw : raws) {
			out.addAll(forms(raw));
		}
		return out;
	}

	/** Prueft eine Eingabe gegen alle zulaessigen Schreibformen. */
	static boolean matches(Set<String> forms, String input) {
		// Input goes through the same forms() as the answers, so typing "koln" or "koeln" matches
		// "Köln".
		for (String form : forms(input)) {
			if (forms.contains(form)) {
				return true;
			}
		}
		return false;
	}

	/** Vergleicht ohne Farben und Randleerzeichen, wahlweise mit Beachtung von Gross/Klein. */
	static boolean typedExactly(String typed, String expected, boolean caseSensitive) {
		String left = plain(typed);
		String right = plain(expected);
		return caseSensitive ? left.equals(right) : left.equalsIgnoreCase(right);
	}

	/** Akzeptiert 4500, 4_500 oder 4.500 ohne zu viele teils gueltige Zahlen zu erzeugen. */
	static boolean numberMatches(long expected, String rawInput) {
		String value = plain(rawInput).replace(" ", "").replace("_", "");
		if (value.startsWith("=")) {
			value = value.substring(1);
		}
		value = TRAILING.matcher(value).replaceAll("");
		// Separators are removed only when every group after the first has exactly three digits.
		// So "4.500" becomes 4500, while "4.5" or "45,00" fails the digit check below.
		if (value.matches("[+-]?\\d{1,3}([.,]\\d{3})+")) {
			value = value.replace(".", "").replace(",", "");
		}
		if (value.startsWith("+")) {
			value = value.substring(1);
		}
		// At most 18 digits keeps the value inside long range, so parseLong cannot overflow here.
		if (!value.matches("-?\\d{1,18}")) {
			return false;
		}
		try {
			return Long.parseLong(value) == expected;
		} catch (NumberFormatException impossible) {
			return false;
		}
	}
}
