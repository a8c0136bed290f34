/*
 * Turns a list of Requirement objects into RecyclerView rows, picking a row view for each value
 * type and binding it either as editable controls or as a read-only summary. getItemViewType
 * encodes each item as its ValueType ordinal; onCreateViewHolder decodes that number into a
 * CheckboxAttrView, NumberAttrView, TextAttrView or ListAttrView; RequirementViewHolder then finds
 * the child views that type needs and binds them. Mode decides the behaviour: PARAMS enables
 * editing, step buttons and click callbacks, while STATUS and HISTORY hide controls and trim
 * right-hand spacing. Edits from checkboxes, number fields and text fields are written into the
 * Requirement and stored back into the same list that getRequirements returns. Binding reads the
 * mode and list current at that moment, so setMode and setRequirements affect only rows bound
 * afterwards.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import attrs.CheckboxAttrView;
import attrs.ListAttrView;
import attrs.NumberAttrView;
import attrs.TextAttrView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import formatting.AmountFormatter;
import df.DeviceUtils;
import df.MathUtils;
import util.MessageFormatter;
import formatting.NumberFormats;
import utils.ScreenUtils;

import time.TimeProvider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import base.AdapterBase;

import filters.AllowedCharsFilter;
import filters.DecimalInputFilter;
import filters.NumberTextWatcher;

public class RequirementAdapter extends AdapterBase {
    /**
     * Shared by every row: integerFormat renders whole numbers and decimalFormat feeds
     * AmountFormatter for fractional values. setFormattedNumber sets decimalFormat's minimum
     * fraction digits, and that setting persists for later rows and for bindList.
     */
    private final DecimalFormat integerFormat = NumberFormats.integerFormat();
    private final DecimalFormat decimalFormat = NumberFormats.decimalFormat();
    /**
     * Used to build the row views and to resolve colours, drawables, dimensions and integer
     * resources.
     */
    private final Context context;

    /**
     * PARAMS is the editable mode. STATUS and HISTORY are the two summary modes tested by
     * isSummaryMode, in which inputs are disabled and step buttons and arrows are hidden.
     */
    public enum Mode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /**
     * Direction of a tap on the minus (SUB) or plus (ADD) button of a numeric row, consumed by
     * stepValue.
     */
    public enum StepDirection {
        ADD,
        SUB
    }

    /**
     * Receives taps on the clickable area of NUM and STR rows in PARAMS mode; selection carries
     * the adapter position of the tapped row.
     */
    public interface SelectionListener {
        void onRequirementSelected(Requirement requirement, int selection);
    }

    /**
     * Raw list of Requirement items, kept by reference. Bound rows write edited requirements back
     * into it with set, so the list the caller passed in sees the edits.
     */
    private List requirements;
    /**
     * Read on every bind and by the empty-value check. A null mode matches neither PARAMS nor the
     * summary modes, so rows are not editable and also get no right-edge trimming.
     */
    private Mode mode;
    private SelectionListener listener;

    public RequirementAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the same list instance passed to setRequirements, including any values changed by
     * the row editors.
     */
    public List getRequirements() {
        return this.requirements;
    }

    /**
     * viewType is a ValueType ordinal from getItemViewType, and typeForIndex turns it back into a
     * type. Any number it does not know, such as the -1 reported for a null item, ends in a
     * RuntimeException. NUM_LIST, ENUM, DATE and DATE_TIME share the list-style view and differ
     * only in how they are bound.
     */
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Requirement.ValueType valueType = this.typeForIndex(viewType);
        View requirementView;
        if (valueType == null) {
            throw new RuntimeException();
        } else {
            switch (valueType) {
                case BOOL:
                    requirementView = new CheckboxAttrView(this.context);
                    break;
                case NUM:
                    requirementView = new NumberAttrView(this.context);
                    break;
                case STR:
                    requirementView = new TextAttrView(this.context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    requirementView = new ListAttrView(this.context);
                    break;
                default:
                    requirementView = null;
                    break;
            }
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the list width and sizes
        // its height to its content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        requirementView.setLayoutParams(layoutParams);

        // The view type is passed on so the holder knows which child views to look up.
        return new RequirementViewHolder(requirementView, viewType);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Only stores the reference; no change notification is sent from here.
     */
    public void setRequirements(List requirements) {
        this.requirements = requirements;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Marking the holder non-recyclable keeps RecyclerView from rebinding it to another position.
     * Each bind attaches listeners and text watchers that capture this requirement and this
     * position. With a null list nothing is bound.
     */
    public void bindRequirement(RequirementViewHolder holder, int position) {
        if (this.requirements != null) {
            holder.setIsRecyclable(false);
            holder.bindValue((Requirement) this.requirements.get(position), position);
        }

    }

    /**
     * Zero rows while no list has been set.
     */
    @Override
    public int getItemCount() {
        return this.requirements != null ? this.requirements.size() : 0;
    }

    /**
     * Returns the ordinal of the item's ValueType, the same number typeForIndex later decodes.
     * Returns -1 when the list is unset or the item is null.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.requirements != null) {
            Requirement requirement = (Requirement) this.requirements.get(position);
            if (requirement != null) {
                return requirement.getValue().getValueType().ordinal();
            }
        }

        return -1;
    }

    /**
     * Every holder this adapter creates is a RequirementViewHolder, so the cast holds for its own
     * rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRequirement((RequirementViewHolder) holder, position);
    }

    // View types are the ordinals of Requirement.ValueType
    private Requirement.ValueType typeForIndex(int index) {
        // The cases must follow the declaration order of ValueType, since getItemViewType encodes
        // types with ordinal(). Unknown indexes give null, which onCreateViewHolder turns into an
        // exception.
        switch (index) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }
    }

    /**
     * Used in summary modes so the number sits flush right once the step buttons are hidden.
     */
    private void alignTextRight(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }

    }

    /**
     * Assumes the view's layout params are MarginLayoutParams, otherwise the cast throws.
     * requestLayout makes the zero margin take effect on the next layout pass.
     */
    private void clearRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.rightMargin = 0;
            view.setLayoutParams(params);
            view.requestLayout();
        }

    }

    /**
     * Only TextView subclasses, EditText included, are changed; other views and null are ignored.
     * Left, top and bottom padding are kept.
     */
    private void clearRightPadding(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), 0, tv.getPaddingBottom());
        }

    }

    /**
     * A null requirement is styled as empty.
     */
    private Typeface typefaceFor(Requirement requirement) {
        if (requirement != null) {
            return this.isEmptyValue(requirement) ? Fonts.emptyValueTypeface : Fonts.valueTypeface;
        } else {
            return Fonts.emptyValueTypeface;
        }
    }

    /**
     * A value can count as empty only in PARAMS mode: a BOOL that is false, or a STR, DATE or
     * DATE_TIME whose string is non-null and empty. NUM, NUM_LIST and ENUM values, and every value
     * in STATUS or HISTORY, are never empty. Example: in PARAMS an unchecked checkbox row gets the
     * empty typeface and muted colour, while the same row in HISTORY does not.
     */
    private boolean isEmptyValue(Requirement requirement) {
        boolean emptyValue = false;
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            Requirement.ValueType valueType = value.getValueType();
            if (this.mode == Mode.PARAMS && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()) || ((valueType == Requirement.ValueType.STR || valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) && value.getStringValue() != null && value.getStringValue().isEmpty()))) {
                emptyValue = true;
            }
        }

        return emptyValue;
    }

    /**
     * Summary modes trigger the right-edge trimming in bindDate, bindList, bindNumber and
     * bindString.
     */
    private boolean isSummaryMode() {
        return this.mode == Mode.STATUS || this.mode == Mode.HISTORY;
    }

    /**
     * Taps are dropped while no listener is set.
     */
    private void notifyChanged(Requirement requirement, int position) {
        if (this.listener != null) {
            this.listener.onRequirementSelected(requirement, position);
        }

    }

    /**
     * Holds the child views of one row and binds them according to the row's value type and the
     * adapter's current mode.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView nameView;
        /**
         * Which fields get filled depends on the constructor's type; the rest stay null. BOOL
         * fills checkbox. NUM fills the step buttons, valueEdit and clickableView. List and date
         * rows fill valueText and arrowView. STR fills textEdit and clickableView.
         */
        private ImageView checkbox;
        private View minusButton;
        private EditText valueEdit;
        private View plusButton;
        private TextView valueText;
        private ImageView arrowView;
        private View clickableView;
        private EditText textEdit;

        /**
         * R.id.root and R.id.attr_name are looked up for every type. NUM_LIST, ENUM, DATE and
         * DATE_TIME all use the same value text and arrow ids, since they share ListAttrView.
         */
        private RequirementViewHolder(View view, int type) {
            super(view);
            this.rootView = view.findViewById(R.id.root);
            this.nameView = view.findViewById(R.id.attr_name);
            if (type == Requirement.ValueType.BOOL.ordinal()) {
                this.checkbox = view.findViewById(R.id.image_view);
            } else if (type == Requirement.ValueType.NUM.ordinal()) {
                this.minusButton = view.findViewById(R.id.value_minus);
                this.valueEdit = view.findViewById(R.id.number_value);
                this.plusButton = view.findViewById(R.id.value_plus);
                this.clickableView = view.findViewById(R.id.attr_clickable);
            } else if (type == Requirement.ValueType.NUM_LIST.ordinal()) {
                this.valueText = view.findViewById(R.id.attr_value);
                this.arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if (type == Requirement.ValueType.ENUM.ordinal()) {
                this.valueText = view.findViewById(R.id.attr_value);
                this.arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if (type == Requirement.ValueType.DATE.ordinal()) {
                this.valueText = view.findViewById(R.id.attr_value);
                this.arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if (type == Requirement.ValueType.DATE_TIME.ordinal()) {
                this.valueText = view.findViewById(R.id.attr_value);
                this.arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if (type == Requirement.ValueType.STR.ordinal()) {
                this.textEdit = view.findViewById(R.id.attr_text);
                this.clickableView = view.findViewById(R.id.attr_clickable);
            }

        }

        /**
         * Styles the name from the empty-value check, limits it to the line count taken from an
         * integer resource, and then hands off to the type-specific binder. In PARAMS mode list
         * and date rows get the adapter's item click listener on the whole row; checkbox, number
         * and text rows set their own listeners.
         */
        private void bindValue(Requirement requirement, int position) {
            this.nameView.setTextColor(this.resolveTextColor(requirement));
            this.nameView.setText(requirement.getName());
            this.nameView.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
            int maxLines = RequirementAdapter.this.context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            this.ellipsizeLines(this.nameView, maxLines);
            switch (requirement.getValue().getValueType()) {
                case BOOL:
                    this.bindBoolean(requirement, position);
                    break;
                case NUM:
                    this.bindNumber(requirement, this.clickableView, position);
                    break;
                case STR:
                    this.bindString(requirement, this.nameView, this.textEdit, this.clickableView, position);
                    break;
                case NUM_LIST:
                case ENUM:
                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        RequirementAdapter.this.setItemClickListener(this.rootView, position);
                    }

                    this.bindList(requirement);
                    break;
                case DATE:
                case DATE_TIME:
                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        RequirementAdapter.this.setItemClickListener(this.rootView, position);
                    }

                    this.bindDate(requirement);
            }

        }

        /**
         * In PARAMS the checked icon keeps its own colours. In other modes it is tinted with the
         * disabled accent colour so it reads as not editable.
         */
        private Drawable getCheckedDrawable() {
            return RequirementAdapter.this.mode == Mode.PARAMS ?
                    BitmapUtils.getDrawable(RequirementAdapter.this.context, R.drawable.ic_checkbox_checked) :
                    BitmapUtils.getDrawableWithColor(RequirementAdapter.this.context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        /**
         * Empty values and a null requirement get the muted history colour, anything else the
         * title colour. Callers compare this result with the current colour to skip restyling when
         * nothing changed.
         */
        private int resolveTextColor(Requirement requirement) {
            return requirement != null ?
                    (RequirementAdapter.this.isEmptyValue(requirement) ?
                            ContextCompat.getColor(RequirementAdapter.this.context, R.color.order_history_text_color) :
                            ContextCompat.getColor(RequirementAdapter.this.context, R.color.toolbar_title_text_color)) :
                    ContextCompat.getColor(RequirementAdapter.this.context, R.color.order_history_text_color);
        }

        /**
         * When the current value is null the checkbox is left invisible and gets no click
         * listener.
         */
        private void bindBoolean(Requirement requirement, int item) {
            if (this.checkbox != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    this.bindCheckboxImage(requirement);
                    this.bindCheckboxClick(requirement, item);
                } else {
                    this.checkbox.setVisibility(View.INVISIBLE);
                }
            }

        }

        /**
         * Unchecked boxes are tinted with the accent colour in every mode.
         */
        private void bindCheckboxImage(Requirement requirement) {
            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = this.getCheckedDrawable();
                this.checkbox.setImageDrawable(drawable);
            } else {
                Drawable drawable = BitmapUtils.getDrawableWithColor(RequirementAdapter.this.context, R.drawable.ic_checkbox_unchecked, R.color.accent);
                this.checkbox.setImageDrawable(drawable);
            }

        }

        /**
         * Outside PARAMS no listener is set, so the box cannot be toggled.
         */
        private void bindCheckboxClick(Requirement requirement, int item) {
            if (RequirementAdapter.this.mode == Mode.PARAMS) {
                this.checkbox.setOnClickListener((view) -> this.toggleCheckbox(requirement, item, view));
            }

        }

        /**
         * Flips the boolean, stores the requirement back at its position and redraws the box.
         * Because a false BOOL counts as empty in PARAMS, the name is restyled when the flip moves
         * it between empty and filled. Example: checking an unchecked box switches the name from
         * the muted colour to the title colour.
         */
        private void toggleCheckbox(Requirement requirement, int item, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (RequirementAdapter.this.requirements != null) {
                RequirementAdapter.this.requirements.set(item, requirement);
            }

            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = this.getCheckedDrawable();
                this.checkbox.setImageDrawable(drawable);
            } else {
                Drawable drawable = BitmapUtils.getDrawableWithColor(RequirementAdapter.this.context, R.drawable.ic_checkbox_unchecked, R.color.accent);
                this.checkbox.setImageDrawable(drawable);
            }

            // Style is reapplied only when the resolved colour differs from the one currently
            // shown.
            if (this.nameView.getCurrentTextColor() != this.resolveTextColor(requirement)) {
                this.nameView.setTextColor(this.resolveTextColor(requirement));
                this.nameView.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
            }

        }

        /**
         * A listener is attached only when every argument and the value are present; otherwise the
         * button keeps whatever listener it had.
         */
        private void bindStepButton(View button, EditText editText, StepDirection direction, Requirement requirement, String decimalSeparator) {
            if (button != null && editText != null && direction != null && requirement != null && requirement.getValue() != null) {
                button.setOnClickListener((view) -> this.stepValue(requirement, direction, editText, decimalSeparator, view));
            }

        }

        // Steps the value by its increment, clamping it to the allowed range
        private void stepValue(Requirement requirement, StepDirection direction, EditText target, String decimalSeparator, View view) {
            // Decimal values are stepped as floats against strict bounds, so a result that lands
            // exactly on a bound goes through the clamping branch. Whole-number values use
            // inclusive bounds. Example for whole numbers: value 5, increment 2 and max 6 give 7,
            // which is above the max, so ADD stores 6; SUB from 1 with min 0 gives -1 and stores
            // 0.
            if (requirement.getValue().isDecimalValue()) {
                double currentValue = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();
                // The sum is cast to float before the comparison, so the bounds check sees the
                // float-rounded value.
                float nextValue = (float) (direction == StepDirection.ADD ? currentValue + increment : currentValue - increment);
                if (nextValue < maxValue && nextValue > minValue) {
                    requirement.getValue().setCurrentValue(nextValue);
                } else if (direction == StepDirection.ADD) {
                    requirement.getValue().setCurrentValue(maxValue);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                }

                // Setting the text also fires the field's text watchers, which parse it back into
                // the requirement.
                this.setFormattedNumber(requirement, target);
            } else {
                // The bounds and increment are stored as doubles and truncated to long here, so an
                // increment of 2.9 steps by 2.
                long currentValue = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long increment = (long) requirement.getValue().getTypeNumIncrement();
                long nextValue = direction == StepDirection.ADD ? currentValue + increment : currentValue - increment;
                if (nextValue <= maxValue && nextValue >= minValue) {
                    requirement.getValue().setCurrentValue(nextValue);
                } else if (direction == StepDirection.ADD) {
                    requirement.getValue().setCurrentValue(maxValue);
                } else {
                    requirement.getValue().setCurrentValue(minValue);
                }

                // setFormattedDecimal takes its whole-number branch here, because the value is not
                // decimal.
                this.setFormattedDecimal(requirement, target, decimalSeparator);
            }

        }

        /**
         * The stored number is passed to Date.setTime, so it is milliseconds since the epoch; zero
         * or a negative value shows an em dash. DATE prints day.month.year, and DATE_TIME adds
         * hours and minutes, plus seconds when the value asks for them. The arrow is shown only in
         * PARAMS, the mode in which bindValue makes the row clickable.
         */
        private void bindDate(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = this.resolveTextColor(requirement);
                Typeface typeface = RequirementAdapter.this.typefaceFor(requirement);
                this.valueText.setTextColor(textColor);
                if (typeface != null) {
                    this.valueText.setTypeface(typeface);
                }

                Requirement.Value value = requirement.getValue();
                TimeProvider timeProvider = TimeProvider.getInstance();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    String text;
                    if (valueType == Requirement.ValueType.DATE) {
                        long longValue = value.getNumberValue();
                        if (longValue > 0L) {
                            Date date = new Date();
                            date.setTime(longValue);
                            text = timeProvider.formatDate(date, "dd.MM.yyyy");
                            this.valueText.setText(text);
                        } else {
                            this.valueText.setText("—");
                        }
                    } else if (valueType == Requirement.ValueType.DATE_TIME) {
                        long longValue = value.getNumberValue();
                        if (longValue > 0L) {
                            Date date = new Date();
                            date.setTime(longValue);
                            if (value.isUseSecondsForDateTime()) {
                                text = timeProvider.formatDate(date, "dd.MM.yyyy HH:mm:ss");
                                this.valueText.setText(text);
                            } else {
                                text = timeProvider.formatDate(date, "dd.MM.yyyy HH:mm");
                                this.valueText.setText(text);
                            }
                        } else {
                            this.valueText.setText("—");
                        }
                    }

                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        this.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        this.arrowView.setVisibility(View.GONE);
                    }
                }

                // In summary modes the value text loses its right margin and padding, so it sits
                // against the row's edge with the arrow gone.
                if (RequirementAdapter.this.isSummaryMode()) {
                    RequirementAdapter.this.clearRightMargin(this.valueText);
                    RequirementAdapter.this.clearRightPadding(this.valueText);
                }
            }

        }

        /**
         * NUM_LIST values are numbers shown through the shared formats. ENUM values are shown as
         * their string, or as an em dash when that string is empty. Other types set no text here.
         */
        private void bindList(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = this.resolveTextColor(requirement);
                Typeface typeface = RequirementAdapter.this.typefaceFor(requirement);
                this.valueText.setTextColor(textColor);
                this.valueText.setTypeface(typeface);
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    String text;
                    // Example: 3.0 truncates to 3 with no remainder and prints through
                    // integerFormat. 2.5 leaves 0.5, so AmountFormatter formats it with the
                    // precision MathUtils reports for the float value.
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        double doubleValue = value.getDecimalValue();
                        int integerValue = (int) doubleValue;
                        if (doubleValue - (double) integerValue == 0.0) {
                            text = RequirementAdapter.this.integerFormat.format(integerValue);
                            this.valueText.setText(text);
                        } else {
                            String tempString = String.valueOf(doubleValue);
                            if (!TextUtils.isEmpty(tempString)) {
                                int maxFractionLength = MathUtils.getPrecision((float) doubleValue);
                                AmountFormatter formatter = new AmountFormatter(RequirementAdapter.this.decimalFormat, maxFractionLength);
                                text = formatter.format(tempString, doubleValue);
                                this.valueText.setText(text);
                            }
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        text = value.getStringValue();
                        if (TextUtils.isEmpty(text)) {
                            text = "—";
                        }

                        this.valueText.setText(text);
                    }

                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        this.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        this.arrowView.setVisibility(View.GONE);
                    }
                }

                if (RequirementAdapter.this.isSummaryMode()) {
                    RequirementAdapter.this.clearRightMargin(this.valueText);
                    RequirementAdapter.this.clearRightPadding(this.valueText);
                }
            }

        }

        // Once laid out, cuts the text to the given number of lines and ends it with an ellipsis
        private void ellipsizeLines(TextView textView, int targetLines) {
            // The layout listener removes itself on its first call, so the trim runs once per
            // bind, after the text has a Layout. Overlong text is cut at the end of the last
            // allowed line minus targetLines characters, trimmed and given "…". For example, with
            // 2 lines and a second line ending at index 40, characters 0 to 37 are kept. Shorter
            // text fixes the view's height to its actual line count.
            ViewTreeObserver vto = textView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = textView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    String newString;
                    if (textView.getLineCount() > targetLines) {
                        int toIndex = textView.getLayout().getLineEnd(targetLines - 1);
                        String tmpString = textView.getText().subSequence(0, toIndex - targetLines).toString().trim();
                        newString = tmpString + "…";
                        textView.setText(newString);
                        textView.setLines(targetLines);
                    } else {
                        textView.setLines(textView.getLineCount());
                    }

                }
            });
        }

        /**
         * Runs only when the minus button, the field and the plus button were all found. The order
         * matters: filters and the formatting watcher are attached first, the stored value is then
         * shown, and only after that is addValueWatcher attached. Showing the stored value
         * therefore does not write it back into the requirement.
         */
        private void bindNumber(Requirement requirement, View clickableView, int item) {
            if (this.minusButton != null && this.valueEdit != null && this.plusButton != null) {
                this.valueEdit.setTextColor(this.resolveTextColor(requirement));
                this.valueEdit.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
                if (requirement.getValue() != null) {
                    // decimalSeparator steers the display formatting, and digitsFilter becomes the
                    // allowed character set of the whole-number filter and the formatting watcher.
                    String decimalSeparator = MathUtils.getDecimalSeparator();
                    String digitsFilter = MathUtils.getOutputSeparator();
                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        this.bindStepButton(this.minusButton, this.valueEdit, StepDirection.SUB, requirement, decimalSeparator);
                    } else {
                        this.minusButton.setVisibility(View.GONE);
                    }

                    if (RequirementAdapter.this.mode == Mode.PARAMS) {
                        this.bindStepButton(this.plusButton, this.valueEdit, StepDirection.ADD, requirement, decimalSeparator);
                    } else {
                        this.plusButton.setVisibility(View.GONE);
                    }

                    this.setSelectAllBehavior(this.valueEdit);
                    this.limitMaxWidth(this.valueEdit);
                    this.setNumberFilters(requirement, this.valueEdit, decimalSeparator, digitsFilter);
                    this.setFormattedNumber(requirement, this.valueEdit);
                    this.addValueWatcher(requirement, item, this.valueEdit);
                    // Outside PARAMS the field is disabled and both step buttons are hidden.
                    this.valueEdit.setEnabled(RequirementAdapter.this.mode == Mode.PARAMS);
                    // Tapping the clickable area reports this requirement and its position to the
                    // listener.
                    if (RequirementAdapter.this.mode == Mode.PARAMS && clickableView != null) {
                        clickableView.setOnClickListener((view) -> this.openRequirement(requirement, item, view));
                    }

                    // Summary rows align the number right and drop its right margin and padding,
                    // since the step buttons are gone.
                    if (RequirementAdapter.this.isSummaryMode()) {
                        RequirementAdapter.this.alignTextRight(this.valueEdit);
                        RequirementAdapter.this.clearRightMargin(this.valueEdit);
                        RequirementAdapter.this.clearRightPadding(this.valueEdit);
                    }
                }

            }
        }

        /**
         * Forwards the tap to the listener with the requirement and the position captured at bind
         * time.
         */
        private void openRequirement(Requirement requirement, int item, View view) {
            RequirementAdapter.this.notifyChanged(requirement, item);
        }

        /**
         * A stored empty or null string leaves the field's existing text in place. The length
         * filter replaces the field's filters with a single limit of getTypeStrMaxLen characters,
         * and in PARAMS the clickable area reports taps to the listener.
         */
        private void bindString(Requirement requirement, TextView nameText, EditText editText, View clickableView, int item) {
            if (requirement != null && requirement.getValue() != null && editText != null) {
                nameText.setTextColor(this.resolveTextColor(requirement));
                nameText.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
                String currentValue = requirement.getValue().getStringValue();
                if (!TextUtils.isEmpty(currentValue)) {
                    editText.setText(currentValue);
                }

                if (RequirementAdapter.this.mode == Mode.PARAMS && clickableView != null) {
                    clickableView.setOnClickListener((view) -> this.openTextRequirement(requirement, item, view));
                }

                // The watcher is attached after the stored text is set, so that setText does not
                // write the value back.
                this.addTextWatcher(requirement, editText, item);
                editText.setEnabled(RequirementAdapter.this.mode == Mode.PARAMS);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});
                if (RequirementAdapter.this.isSummaryMode()) {
                    RequirementAdapter.this.clearRightMargin(editText);
                    RequirementAdapter.this.clearRightPadding(editText);
                }
            }

        }

        private void openTextRequirement(Requirement requirement, int item, View view) {
            RequirementAdapter.this.notifyChanged(requirement, item);
        }

        /**
         * Used after whole-number steps. For a decimal value, the float text has its dots replaced
         * by the locale separator when that separator is not "." and is missing from the text. The
         * count of digits after the separator is then compared with getTypeNumFracLen, and zeros
         * are appended when there are fewer. For a whole number, the text goes only through
         * prepareDisplayText when number formatting is enabled, and through prepareRawText as well
         * when it is not.
         */
        private void setFormattedDecimal(Requirement requirement, EditText editText, String decimalSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                // Holds a count of fraction digits in the decimal branch and the value itself in
                // the whole-number branch.
                long currentValue;
                String tempString;
                if (value.isDecimalValue()) {
                    double decimalValue = value.getDecimalValue();
                    tempString = String.valueOf((float) decimalValue);
                    if (!TextUtils.isEmpty(tempString) && !tempString.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        tempString = tempString.replaceAll("[.]", decimalSeparator);
                        int separatorIdx = tempString.indexOf(decimalSeparator);
                        currentValue = tempString.substring(separatorIdx + 1).length();
                        int typeNumFracLen;
                        if ((long) (typeNumFracLen = value.getTypeNumFracLen()) > currentValue) {
                            tempString = tempString + MessageFormatter.repeat("0", typeNumFracLen - separatorIdx);
                        }

                        editText.setText(MathUtils.prepareDisplayText(tempString));
                    } else {
                        editText.setText(MathUtils.prepareDisplayText(tempString));
                    }
                } else {
                    currentValue = value.getNumberValue();
                    if (DeviceUtils.isNumberFormattingEnabled()) {
                        editText.setText(MathUtils.prepareDisplayText(String.valueOf(currentValue)));
                    } else {
                        editText.setText(MathUtils.prepareRawText(MathUtils.prepareDisplayText(String.valueOf(currentValue))));
                    }
                }
            }

        }

        /**
         * Used at bind time and after decimal steps. A decimal value with a nonzero precision goes
         * through AmountFormatter on the shared decimalFormat, after that format's minimum
         * fraction digits are set to 0. Whole numbers follow the same formatting-enabled switch as
         * setFormattedDecimal.
         */
        private void setFormattedNumber(Requirement requirement, EditText editText) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String tempString;
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        double decimalValue = value.getDecimalValue();
                        tempString = String.valueOf(decimalValue);
                        int maxFractionLength = MathUtils.getPrecision((float) decimalValue);
                        if (maxFractionLength > 0) {
                            RequirementAdapter.this.decimalFormat.setMinimumFractionDigits(0);
                            AmountFormatter formatter = new AmountFormatter(RequirementAdapter.this.decimalFormat, maxFractionLength);
                            String result = formatter.format(tempString, (double) decimalValue);
                            editText.setText(MathUtils.prepareDisplayText(result));
                        } else {
                            // A value with no fraction digits is shown through the integer format
                            // after truncation to long.
                            tempString = RequirementAdapter.this.integerFormat.format((long) decimalValue);
                            editText.setText(MathUtils.prepareDisplayText(tempString));
                        }
                    } else {
                        tempString = String.valueOf(requirement.getValue().getNumberValue());
                        editText.setText(MathUtils.prepareDisplayText(tempString));
                    }
                } else {
                    long currentValue = value.getNumberValue();
                    if (DeviceUtils.isNumberFormattingEnabled()) {
                        editText.setText(MathUtils.prepareDisplayText(String.valueOf(currentValue)));
                    } else {
                        editText.setText(MathUtils.prepareRawText(MathUtils.prepareDisplayText(String.valueOf(currentValue))));
                    }
                }
            }

        }

        /**
         * Caps the number field at half the screen width minus two control widths and four small
         * margins, all in pixels since getDimension returns pixels. Example: a 1080 px screen, 120
         * px controls and 8 px margins give 540 - 240 - 32 = 268 px.
         */
        private void limitMaxWidth(EditText valueEdit) {
            int controlWidth = (int) RequirementAdapter.this.context.getResources().getDimension(R.dimen.attr_number_control_size);
            int valueEditMaxWidth = ScreenUtils.getScreenWidth() / 2 - controlWidth * 2 - (int) RequirementAdapter.this.context.getResources().getDimension(R.dimen.small_margin) * 4;
            valueEdit.setMaxWidth(valueEditMaxWidth);
        }

        /**
         * After each edit the text is normalized, its digits are converted when the device needs
         * it, and it is parsed as a decimal or a whole number according to the value type. The
         * requirement is then stored back at its position. The name and the field are restyled
         * only when the resolved colour differs from the current one.
         */
        private void addValueWatcher(Requirement requirement, int position, EditText valueEdit) {
            valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Edits made while no list is set are not stored in the requirement.
                    if (RequirementAdapter.this.requirements != null) {
                        String text;
                        if (DeviceUtils.needsDigitNormalization()) {
                            text = MathUtils.normalizeDigits(RequirementViewHolder.this.normalizeInput(s));
                        } else {
                            text = RequirementViewHolder.this.normalizeInput(s);
                        }

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(MathUtils.parseDecimal(text));
                        } else {
                            requirement.getValue().setCurrentValue(MathUtils.parseInteger(text));
                        }

                        RequirementAdapter.this.requirements.set(position, requirement);
                        if (nameView.getCurrentTextColor() != resolveTextColor(requirement)) {
                            nameView.setTextColor(resolveTextColor(requirement));
                            nameView.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
                        }

                        if (valueEdit.getCurrentTextColor() != resolveTextColor(requirement)) {
                            valueEdit.setTextColor(resolveTextColor(requirement));
                            valueEdit.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
                        }
                    }

                }
            });
        }

        // Strips whitespace, turns commas into dots and drops a trailing separator
        private String normalizeInput(Editable editable) {
            // Example: " 1 234,5 " becomes "1234.5", and "12," becomes "12". A lone "." is
            // returned unchanged, because the trailing-dot removal needs more than one character.
            String newString = editable.toString().trim().replaceAll("[\\s]", "").replaceAll("[,]", ".");
            if ((newString.length() <= 1 || !newString.endsWith(".")) && !newString.endsWith(",")) {
                return newString;
            } else {
                newString = newString.substring(0, newString.length() - 1);
                return newString;
            }
        }

        /**
         * A tap refocuses the field and selects its whole value, so the next keystroke replaces
         * it. Gaining focus in any other way also selects everything.
         */
        private void setSelectAllBehavior(EditText valueEdit) {
            valueEdit.setOnClickListener((view) -> {
                focusAndSelectAll(valueEdit, view);
            });
            valueEdit.setOnFocusChangeListener((view, hasFocus) -> {
                selectAllOnFocus(valueEdit, view, hasFocus);
            });
        }

        /**
         * Clearing focus first lets requestFocus register a fresh focus change even on a field
         * that already had focus.
         */
        private static void focusAndSelectAll(EditText valueEdit, View view) {
            if (valueEdit.getText() != null) {
                valueEdit.clearFocus();
                valueEdit.requestFocus();
                valueEdit.selectAll();
            }

        }

        private static void selectAllOnFocus(EditText valueEdit, View view, boolean hasFocus) {
            if (hasFocus && valueEdit.getText() != null) {
                valueEdit.selectAll();
            }

        }

        /**
         * Decimal fields get DecimalInputFilter. Whole-number fields get an AllowedCharsFilter of
         * digitsFilter, with "-" prepended when negative values are allowed. Either filter
         * replaces any earlier filters. When number formatting is enabled, a NumberTextWatcher is
         * also added with the value's max and min and a fraction length: the value's own for
         * decimals and 0 for whole numbers.
         */
        private void setNumberFilters(Requirement requirement, EditText valueEdit, String decimalSeparator, String digitsFilter) {
            if (requirement.getValue().isDecimalValue()) {
                valueEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});
                if (DeviceUtils.isNumberFormattingEnabled()) {
                    valueEdit.addTextChangedListener(new NumberTextWatcher(valueEdit, digitsFilter, decimalSeparator, requirement.getValue().getTypeNumFracLen(), requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
            } else {
                String resultDigitsFilter;
                if (requirement.getValue().negativeValuesAllowed()) {
                    String negativeSign = "-";
                    resultDigitsFilter = negativeSign + digitsFilter;
                } else {
                    resultDigitsFilter = digitsFilter;
                }

                AllowedCharsFilter charsFilter = new AllowedCharsFilter();
                charsFilter.setAllowedChars(resultDigitsFilter);
                valueEdit.setFilters(new InputFilter[]{charsFilter});
                if (DeviceUtils.isNumberFormattingEnabled()) {
                    valueEdit.addTextChangedListener(new NumberTextWatcher(valueEdit, digitsFilter, decimalSeparator, 0, requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
            }

        }

        /**
         * On each change the trimmed text is stored in the requirement during onTextChanged and
         * the requirement is put back at its position. The name is restyled whenever its colour no
         * longer matches, even when no list is set. Example: clearing a STR field in PARAMS makes
         * the value empty, so the name turns to the muted colour.
         */
        private void addTextWatcher(Requirement requirement, EditText editText, int item) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (RequirementAdapter.this.requirements != null) {
                        String text = s.toString().trim();
                        requirement.getValue().setCurrentValue(text);
                        RequirementAdapter.this.requirements.set(item, requirement);
                    }

                    if (nameView.getCurrentTextColor() != resolveTextColor(requirement)) {
                        nameView.setTextColor(resolveTextColor(requirement));
                        nameView.setTypeface(RequirementAdapter.this.typefaceFor(requirement));
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }
}
