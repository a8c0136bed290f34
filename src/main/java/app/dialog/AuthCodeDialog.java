/*
 * Shows an input dialog for editing one Requirement's value, as free text or as a number, and
 * hands the edited requirement back through CodeDialogListener. The caller sets the requirement,
 * its id and the listener before the view is created. onCreateView finds the views, and
 * bindRequirement then picks the input type, allowed keys, initial text and filters from the value
 * type. On OK, the text is trimmed (STR) or normalized and parsed (NUM), then stored with
 * setCurrentValue before the listener gets the requirement and requirementId. Cancel only reports
 * onDismiss. onResume sizes the window to 90% of the screen width over a transparent background.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.text.DecimalFormat;

import formatting.AmountFormatter;
import df.DeviceUtils;
import df.MathUtils;
import formatting.NumberFormats;
import utils.ScreenUtils;

import fragments.BaseDialogFragment;

import filters.AllowedCharsFilter;
import filters.DecimalInputFilter;
import filters.NumberTextWatcher;

public class AuthCodeDialog extends BaseDialogFragment {

    /**
     * Used only by fillInputText to render the initial numeric value; DECIMAL_FORMAT's minimum
     * fraction digits is reset there before each use.
     */
    private final DecimalFormat INTEGER_FORMAT = NumberFormats.integerFormat();
    private final DecimalFormat DECIMAL_FORMAT = NumberFormats.decimalFormat();

    private TextView commentView;
    private EditText codeInput;

    private TextView okButton;
    private TextView cancelButton;

    /**
     * Never read from the requirement itself; it is passed back unchanged as fieldId in
     * onValueConfirmed, and stays 0 if the setter is not called.
     */
    private int requirementId;
    @Nullable
    private Requirement requirement;
    @Nullable
    private CodeDialogListener listener;

    /**
     * Must be called before the listener fires; the id is only echoed back on OK.
     */
    public void setRequirementId(int requirementId) {
        this.requirementId = requirementId;
    }

    /**
     * Must be set before onCreateView, because bindRequirement reads it only once while the view
     * is built; setting it later does not rebind the inputs.
     */
    public void setRequirement(@NonNull Requirement requirement) {
        this.requirement = requirement;
    }

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View master_view = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog_auth, container, true);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        commentView = master_view.findViewById(R.id.card_auth_comment);
        codeInput = master_view.findViewById(R.id.card_auth_code);

        okButton = master_view.findViewById(R.id.card_auth_ok);
        cancelButton = master_view.findViewById(R.id.card_auth_cancel);

        // Runs after all four views are found, since the setup methods use them without null
        // checks.
        setupViews();

        return master_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // For example, a screen width of 1080 px gives a dialog width of 972 px; the height
        // follows the content.
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setupViews() {
        setupOkButton();
        setupCancelButton();
        // Binding comes after the buttons are wired, so a requirement with an unknown value type
        // still gets working OK and Cancel buttons.
        bindRequirement();
    }

    // Strips whitespace, uses '.' as the decimal separator and drops a trailing separator
    private String normalizeInput(@NonNull Editable s) {
        String s2 = s.toString().trim().replaceAll("[\\s]", "");
        s2 = s2.replaceAll("[,]", ".");
        // Example: " 1 234,5 " becomes "1234.5", and "12," becomes "12." and then "12". A lone "."
        // is kept, because the length must be above 1 before the trailing dot is cut.
        if (((s2.length() > 1) && s2.endsWith(".")) || s2.endsWith(",")) {
            s2 = s2.substring(0, s2.length() - 1);
        }
        return s2;
    }

    private String getSignPrefix(Requirement.Value v) {
        // Gives "-" only when the value's minimum is negative; bindRequirement appends it to the
        // digits the key listener accepts.
        return (v != null && v.getTypeNumMinValue() < 0) ? "-" : "";
    }

    /**
     * Returns the string limit only for STR values with a positive typeStrMaxLen, and 100000
     * otherwise, so the result is always positive.
     */
    private int getMaxLength() {

        if (requirement != null) {
            Requirement.Value v = requirement.getValue();
            if (v != null) {
                if (v.getValueType() == Requirement.ValueType.STR) {
                    int length = v.getTypeStrMaxLen();
                    if (length > 0) {
                        return length;
                    }
                }
            }
        }
        // no explicit limit for this requirement
        return 100000;
    }

    private void setupOkButton() {
        okButton.setOnClickListener(this::onOkClicked);
        okButton.setText(R.string.fragment_referral_code_checked_button);
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(this::onCancelClicked);
        cancelButton.setText(R.string.app_cancel);
    }

    private void bindRequirement() {
        // With no requirement nothing is bound; with a value type other than STR or NUM, only the
        // comment text is set.
        if (requirement != null) {

            commentView.setText(requirement.getName());

            Requirement.Value v = requirement.getValue();
            if (v != null) {

                if (v.getValueType() == Requirement.ValueType.STR) {
                    codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The text is set before the LengthFilter is installed, and TextView applies
                    // filters inside setText, so a longer stored string is not cut on display.
                    codeInput.setText(v.getStringValue());
                    int maxLen = getMaxLength();
                    if (maxLen > 0) {
                        codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLen)});
                    }
                } else

                if (v.getValueType() == Requirement.ValueType.NUM) {

                    // The decimal separator becomes an allowed key, and both separators are handed
                    // to NumberTextWatcher in applyInputFilters.
                    String separator = MathUtils.getDecimalSeparator();
                    String outSeparator = MathUtils.getOutputSeparator();

                    if (v.isDecimalValue()) {
                        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        // Example: a decimal value with minimum -5 and separator "," accepts the
                        // keys "0123456789,-".
                        codeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + separator + getSignPrefix(v)));
                    } else {
                        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        codeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + getSignPrefix(v)));
                    }

                    // Filling comes before applyInputFilters, so the initial text bypasses the new
                    // filters and does not trigger the NumberTextWatcher added afterwards.
                    fillInputText(requirement, codeInput);

                    applyInputFilters(requirement, codeInput, separator, outSeparator);
                }
            }
        }
    }

    private void fillInputText(@NonNull Requirement editedRequirement, @NonNull EditText editText) {
        Requirement.Value v = editedRequirement.getValue();
        if (v != null) {
            if (v.isDecimalValue()) {
                if (editedRequirement.getValue().isDecimalValue()) {
                    double currentValue = v.getDecimalValue();
                    String currentValueString = String.valueOf(currentValue);
                    // Precision is taken from the float cast of the value, so it reflects the
                    // float's digits rather than the double's.
                    int precision = MathUtils.getPrecision((float) currentValue);
                    // Values with no fractional digits are truncated to long and shown through
                    // INTEGER_FORMAT.
                    if (precision > 0) {
                        // A minimum of zero fraction digits keeps the formatter from padding
                        // trailing zeros; AmountFormatter gets the measured precision.
                        DECIMAL_FORMAT.setMinimumFractionDigits(0);
                        editText.setText(MathUtils.prepareDisplayText(new AmountFormatter(DECIMAL_FORMAT, precision).format(currentValueString, currentValue)));
                    } else
                        editText.setText(MathUtils.prepareDisplayText(INTEGER_FORMAT.format((long) currentValue)));
                }
                else {
                    editText.setText(MathUtils.prepareDisplayText(MathUtils.prepareDisplayText(String.valueOf(editedRequirement.getValue().getNumberValue()))));
                }

            } else
                if (v.getDecimalValue() != 0.0) {
                    editText.setText(MathUtils.prepareDisplayText(String.valueOf((long) v.getDecimalValue())));
                } else {
                    // Only when the decimal part is exactly 0.0 does the stored long number get
                    // used.
                    final long value = v.getNumberValue();
                    if (DeviceUtils.isNumberFormattingEnabled()) {
                        editText.setText(MathUtils.prepareDisplayText(String.valueOf(value)));
                    } else {
                        // When number formatting is off, the display text also goes through
                        // prepareRawText, since no NumberTextWatcher will be attached.
                        editText.setText(MathUtils.prepareRawText(MathUtils.prepareDisplayText(String.valueOf(value))));
                    }
                }
        }
    }

    /**
     * Precondition: the requirement's value is non-null, which bindRequirement checks before
     * calling this. setFilters replaces any filters already on the field.
     */
    private void applyInputFilters(@NonNull Requirement editedRequirement, @NonNull EditText editText, String separator, String outSeparator) {
        if (editedRequirement.getValue().isDecimalValue()) {
            editText.setFilters(new InputFilter[] {new DecimalInputFilter()});
            if (DeviceUtils.isNumberFormattingEnabled()) {
                // The watcher limits fraction digits to typeNumFracLen and the range to the
                // value's min and max; it is attached only when number formatting is enabled.
                editText.addTextChangedListener(
                        new NumberTextWatcher(editText, outSeparator, separator,
                                editedRequirement.getValue().getTypeNumFracLen(),
                                editedRequirement.getValue().getTypeNumMaxValue(),
                                editedRequirement.getValue().getTypeNumMinValue()));
            }
        } else {
            String allowed;

            // Sign support here comes from negativeValuesAllowed, while the key listener uses a
            // negative typeNumMinValue.
            if (editedRequirement.getValue().negativeValuesAllowed()) {
                allowed = "-" + outSeparator;
            } else {
                allowed = outSeparator;
            }
            AllowedCharsFilter filter = new AllowedCharsFilter();
            filter.setAllowedChars(allowed);
            editText.setFilters(new InputFilter[]{filter});

            if (DeviceUtils.isNumberFormattingEnabled()) {
                editText.addTextChangedListener(
                        new NumberTextWatcher(editText, outSeparator, separator,
                                0,
                                editedRequirement.getValue().getTypeNumMaxValue(),
                                editedRequirement.getValue().getTypeNumMinValue()));
            }
        }
    }

    private void onCancelClicked(View v) {
        // The requirement is left untouched on cancel; only the listener is told before the dialog
        // closes.
        if (listener != null) {
            listener.onDismiss();
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    private void onOkClicked(View v) {
        // Without a listener nothing is written back to the requirement; the dialog just closes.
        if (listener != null) {

            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.STR) {
                        value.setCurrentValue(codeInput.getText().toString().trim());
                    } else if (value.getValueType() == Requirement.ValueType.NUM) {

                        String s;

                        if (DeviceUtils.needsDigitNormalization()) {
                            // Example: "1 234,50" is first normalized to "1234.50", then its
                            // digits go through normalizeDigits on devices that need it, and only
                            // then is it parsed.
                            s = MathUtils.normalizeDigits(normalizeInput(codeInput.getText()));
                        } else {
                            s = normalizeInput(codeInput.getText());
                        }

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(MathUtils.parseDecimal(s));
                        } else {
                            requirement.getValue().setCurrentValue(MathUtils.parseInteger(s));
                        }
                    }
                }
            }

            // Called even when the requirement or its value is null or of another type, in which
            // case no value was changed.
            listener.onValueConfirmed(requirement, requirementId);
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setListener(@Nullable CodeDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onValueConfirmed is called from OK and onDismiss from Cancel; in this class, other ways of
     * closing the dialog call neither.
     */
    public interface CodeDialogListener {
        void onValueConfirmed(Requirement v, int fieldId);
        void onDismiss();
    }

}
