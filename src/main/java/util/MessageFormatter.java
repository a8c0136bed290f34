package util;

/**
 * Small helpers for building message texts.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * The text repeated count times; empty for a count of zero or less.
     */
    public static String repeat(String text, int count) {
        if (text == null || count <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
