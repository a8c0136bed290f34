package filters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Keeps a number field within its rules after every edit: only the given digits, a minus sign when
 * the minimum is below zero, one decimal separator and at most fractionLength digits after it (none
 * when it is 0), and no value above the maximum (a larger value is replaced by the maximum).
 * A value under the minimum is left alone, because it may be the start of a larger number.
 */
public class NumberTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String digits;
    private final String decimalSeparator;
    private final int fractionLength;
    private final double maxValue;
    private final double minValue;
    private boolean selfChange;

    public NumberTextWatcher(EditText editText, String digits, String decimalSeparator, int fractionLength,
                             double maxValue, double minValue) {
        this.editText = editText;
        this.digits = digits != null && !digits.isEmpty() ? digits : "0123456789";
        this.decimalSeparator = decimalSeparator != null && !decimalSeparator.isEmpty() ? decimalSeparator : ".";
        this.fractionLength = Math.max(0, fractionLength);
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        String text = s.toString();
        String fixed = fix(text);
        if (!fixed.equals(text)) {
            selfChange = true;
            editText.setText(fixed);
            editText.setSelection(fixed.length());
            selfChange = false;
        }
    }

    private String fix(String text) {
        StringBuilder result = new StringBuilder();
        boolean separatorSeen = false;
        int fractionDigits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-' && result.length() == 0 && minValue < 0) {
                result.append(c);
            } else if ((c == '.' || c == ',' || decimalSeparator.indexOf(c) >= 0) && fractionLength > 0) {
                if (!separatorSeen) {
                    separatorSeen = true;
                    result.append(decimalSeparator);
                }
            } else if (digits.indexOf(c) >= 0) {
                if (separatorSeen) {
                    if (fractionDigits >= fractionLength) {
                        continue;
                    }
                    fractionDigits++;
                }
                result.append(c);
            }
        }
        Double value = readValue(result.toString());
        if (value != null && maxValue > minValue && value > maxValue) {
            return writeValue(maxValue);
        }
        return result.toString();
    }

    private Double readValue(String text) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                plain.append((char) ('0' + Character.digit(c, 10)));
            } else if (c == '-') {
                plain.append(c);
            } else if (decimalSeparator.indexOf(c) >= 0) {
                plain.append('.');
            }
        }
        try {
            return plain.length() == 0 ? null : Double.parseDouble(plain.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String writeValue(double value) {
        String plain = BigDecimal.valueOf(value).setScale(fractionLength, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c >= '0' && c <= '9') {
                // The digits are written in the script of the allowed set (its first ten characters).
                result.append(digits.length() >= 10 ? digits.charAt(c - '0') : c);
            } else if (c == '.') {
                result.append(decimalSeparator);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
