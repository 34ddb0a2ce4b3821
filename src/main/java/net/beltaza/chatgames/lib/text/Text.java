package net.beltaza.chatgames.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholders and colour codes for chat text.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern SECTION = Pattern.compile("(?i)§x(§[0-9a-f]){6}|§[0-9a-fk-or]");

    private Text() {
    }

    /** Puts each value in for its {@code %key%}. */
    public static String apply(String text, Map<String, String> values) {
        String out = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return out;
    }

    /** Turns {@code &} codes into {@code §} codes, and {@code &#rrggbb} into {@code §x§r§r§g§g§b§b}. */
    public static String chat(String text) {
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char digit : hex.group(1).toCharArray()) {
                code.append('§').append(digit);
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        return CODE.matcher(out).replaceAll("§$1");
    }

    /** Removes {@code §} colour and format codes. */
    public static String strip(String text) {
        return SECTION.matcher(text).replaceAll("");
    }
}
