package util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import java.text.MessageFormat;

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

    /**
     * The text with the characters from start (inclusive) to end (exclusive) in the colour;
     * bounds outside the text are clamped.
     */
    public static CharSequence colorize(String text, int start, int end, int color) {
        if (text == null) {
            return "";
        }
        SpannableString result = new SpannableString(text);
        int from = Math.max(0, Math.min(start, text.length()));
        int to = Math.max(from, Math.min(end, text.length()));
        if (to > from) {
            result.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * The text with its {0}, {1}, ... placeholders filled with the arguments. A text given no
     * arguments is returned as it is (its quotes and braces untouched); null gives "".
     */
    public static String format(String text, Object... args) {
        if (text == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
