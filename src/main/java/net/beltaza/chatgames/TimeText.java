package net.beltaza.chatgames;

/**
 * Turns a number of seconds into text, e.g. {@code "1h 1m 1s"}.
 *
 * <p>Hours are omitted when they are zero, minutes when hours and minutes
 * are both zero; seconds always stand at the end: {@code "5s"},
 * {@code "1m 5s"}, {@code "1h 0m 5s"}.</p>
 */
final class TimeText {

    private TimeText() {
    }

    static String format(long seconds, String units) {
        // Units are separated by spaces in the order hours, minutes, seconds. A null or blank string
        // or a missing entry falls back to h, m, s.
        String[] parts = units == null || units.isBlank() ? new String[0] : units.trim().split("\\s+");
        String hours = parts.length > 0 ? parts[0] : "h";
        String minutes = parts.length > 1 ? parts[1] : "m";
        String secs = parts.length > 2 ? parts[2] : "s";

        // Negative input is treated as 0 and gives "0s". For example, 3661 gives "1h 1m 1s" and
        // 3605 gives "1h 0m 5s".
        long total = Math.max(0, seconds);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;

        StringBuilder text = new StringBuilder();
        if (h > 0) {
            text.append(h).append(hours).append(' ');
        }
        // Minutes are printed whenever hours are, even when they are zero.
        if (h > 0 || m > 0) {
            text.append(m).append(minutes).append(' ');
        }
        text.append(s).append(secs);
        return text.toString();
    }
}
