package widgets;

import android.text.InputFilter;
import android.text.Spanned;

import app.order.OrderController;

/**
 * Filter of the chat input: keeps the text within the chat's message length and drops the
 * "###" marker that wraps the app's own coordinate messages, so typed text is never sent as one.
 */
public class ChatInputFilter implements InputFilter {

    private static final String MARKER = "###";

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        String inserted = source.subSequence(start, end).toString();
        String kept = dest.subSequence(0, dstart).toString();
        String after = dest.subSequence(dend, dest.length()).toString();

        // Drop markers, also those made of the inserted text and its neighbours
        String filtered = inserted;
        String joined = kept + filtered + after;
        while (joined.contains(MARKER) && filtered.contains("#")) {
            filtered = filtered.substring(0, filtered.lastIndexOf('#'))
                    + filtered.substring(filtered.lastIndexOf('#') + 1);
            joined = kept + filtered + after;
        }

        // Cut to the room left in the message; no limit is known below 1
        int maxLength = OrderController.getInstance().getMaxMessageLength();
        int room = maxLength > 0 ? maxLength - (kept.length() + after.length()) : Integer.MAX_VALUE;
        if (room <= 0) {
            return "";
        }
        if (filtered.length() > room) {
            filtered = filtered.substring(0, room);
        }

        // null keeps the source as it is
        return filtered.equals(inserted) ? null : filtered;
    }
}
