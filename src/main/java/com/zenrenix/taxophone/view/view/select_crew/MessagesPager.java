package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * The line of messages shown while a crew is searched for: each new message slides in from the
 * right while the previous one slides out to the left.
 */
public class MessagesPager extends FrameLayout {

    private static final long SLIDE_DURATION = 300;

    /**
     * The messages of the search, in the order they are shown.
     */
    public enum MessageType {
        SEARCHING(R.string.messages_pager_searching),
        WILL_NOTIFY(R.string.messages_pager_will_notify),
        KEEP_WAITING(R.string.messages_pager_keep_waiting);

        @StringRes
        private final int textRes;

        MessageType(@StringRes int textRes) {
            this.textRes = textRes;
        }

        /**
         * The type at the position; a position out of range gives the first type.
         */
        public static MessageType fromInt(int position) {
            MessageType[] types = values();
            return position >= 0 && position < types.length ? types[position] : types[0];
        }
    }

    private TextView current;
    private TextView next;

    public MessagesPager(Context context) {
        this(context, null);
    }

    public MessagesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = createLine(context);
        next = createLine(context);
        next.setVisibility(INVISIBLE);
        addView(current);
        addView(next);
    }

    private TextView createLine(Context context) {
        TextView line = new TextView(context);
        line.setGravity(Gravity.CENTER);
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.order_content_message_text_size));
        line.setTextColor(ContextCompat.getColor(context, R.color.dialog_text_primary));
        line.setMaxLines(2);
        line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        return line;
    }

    public String getMessage(MessageType type) {
        return getContext().getString(type.textRes);
    }

    /**
     * Slides the message in; the same message as the one shown is left as it is.
     */
    public void showMessage(String message) {
        if (message == null || message.contentEquals(current.getText())) {
            return;
        }
        stop();
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        final TextView outgoing = current;
        next.setText(message);
        next.setTranslationX(width);
        next.setVisibility(VISIBLE);
        next.animate().translationX(0).setDuration(SLIDE_DURATION).start();
        outgoing.animate().translationX(-width).setDuration(SLIDE_DURATION)
                .withEndAction(() -> {
                    outgoing.setVisibility(INVISIBLE);
                    outgoing.setTranslationX(0);
                })
                .start();
        current = next;
        next = outgoing;
    }

    /**
     * Fades the message shown now in again, e.g. when the pager comes back into view.
     */
    public void startAnimation() {
        current.setAlpha(0f);
        current.animate().alpha(1f).setDuration(SLIDE_DURATION).start();
    }

    /**
     * Stops the running slide and leaves the current message in place.
     */
    public void stop() {
        current.animate().cancel();
        next.animate().cancel();
        current.setTranslationX(0);
        current.setAlpha(1f);
        current.setVisibility(VISIBLE);
        next.setVisibility(INVISIBLE);
        next.setTranslationX(0);
    }
}
