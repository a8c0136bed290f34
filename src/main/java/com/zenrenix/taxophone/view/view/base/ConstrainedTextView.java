package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view for short labels under buttons: setLimitedText shrinks the text size (down to
 * three quarters of the size set) until the label fits the view's width, and ends it with an
 * ellipsis if it still does not.
 */
public class ConstrainedTextView extends AppCompatTextView {

    private static final float MIN_SCALE = 0.75f;

    private float baseTextSize;
    private CharSequence limitedText;

    public ConstrainedTextView(Context context) {
        this(context, null);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseTextSize = getTextSize();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Shows the label, fitted to the width the view has (at once if laid out, else once it is).
     */
    public void setLimitedText(String text) {
        limitedText = text;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        setText(text);
        if (getWidth() > 0) {
            fitText(getWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (limitedText != null && w != oldw) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
            fitText(w);
        }
    }

    private void fitText(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || limitedText == null) {
            return;
        }
        float size = baseTextSize;
        float minSize = baseTextSize * MIN_SCALE;
        String longestLine = longestLine(limitedText.toString());
        TextPaint measurePaint = new TextPaint(getPaint());
        while (size > minSize) {
            measurePaint.setTextSize(size);
            if (measurePaint.measureText(longestLine) <= available) {
                break;
            }
            size -= 1f;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minSize));
    }

    private static String longestLine(String text) {
        String longest = "";
        for (String line : text.split("\n")) {
            if (line.length() > longest.length()) {
                longest = line;
            }
        }
        return longest;
    }
}
