package filters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the characters of a set into a field: anything else typed or pasted is dropped.
 * Without a set every character is allowed.
 */
public class AllowedCharsFilter implements InputFilter {

    private String allowedChars;

    public void setAllowedChars(String allowedChars) {
        this.allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (allowedChars == null) {
            return null;
        }
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (allowedChars.indexOf(c) >= 0) {
                kept.append(c);
            }
        }
        // null keeps the input unchanged when nothing had to be dropped.
        return kept.length() == end - start ? null : kept.toString();
    }
}
