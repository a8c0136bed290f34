package util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import java.text.MessageFormat;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.util.regex.Pattern;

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


    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");

    /**
     * Whether the text holds HTML tags, e.g. "<p>Hi</p>"; plain text with a lone "<" does not.
     */
    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * An HTML page sized to the device, with one %s where the body content goes.
     */
    public static String getHtmlTemplate() {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head><body>%s</body></html>";
    }

    /**
     * Opens the link in a browser; without one, onNoBrowser runs.
     */
    public static void openUrl(Context context, String url, Runnable onNoBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            onNoBrowser.run();
        }
    }
}
