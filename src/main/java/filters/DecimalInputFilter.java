package filters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field a decimal number while it is typed: an optional leading minus, digits, and at
 * most one decimal separator (a dot or a comma). An edit that would break this is refused.
 */
public class DecimalInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return isDecimal(result) ? null : "";
    }

    private static boolean isDecimal(String text) {
        boolean separatorSeen = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-' && i == 0) {
                continue;
            }
            if (c == '.' || c == ',') {
                if (separatorSeen) {
                    return false;
                }
                separatorSeen = true;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
