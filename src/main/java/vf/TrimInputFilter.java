package vf;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps whitespace out of the start of a text: spaces and line breaks typed or pasted before any
 * other character are dropped. Whitespace inside the text is kept.
 */
public class TrimInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only text inserted where everything before it is whitespace can start the result.
        for (int i = 0; i < dstart; i++) {
            if (!Character.isWhitespace(dest.charAt(i))) {
                return null;
            }
        }
        int first = start;
        while (first < end && Character.isWhitespace(source.charAt(first))) {
            first++;
        }
        if (first == start) {
            return null;
        }
        return source.subSequence(first, end);
    }
}
