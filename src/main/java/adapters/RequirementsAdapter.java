/*
 * Shows a list of order requirements in a RecyclerView and picks an editor for each row from its
 * value type: checkbox, number stepper, free text, or a read-only value with an arrow for list,
 * enum, date and date-time. For new orders, two extra rows with ids -100 (comment) and -200 (other
 * phone) are put at the top of the list. Edits change the Requirement objects in place, are
 * written back into the list, and go through a debounced PublishSubject to the listener's
 * onRequirementSelected. Taps on number and text rows call onRequirementValueChanged directly.
 * Call setWorkMode before setRequirements, because the extra rows are chosen there, and call
 * setDisposables and setActionListener before any edits so that events are delivered.
 */
package adapters;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.LocaleSymbols;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import attrs.CheckboxAttrView;
import attrs.ListAttrView;
import attrs.NumberAttrView;
import attrs.TextAttrView;
import base.AdapterBase;
import reporting.ErrorReporter;
import locale.CurrencyFormat;
import app.order.OrderController;
import settings.AppSettings;
import time.TimeProvider;
import formatting.AmountFormatter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import df.DeviceUtils;
import df.MathUtils;
import util.MessageFormatter;
import formatting.NumberFormats;
import utils.ScreenUtils;
import filters.AllowedCharsFilter;
import menu.BaseMenuView;
import filters.DecimalInputFilter;
import filters.NumberTextWatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequirementsAdapter extends AdapterBase {
    /**
     * Used to inflate row views, to resolve colours and dimensions, and to clear window focus;
     * setting the locale and clearing decor focus each apply only when it is an Application or an
     * AppCompatActivity.
     */
    private final Context context;
    /**
     * Owned by the caller; the debounced event subscription is added to it, so disposing it stops
     * delivery to the listener.
     */
    private CompositeDisposable subscriptions;
    /**
     * Stays null until setDisplayMode is called; with null, none of the PARAMS, STATUS or HISTORY
     * checks match, so rows get no edit handlers and keep their margins.
     */
    private RequirementAdapter.Mode mode;
    /**
     * Raw list of Requirement objects that the adapter changes in place: value edits write entries
     * back with set(position, ...), and special rows are inserted at the front.
     */
    private List requirements;
    /**
     * Set only in onAttachedToRecyclerView; until then, touch-triggered scrolling is skipped.
     */
    private RecyclerView recyclerView;
    @Nullable
    private RequirementActionListener listener;
    /**
     * Receives a Requirement only while a listener is set; delivery happens only after
     * subscribeToRequirements has run with a non-null CompositeDisposable.
     */
    private final PublishSubject<Object> eventBus = PublishSubject.create();
    /**
     * Despite its name, this holds the work mode; the default UNCREATED_ORDER means special rows
     * are added unless setWorkMode changes it first.
     */
    private MenuSelectRequirementsListView.WorkMode sortOrder = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;
    /**
     * Shared by all rows of this adapter; used for whole-number list values and for decimals that
     * have no fraction digits.
     */
    private final DecimalFormat integerFormat = NumberFormats.integerFormat();
    /**
     * Also shared; bindNumberValue sets its minimum fraction digits to 0, and that setting stays
     * for later NUM_LIST formatting.
     */
    private final DecimalFormat decimalFormat = NumberFormats.decimalFormat();

    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Adds the comment row (-100) and the phone row (-200) at the top; whether each one is present
     * depends on the OrderController flags at the time of the call.
     */
    private void addSpecialRequirements() {
        // A null list becomes an empty one, so the special rows can still be shown when no real
        // requirements were supplied.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        //add special requirements only for new orders (not edited)
        if (sortOrder == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {
            if (OrderController.getInstance().isCommentEnabled()) {
                Requirement specialRequirement = new Requirement();
                specialRequirement.setRequirementId(-100L);

                // The duplicate check goes through Requirement's equals, so calling
                // setRequirements again with the same list does not add a second comment row.
                if (!requirements.contains(specialRequirement)) {
                    requirements.add(0, specialRequirement);
                }
            }

            if (OrderController.getInstance().isFriendOrderEnabled()) {
                Requirement specialRequirement = new Requirement();
                specialRequirement.setRequirementId(-200L);
                if (!requirements.contains(specialRequirement)) {
                    // The phone row goes just below the comment row when comments are enabled.
                    // Example: [A, B] with both flags set becomes [-100, A, B] and then [-100,
                    // -200, A, B].
                    int requirementIndex = OrderController.getInstance().isCommentEnabled() ? 1 : 0;
                    requirements.add(requirementIndex, specialRequirement);
                }
            }
        }
    }

    private void setRightGravity(EditText et) {
        if (et != null) {
            et.setGravity(Gravity.END);
        }
    }

    /**
     * Expects the view's layout params to be MarginLayoutParams; if they are some other type, the
     * cast throws.
     */
    private void removeRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.rightMargin = 0;
            view.setLayoutParams(params);
            // Requests a new layout so the changed margin takes effect right away on a view that
            // is already laid out.
            view.requestLayout();
        }
    }

    /**
     * Turns an item view type back into a value type using the fixed positions 0 to 6. Any other
     * number, including -1 and the special ids -100 and -200, returns null, which makes
     * onCreateViewHolder build the link-style special view.
     */
    private Requirement.ValueType valueTypeOf(int viewType) {
        switch (viewType) {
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

    @Nullable
    private String translateText(@Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            String tag = AppSettings.getInstance().getLocaleTag();
            // With no stored tag, Locale.ROOT is used, which gives the ASCII zero digit, so the
            // digits are left as they are.
            Locale locale = tag != null ? Locale.forLanguageTag(tag.replace(LocaleSymbols.FROM, LocaleSymbols.TO)) : Locale.ROOT;
            // The digits are written in the script of the app's language.
            char zero = DecimalFormatSymbols.getInstance(locale).getZeroDigit();
            StringBuilder translation = new StringBuilder(text.length());
            for (char c : text.toCharArray()) {
                translation.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
            }
            return translation.toString();
        }

        return null;
    }

    private boolean isSpecialRequirementId(int requirementId) {
        // The two fixed ids of the synthetic comment and phone rows; getItemViewType returns these
        // ids as the view types of those rows.
        return requirementId == -100 || requirementId == -200;
    }

    private static void scrollToPosition(LinearLayoutManager layoutManager, int position) {
        // Puts the item's top edge at the top of the list, with no offset.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    private void removeTextPaddingRight(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(
                textView.getPaddingLeft(),
                textView.getPaddingTop(),
                0,
                textView.getPaddingBottom()
            );
        }
    }

    /**
     * Returns false so that the touch is not consumed and the field still handles it (focus,
     * cursor, keyboard). The scroll is posted 500 ms later on a Handler tied to the calling
     * thread's looper, which is the UI thread for touch events.
     */
    private boolean scrollToPositionOnTouch(int position, View v, MotionEvent event) {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                new Handler().postDelayed(() -> scrollToPosition(layoutManager, position), 500);

            }
        }


        return false;
    }

    private void notifySelected(Requirement requirement) {
        if (requirement != null && listener != null) {
            listener.onRequirementSelected(requirement);
        }
    }

    private boolean isStatusOrHistoryMode() {
        // In these two read-only modes, value views lose their right margin and right padding so
        // the values line up with the row edge.
        return mode == RequirementAdapter.Mode.STATUS || mode == RequirementAdapter.Mode.HISTORY;
    }

    /**
     * Without a listener, edits are not emitted at all; they are only written into the Requirement
     * and the list.
     */
    private void publishRequirement(Requirement requirement) {
        if (listener != null) {
            eventBus.onNext(requirement);
        }
    }

    /**
     * Applies the currency-format locale to the base context's resources before a special row is
     * built, so its string resources resolve in that locale. Locale.setDefault changes the default
     * locale for the whole process, not just this adapter.
     */
    private void applyLocaleToContext() {
        if (context instanceof Application) {
            ContextWrapper wrapper = (Application) context;
            Locale locale = CurrencyFormat.getInstance().getLocale();
            Configuration configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            DisplayMetrics displayMetrics = wrapper.getBaseContext().getResources().getDisplayMetrics();
            wrapper.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
        } else if (context instanceof AppCompatActivity) {
            ContextWrapper wrapper = (AppCompatActivity) context;
            Locale locale = CurrencyFormat.getInstance().getLocale();
            Configuration configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            DisplayMetrics displayMetrics = wrapper.getBaseContext().getResources().getDisplayMetrics();
            wrapper.getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    private void attachScrollOnTouch(@Nullable View view, int position){
        // Negative positions are ignored, so a holder bound with an invalid position gets no
        // scroll-on-touch.
        if(view != null && position >= 0 ){
            view.setOnTouchListener((view1, motionEvent) -> scrollToPositionOnTouch(position, view1, motionEvent));
        }
    }

    public List getRequirements() {
        return requirements;
    }

    public void bindRequirement(@NonNull final RequirementViewHolder holder, final int position) {
        if (requirements != null) {
            // Stops the holder from being recycled, so the watchers and listeners added during
            // bind stay tied to the one row they were created for and are not reused for another
            // position.
            holder.setIsRecyclable(false);
            holder.bind((Requirement) requirements.get(position), position);
        }
    }

    private void dispatchRequirementChange(Requirement requirement, int position) {
        // Called directly on taps, without the debounce, unlike value changes, which go through
        // eventBus.
        if (listener != null) {
            listener.onRequirementValueChanged(requirement, position);
        }
    }

    /**
     * Each call adds a new subscription, so calling setDisposables more than once delivers each
     * event to the listener once per subscription.
     */
    private void subscribeToRequirements() {
        if (subscriptions != null) {
            Disposable disposable = eventBus
                .debounce(250, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    o -> notifySelected((Requirement) o),
                    ErrorReporter.getInstance()::report
                );

            subscriptions.add(disposable);
        }
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseMenuView view = null;

        // A null value type means either a special row (-100 or -200) or the -1 returned for a
        // null list entry; both get a LinkToOtherViewView.
        Requirement.ValueType valueType = valueTypeOf(viewType);
        if (valueType != null) {
            switch (valueType) {
                case STR:
                    view = new TextAttrView(context);
                    break;

                case NUM:
                    view = new NumberAttrView(context);
                    break;

                case NUM_LIST:
                case DATE:
                case DATE_TIME:
                case ENUM:
                    // List, date, date-time and enum values share one read-only row type; the
                    // holder chooses how to format the value.
                    view = new ListAttrView(context);
                    break;

                case BOOL:
                    view = new CheckboxAttrView(context);
                    break;

                default:
                    break;
            }
        } else {
            applyLocaleToContext();

            LinkToOtherViewView specialView = new LinkToOtherViewView(context);
            view = specialView;
            specialView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
            // Any other non-value view type, such as -1, gets the link view without a text
            // resource.
            if (viewType == -100) {
                specialView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                specialView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            specialView.setArrowColor(R.color.accent);
        }

        // Width fills the parent (-1).
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));//WRAP_CONTENT height
        return new RequirementViewHolder(view, viewType);
    }

    public void setDisplayMode(RequirementAdapter.Mode mode) {
        this.mode = mode;
    }

    public void setDisposables(CompositeDisposable subscriptions) {
        this.subscriptions = subscriptions;
        // Subscribes straight away, so the listener can be set before or after this call; events
        // emitted before this call are not delivered.
        subscribeToRequirements();
    }

    public void setRequirements(List requirements) {
        // The caller's list is kept and changed in place, because special rows are inserted into
        // that same list object.
        this.requirements = requirements;
        addSpecialRequirements();
    }

    public void setActionListener(@Nullable RequirementActionListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(MenuSelectRequirementsListView.WorkMode workMode) {
        sortOrder = workMode;
    }

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return requirements.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (requirements != null) {
            Requirement req = (Requirement) requirements.get(position);
            if (req != null) {
                // Real requirements return their value type's ordinal, and special rows return
                // their negative id; the holder constructor and onCreateViewHolder branch on this
                // number.
                return req.isRequirement() ? req.getValue().getValueType().ordinal() : (int) req.getRequirementId();
            }
        }

        // Returned when the list is null or the entry is null; onCreateViewHolder then creates an
        // untitled special view.
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindRequirement((RequirementViewHolder) vh, position);
    }

    /**
     * onRequirementSelected receives debounced value changes; onRequirementValueChanged receives
     * direct taps on number and text rows, together with their adapter position.
     */
    public interface RequirementActionListener {
        void onRequirementSelected(Requirement requirement);

        void onRequirementValueChanged(Requirement requirement, int position);
    }

    /**
     * Looks up only the child views that its view type needs, so the fields for other types stay
     * null; every bind helper checks for, or relies on, the matching type.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        private View minusButton;
        @Nullable
        private EditText valueEditText;
        @Nullable
        private View plusButton;

        @Nullable
        private ImageView checkboxView;

        @Nullable
        private EditText textEditText;
        @Nullable
        private ImageView arrowView;

        private View clickableView;
        private final TextView titleView;
        private TextView valueTextView;

        private TextView subtitleView;
        private final View rootView;

        @Nullable
        private ViewTreeObserver.OnGlobalLayoutListener keyboardWatcher;

        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            // Special rows use the link view's ids, and their subtitle shows the phone or comment
            // text; value rows use the attribute layout ids.
            if (isSpecialRequirementId(viewType)) {
                View linkRoot = itemView.findViewById(R.id.link_root);

                rootView = linkRoot;
                titleView = itemView.findViewById(R.id.link_view);
                subtitleView = itemView.findViewById(R.id.sub_title);
            } else {
                rootView = itemView.findViewById(R.id.root);
                titleView = itemView.findViewById(R.id.attr_name);

                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkboxView = itemView.findViewById(R.id.image_view);
                } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    valueEditText = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                    clickableView = itemView.findViewById(R.id.attr_clickable);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()) {
                    valueTextView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.ENUM.ordinal()) {
                    valueTextView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.DATE.ordinal()) {
                    valueTextView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueTextView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEditText = itemView.findViewById(R.id.attr_text);
                    clickableView = itemView.findViewById(R.id.attr_clickable);
                }
            }
        }

        private void setCheckboxClick(Requirement requirement, int position) {
            //click enabled only for items in params mode
            if (mode == RequirementAdapter.Mode.PARAMS) {
                // Outside PARAMS mode no listener is set, so the checkbox is display-only.
                checkboxView.setOnClickListener((v) -> onCheckboxClicked(requirement, position, v));
            }
        }

        private void updateCheckbox(Requirement requirement) {
            // Assumes the current value is not null; bindCheckboxRequirement checks this before
            // calling.
            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = getCheckedDrawable();
                checkboxView.setImageDrawable(drawable);
            } else {
                final Drawable drawable = BitmapUtils.getDrawableWithColor(context, R.drawable.ic_checkbox_unchecked, R.color.accent);

                checkboxView.setImageDrawable(drawable);
            }
        }

        private void setStepperClicks(View button, final EditText et, final RequirementAdapter.StepDirection direction, final Requirement requirement, final String decSeparator) {
            // Any null argument means no listener is set, so a misconfigured row cannot crash when
            // tapped.
            if (button != null && et != null && direction != null && requirement != null && requirement.getValue() != null) {
                button.setOnClickListener((v) -> onStepperClicked(requirement, direction, et, decSeparator, v));
            }
        }

        private void bindDateValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = getTextColor(requirement);
                // Light sans-serif is used when the value is still unset (default colour) and
                // regular sans-serif otherwise; see getTypeface.
                Typeface typeface = getTypeface(textColor);

                valueTextView.setTextColor(textColor);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                Requirement.Value value = requirement.getValue();
                TimeProvider timeProvider = TimeProvider.getInstance();

                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.DATE) {
                        long numberValue = value.getNumberValue();
                        // The value is read as epoch milliseconds; zero or a negative value counts
                        // as unset and shows an em dash instead of 01.01.1970.
                        if (numberValue > 0) {
                            Date date = new Date();
                            date.setTime(numberValue);

                            String dateTimeStringP = timeProvider.formatDate(date, "dd.MM.yyyy");
                            valueTextView.setText(dateTimeStringP);
                        } else {
                            valueTextView.setText("—");
                        }
                    } else if (valueType == Requirement.ValueType.DATE_TIME) {
                        long numberValue = value.getNumberValue();
                        if (numberValue > 0) {
                            Date date = new Date();
                            date.setTime(numberValue);

                            // Date-time values show seconds only when the value asks for it;
                            // otherwise they are cut to minutes.
                            if (value.isUseSecondsForDateTime()) {
                                String dateTimeStringP = timeProvider.formatDate(date, "dd.MM.yyyy HH:mm:ss");
                                valueTextView.setText(dateTimeStringP);
                            } else {
                                String dateTimeStringP = timeProvider.formatDate(date, "dd.MM.yyyy HH:mm");
                                valueTextView.setText(dateTimeStringP);
                            }
                        } else {
                            valueTextView.setText("—");
                        }
                    }
                    // The arrow is shown only in PARAMS mode, where the row's click listener opens
                    // a picker; in other modes the row only displays the value.
                    if (mode == RequirementAdapter.Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }

                }

                if (isStatusOrHistoryMode()) {
                    removeRightMargin(valueTextView);
                    removeTextPaddingRight(valueTextView);
                }
            }
        }

        private void bindNumListOrEnumValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) {
                return;
            }

            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);

            valueTextView.setTextColor(textColor);

            if (typeface != null) {
                titleView.setTypeface(typeface);
            }

            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.NUM_LIST) {
                    double number = value.getDecimalValue();
                    // Casting to int drops the fraction; when the difference is zero the value is
                    // whole. Example: 4.0 gives 4 and difference 0, so integerFormat shows "4";
                    // 2.25 gives 2 and difference 0.25, so AmountFormatter is used. Values beyond
                    // the int range never give zero here and go to the decimal branch.
                    int integerValue = (int) number;
                    String localizedValue;
                    if (number - integerValue == 0.0) {
                        localizedValue = integerFormat.format(integerValue);
                        valueTextView.setText(localizedValue);
                    } else {
                        String valueString = String.valueOf(number);
                        if (!TextUtils.isEmpty(valueString)) {
                            // The number of fraction digits comes from the float form of the
                            // value, and the formatter uses it to decide how many decimals to
                            // show.
                            int fractionDigits = MathUtils.getPrecision((float) number);
                            final AmountFormatter formatter = new AmountFormatter(decimalFormat, fractionDigits);
                            valueTextView.setText(formatter.format(valueString, number));
                        }
                    }
                } else if (valueType == Requirement.ValueType.ENUM) {
                    String currentValue = value.getStringValue();
                    // A translated label, when present, replaces the raw enum string; an empty
                    // result shows an em dash.
                    String translatedCurrentValue = value.getTranslatedCurrentValue();
                    if (translatedCurrentValue != null) {
                        currentValue = translatedCurrentValue;
                    }
                    if (TextUtils.isEmpty(currentValue)) {
                        currentValue = "—";
                    }
                    valueTextView.setText(currentValue);
                }
                if (mode == RequirementAdapter.Mode.PARAMS) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            }
            if (isStatusOrHistoryMode()) {
                removeRightMargin(valueTextView);
                removeTextPaddingRight(valueTextView);
            }
        }

        private void limitLinesWithEllipsis(TextView textView, int maxLines) {
            // Line counts exist only after layout, so the check runs on the next global layout
            // pass, and the listener removes itself on its first call.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Text exceeds the line limit: cut it and append an ellipsis
                    if (textView.getLineCount() > maxLines) {
                        // The cut point is the end of the last allowed line, less maxLines
                        // characters to make room for the ellipsis. Example: maxLines 2 and a
                        // second line ending at index 40 keep characters 0 to 37, trimmed,
                        // followed by "…".
                        int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);

                        CharSequence limitedText =
                            textView.getText().subSequence(0, lineEndIndex - maxLines).toString().trim() + "\u2026";

                        textView.setText(limitedText);
                        textView.setLines(maxLines);

                    } else {
                        // Text that fits gets exactly its current line count, so a short title
                        // takes no extra lines.
                        textView.setLines(textView.getLineCount());
                    }
                }
            });
        }

        private void bindNumValue(final Requirement requirement, View pressableView, final int position) {
            // All three stepper views exist only for NUM rows; for other view types this method
            // does nothing.
            if (minusButton != null && valueEditText != null && plusButton != null) {
                int textColor = getTextColor(requirement);
                Typeface typeface = getTypeface(textColor);
                valueEditText.setTextColor(textColor);

                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                if (requirement.getValue() != null) {
                    String decSeparator = MathUtils.getDecimalSeparator();
                    String digits = MathUtils.getOutputSeparator();

                    // In PARAMS mode the minus and plus buttons step the value; otherwise they are
                    // hidden and the value is shown without them.
                    if (mode == RequirementAdapter.Mode.PARAMS) {
                        setStepperClicks(minusButton, valueEditText, RequirementAdapter.StepDirection.SUB, requirement, decSeparator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (mode == RequirementAdapter.Mode.PARAMS) {
                        setStepperClicks(plusButton, valueEditText, RequirementAdapter.StepDirection.ADD, requirement, decSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }

                    // The steps run in this order: select-all handlers, width cap, input filters,
                    // then the initial text, and only then the value watcher. The initial setText
                    // happens before the number watcher exists, so binding does not publish a
                    // change; any NumberTextWatcher added by setNumberFilters already sees it.
                    setEditClickHandlers(valueEditText);
                    setMaxWidthForNumber(valueEditText);
                    setNumberFilters(requirement, valueEditText, decSeparator, digits);
                    bindNumberValue(requirement, valueEditText);
                    addNumberWatcher(requirement, position, valueEditText);
                    if (mode == RequirementAdapter.Mode.PARAMS && pressableView != null) {
                        pressableView.setOnClickListener((v) -> onRequirementTapped(requirement, position, v));
                    }

                    if (isStatusOrHistoryMode()) {
                        setRightGravity(valueEditText);
                        removeRightMargin(valueEditText);
                        removeTextPaddingRight(valueEditText);
                    }
                }
                // Attached in every mode, so touching the number field scrolls its row to the top.
                attachScrollOnTouch(valueEditText, position);
            }
        }

        private void bindStrValue(final Requirement requirement, TextView nameView, EditText contentView, View clickView, final int position) {
            if (requirement == null || requirement.getValue() == null || contentView == null) {
                return;
            }

            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);
            nameView.setTextColor(textColor);
            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            String valueStr = requirement.getValue().getStringValue();
            // An empty stored value leaves the field's current text as it is instead of clearing
            // it.
            if (!TextUtils.isEmpty(valueStr)) {
                contentView.setText(valueStr);
            }

            // The watcher is added before the length filter is installed; the filter limits only
            // later typing and does not shorten text that is already set.
            addTextWatcher(requirement, contentView, position);

            if (mode == RequirementAdapter.Mode.PARAMS && clickView != null) {
                clickView.setOnClickListener((v) -> onRequirementPressed(requirement, position, v));
            }

            contentView.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())
            });

            if (isStatusOrHistoryMode()) {
                removeRightMargin(contentView);
                removeTextPaddingRight(contentView);
            }

            // Consumes every editor action; for Done and Next it also drops focus and hides the
            // keyboard.
            contentView.setOnEditorActionListener((v, id, ev) -> onEditorAction(contentView, v, id, ev));
            attachScrollOnTouch(contentView, position);
        }

        private boolean isCommentItem(Requirement requirement) {
            return requirement.getRequirementId() == -100L;
        }

        private boolean isPhoneItem(Requirement requirement) {
            return requirement.getRequirementId() == -200L;
        }

        /**
         * The keyboard counts as open when the visible window frame ends more than 100 dp above
         * the root view's bottom. Example: at density 2.75 the threshold is 275 px, so a 900 px
         * gap means open and a 50 px navigation inset does not.
         */
        private boolean isKeyboardVisible(View rootView) {
            Rect r = new Rect();

            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            // 100dp threshold in pixels
            return rootView.getBottom() - r.bottom > 100 * dm.density;
        }

        private void onCheckboxClicked(Requirement requirement, int position, View v) {
            // The value is flipped in place and the same object is written back at its position,
            // so getRequirements shows the new state straight away.
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }

            if (requirement.getValue().getBooleanValue()) {
                Drawable drawable = getCheckedDrawable();
                checkboxView.setImageDrawable(drawable);
            } else {
                final Drawable drawable = BitmapUtils.getDrawableWithColor(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
                checkboxView.setImageDrawable(drawable);
            }


            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);

            // The title colour and font change only when the state crosses between unset and set,
            // which avoids needless redraws.
            if (titleView.getCurrentTextColor() != textColor) {
                titleView.setTextColor(textColor);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
            }

            publishRequirement(requirement);
        }

        private void onStepperClicked(Requirement requirement, RequirementAdapter.StepDirection direction, EditText et, String decSeparator, View v) {
            // Decimal steps are computed in float precision (values are cast to float), and
            // reaching or passing a bound sets the bound for that direction. Example: 9.5 plus 0.5
            // with max 10 gives 10, which is at least max, so 10 is stored.
            if (requirement.getValue().isDecimalValue()) {
                double value = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();
                double newVal;
                if (direction == RequirementAdapter.StepDirection.ADD) {
                    newVal = (float) (value + increment);
                } else {
                    newVal = (float) (value - increment);
                }

                if (newVal >= maxValue || newVal <= minValue) {
                    if (direction == RequirementAdapter.StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(maxValue);
                        publishRequirement(requirement);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                        publishRequirement(requirement);
                    }
                } else {
                    requirement.getValue().setCurrentValue((float) newVal);
                    publishRequirement(requirement);
                }

                bindNumberValue(requirement, et);
            } else {
                // Integer steps inside the inclusive range are stored and published; a step beyond
                // a bound stores the bound. Example: 3 plus 1 with range 0 to 5 stores 4; 5 plus 1
                // stores 5.
                long value = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long increment = (long) requirement.getValue().getTypeNumIncrement();
                long newVal;
                if (direction == RequirementAdapter.StepDirection.ADD) {
                    newVal = value + increment;
                } else {
                    newVal = value - increment;
                }

                if (newVal <= maxValue && newVal >= minValue) {
                    requirement.getValue().setCurrentValue(newVal);
                    publishRequirement(requirement);
                } else {
                    if (direction == RequirementAdapter.StepDirection.ADD) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }

                // Setting the text also triggers the row's number watcher, which parses the text
                // back into the value and publishes it.
                bindNumberText(requirement, et, decSeparator);
            }
        }

        private void onRequirementTapped(Requirement requirement, int position, View view) {
            dispatchRequirementChange(requirement, position);
        }

        private void onRequirementPressed(Requirement requirement, int position, View view) {
            dispatchRequirementChange(requirement, position);
        }

        private boolean onEditorAction(EditText contentView, View v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                clearEditTextFocus(contentView);
                hideKeyboard(v);
            }

            return true;
        }

        /**
         * Clearing focus and then requesting it again makes the focus listener fire again, so a
         * click on a field that already has focus still selects all of its text.
         */
        private static void selectAllOnClick(EditText et, View v) {
            if (et.getText() != null) {
                et.clearFocus();
                et.requestFocus();
                et.selectAll();
            }
        }

        private static void selectAllOnFocus(EditText et, View v, boolean hasFocus) {
            if (hasFocus && et.getText() != null) {
                et.selectAll();
            }
        }

        private void hideKeyboardIfHidden(EditText numberValue) {
            // Run on every global layout while the text field is attached: if the keyboard has
            // been closed, the field loses focus so that no cursor stays behind.
            if (!isKeyboardVisible(numberValue.getRootView())) {
                clearEditTextFocus(numberValue);
            }
        }

        private void clearEditTextFocus(EditText et) {
            if (et != null) {
                if (context instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) context;
                    Window window = activity.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();

                        if (decorView != null) {
                            decorView.clearFocus();
                        }
                    }
                }
                // Turning focusable off removes focus from the field; turning it back on lets the
                // user tap into it again later.
                et.setFocusableInTouchMode(false);
                et.setFocusable(false);
                et.setFocusableInTouchMode(true);
                et.setFocusable(true);
            }
        }

        private void bindNumberText(Requirement requirement, EditText et, String decSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    String s = String.valueOf((float) value.getDecimalValue());
                    // Only for locales whose separator is not a dot: the dot is replaced and the
                    // fraction is padded with zeros up to the type's fraction length. Example: 2.5
                    // with "," and length 2 gives "2,5" and then "2,50".
                    if (!TextUtils.isEmpty(s) && !s.contains(decSeparator) && !decSeparator.equalsIgnoreCase(".")) {
                        s = s.replaceAll("[.]", decSeparator);
                        int decPartLen = s.substring(s.indexOf(decSeparator) + 1).length();
                        int fracLen = value.getTypeNumFracLen();
                        if (decPartLen < value.getTypeNumFracLen()) {
                            StringBuilder formatted = new StringBuilder(s);
                            String endPart = MessageFormatter.repeat("0", fracLen - decPartLen);
                            formatted.append(endPart);
                            s = formatted.toString();
                        }
                    }

                    s = MathUtils.prepareDisplayText(s);
                    et.setText(s);
                } else {
                    long value1 = value.getNumberValue();
                    // With number formatting off, the display text is also passed through
                    // prepareRawText; with formatting on, it is left for NumberTextWatcher to
                    // format.
                    if (!DeviceUtils.isNumberFormattingEnabled()) {
                        String s2 = String.valueOf(value1);
                        s2 = MathUtils.prepareDisplayText(s2);
                        et.setText(MathUtils.prepareRawText(s2));

                    } else {
                        String s2 = String.valueOf(value1);
                        s2 = MathUtils.prepareDisplayText(s2);
                        et.setText(s2);
                    }
                }
            }
        }

        private void bindNumberValue(Requirement requirement, final EditText et) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        double floatValue = value.getDecimalValue();
                        String valueString = String.valueOf(floatValue);
                        int fractionDigits = MathUtils.getPrecision((float) floatValue);
                        String s;
                        // Values with fraction digits go through AmountFormatter on the shared
                        // decimalFormat; whole decimals are cut to a long and shown with
                        // integerFormat.
                        if (fractionDigits > 0) {
                            decimalFormat.setMinimumFractionDigits(0);
                            AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fractionDigits);
                            s = amountFormatter.format(valueString, floatValue);

                            s = MathUtils.prepareDisplayText(s);
                            et.setText(s);
                        } else {
                            valueString = integerFormat.format((long) floatValue);
                            valueString = MathUtils.prepareDisplayText(valueString);
                            et.setText(valueString);
                        }
                    } else {
                        String s = String.valueOf(requirement.getValue().getNumberValue());
                        et.setText(MathUtils.prepareDisplayText(MathUtils.prepareDisplayText(s)));
                    }
                } else {
                    String stringValue;

                    double floatValue = value.getDecimalValue();
                    // For integer-typed values, a non-zero decimal field wins and is cut to a
                    // long; only when it is zero is the separate number value shown.
                    if (floatValue != 0.0) {
                        stringValue = String.valueOf((long) floatValue);
                        stringValue = MathUtils.prepareDisplayText(stringValue);
                        et.setText(stringValue);
                    } else {
                        long longValue = value.getNumberValue();
                        if (!DeviceUtils.isNumberFormattingEnabled()) {
                            stringValue = String.valueOf(longValue);
                            stringValue = MathUtils.prepareDisplayText(stringValue);
                            et.setText(MathUtils.prepareRawText(stringValue));
                        } else {
                            stringValue = String.valueOf(longValue);
                            stringValue = MathUtils.prepareDisplayText(stringValue);
                            et.setText(stringValue);
                        }
                    }
                }
            }
        }

        private void setMaxWidthForNumber(EditText et) {
            int minusPlusButtonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int margin = (int) context.getResources().getDimension(R.dimen.small_margin);
            // Half the screen width, less two stepper buttons and four small margins. Example:
            // 1080 px screen, 96 px buttons and 16 px margins give 540 - 192 - 64 = 284 px.
            int maxWidth = ScreenUtils.getScreenWidth() / 2 - minusPlusButtonSize * 2 - margin * 4;
            et.setMaxWidth(maxWidth);
        }

        private void addNumberWatcher(final Requirement requirement, final int position, final EditText et) {
            et.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void afterTextChanged(Editable s) {
                    // Each edit is parsed after spacing and separators are normalized, and, on
                    // devices that need it, after non-ASCII digits are mapped. The value is then
                    // stored and written back into the list, and it is published through the
                    // debounce, so typing "123" sends only the last value.
                    if (requirements != null) {
                        String value = normalizeNumberText(s);
                        if (DeviceUtils.needsDigitNormalization()) {
                            value = MathUtils.normalizeDigits(value);
                        }

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(MathUtils.parseDecimal(value));
                        } else {
                            requirement.getValue().setCurrentValue(MathUtils.parseInteger(value));
                        }

                        requirements.set(position, requirement);

                        int textColor = getTextColor(requirement);
                        Typeface typeface = getTypeface(textColor);
                        if (titleView.getCurrentTextColor() != textColor) {
                            titleView.setTextColor(textColor);
                        }

                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }

                        if (et.getCurrentTextColor() != textColor) {
                            et.setTextColor(textColor);
                        }
                        publishRequirement(requirement);
                    }
                }
            });

        }

        private void setEditClickHandlers(EditText et) {
            et.setOnClickListener((v) -> selectAllOnClick(et, v));
            et.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(et, v, hasFocus));
        }

        private void setNumberFilters(Requirement requirement, EditText et, String decSeparator, String digits) {
            if (requirement.getValue().isDecimalValue()) {
                // Decimal fields use the decimal filter, and when formatting is on they also get a
                // watcher with the type's fraction length and bounds.
                et.setFilters(new InputFilter[]{new DecimalInputFilter()});
                if (DeviceUtils.isNumberFormattingEnabled()) {
                    et.addTextChangedListener(new NumberTextWatcher(et, digits, decSeparator, requirement.getValue().getTypeNumFracLen(), requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
            } else {
                String allowedSymbols = digits;
                // The minus sign may be typed only when the type allows negative values; otherwise
                // only the characters in digits pass the filter.
                if (requirement.getValue().negativeValuesAllowed()) {
                    allowedSymbols = "-" + digits;
                }
                AllowedCharsFilter allowedCharsFilter = new AllowedCharsFilter();
                allowedCharsFilter.setAllowedChars(allowedSymbols);
                et.setFilters(new InputFilter[]{allowedCharsFilter});
                if (DeviceUtils.isNumberFormattingEnabled()) {
                    // Integer fields get the same formatting watcher with 0 fraction digits.
                    et.addTextChangedListener(new NumberTextWatcher(et, digits, decSeparator, 0, requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue()));
                }
            }
        }

        private void addTextWatcher(final Requirement requirement, EditText contentView, int position) {
            contentView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Stores the trimmed text on every keystroke; trimming means a value made only
                    // of spaces is stored as empty, and getTextColor then shows it in the unset
                    // colour.
                    if (requirements != null) {
                        String value = s.toString().trim();
                        requirement.getValue().setCurrentValue(value);
                        requirements.set(position, requirement);
                        publishRequirement(requirement);
                    }

                    int textColor = getTextColor(requirement);
                    Typeface typeface = getTypeface(textColor);

                    if (titleView.getCurrentTextColor() != textColor) {
                        titleView.setTextColor(textColor);
                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }
                    }
                }

                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * Registered once per holder while the field is attached to a window, and removed on
         * detach. Any layout pass with the keyboard closed drops focus from the field.
         */
        private void attachKeyboardWatcher(final EditText numberValue) {
            // bind can run more than once for the same holder; this guard stops a second listener
            // pair from being registered.
            if (keyboardWatcher != null) {
                return;
            }
            keyboardWatcher = () -> hideKeyboardIfHidden(numberValue);
            numberValue.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatcher);
                }
            });
            // A field that is already attached will not get another attach callback, so the
            // listener is registered here directly.
            if (numberValue.isAttachedToWindow()) {
                numberValue.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher);
            }
        }

        private String normalizeNumberText(Editable s) {
            // Removes all whitespace (including grouping spaces) and turns commas into dots, then
            // drops one trailing dot unless it is the only character. Example: "1 234,5" gives
            // "1234.5", and "12," gives "12." and then "12".
            String value = s.toString().trim();
            value = value.replaceAll("[\\s]", "");
            value = value.replaceAll("[,]", ".");

            if ((value.length() > 1 && value.endsWith(".")) || value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
            }

            return value;
        }

        private String getPhoneText() {
            String phone = OrderController.getInstance().getPhoneToDial();
            if (phone != null) {
                return phone;
            }
            return "";
        }

        private Drawable getCheckedDrawable() {
            // PARAMS mode uses the normal checked drawable; the other modes tint it with the
            // disabled colour to show the box cannot be changed.
            if (mode == RequirementAdapter.Mode.PARAMS) {
                return BitmapUtils.getDrawable(context, R.drawable.ic_checkbox_checked);
            }
            return BitmapUtils.getDrawableWithColor(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        private String getCommentText() {
            String comment = OrderController.getInstance().getComment();
            if (comment != null) {
                return comment;
            }
            return "";
        }

        private int getTextColor(Requirement r) {
            if (r != null) {
                Requirement.Value value = r.getValue();

                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    // In PARAMS mode, unset values get the default colour: false booleans, empty
                    // (non-null) strings, and any number, list, enum or date value not marked as
                    // changed. Everything else gets the dark-theme or primary text colour.
                    if (mode == RequirementAdapter.Mode.PARAMS) {
                        if (valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()
                                || valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty()
                                || (valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST || valueType == Requirement.ValueType.ENUM || valueType == Requirement.ValueType.DATE || valueType == Requirement.ValueType.DATE_TIME) && !value.isValueChanged()) {
                            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
                        }
                    }
                    return ContextCompat.getColor(context, DeviceUtils.isDarkTheme() ? R.color.attrs_selected_text_color : R.color.primary_text_color);
                } else {
                    // Rows with no value (the special rows) get the primary colour only in PARAMS
                    // mode and only when their comment or phone text is not empty.
                    if (mode == RequirementAdapter.Mode.PARAMS && (isCommentItem(r) && !getCommentText().isEmpty()
                            || isPhoneItem(r) && !getPhoneText().isEmpty())) {
                        return ContextCompat.getColor(context, R.color.primary_text_color);
                    }
                }
            }

            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
        }

        private String getAddressText() {
            String address = OrderController.getInstance().getPassengerName();
            if (address != null) {
                return address;
            }
            return "";
        }

        private Typeface getTypeface(int textColor) {
            // Colours are compared as ints, so any resource that resolves to the same value as the
            // default colour also gets the light font.
            if (textColor ==
                    ContextCompat.getColor(context, R.color.attrs_default_text_color)) {
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
            return Typeface.create("sans-serif", Typeface.NORMAL);
        }

        private void hideKeyboard(View v) {
            if (v != null) {

                InputMethodManager imm = (InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        private void bindSpecialItem(Requirement requirement) {
            if (requirement != null) {
                String description = null;

                if (requirement.getRequirementId() == -200L) {
                    String concatText = "";

                    String addressText = getAddressText();
                    String phoneText = getPhoneText();

                    // Without a phone the subtitle is cleared. With one, its digits are put in the
                    // app's script and followed by a space and the passenger name when that is not
                    // empty. Example: phone "555" and name "Ann" give "555 Ann".
                    if (!TextUtils.isEmpty(phoneText)) {
                        String translatedText = translateText(phoneText);

                        if (!TextUtils.isEmpty(translatedText) && !TextUtils.isEmpty(addressText)) {
                            concatText = translatedText + " " + addressText;
                        } else {
                            concatText = translatedText;
                        }
                        description = concatText;
                    } else {
                        description = null;
                    }

                    subtitleView.setText(description);
                } else if (requirement.getRequirementId() == -100L) {
                    description = getCommentText();
                    subtitleView.setText(description);
                }

                View clickableView = rootView.findViewById(R.id.clickable);
                // Special rows pass their id (-100 or -200) here, while list and date rows pass
                // their adapter position.
                setItemClickListener(clickableView, (int) requirement.getRequirementId());
            }
        }

        private void bindCheckboxRequirement(Requirement requirement, int position) {
            if (checkboxView != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckbox(requirement);
                    setCheckboxClick(requirement, position);
                } else {
                    // INVISIBLE rather than GONE, so the row keeps its layout when there is no
                    // current value.
                    checkboxView.setVisibility(View.INVISIBLE);
                }
            }
        }

        void bind(final Requirement requirement, final int position) {
            int textColor = getTextColor(requirement);
            Typeface typeface = getTypeface(textColor);
            titleView.setTextColor(textColor);
            if (typeface != null) {
                titleView.setTypeface(typeface);
            }

            // Only non-requirement rows have a subtitle view; for value rows, subtitleView is
            // null.
            if (!requirement.isRequirement()) {
                subtitleView.setTextColor(textColor);
                subtitleView.setTypeface(typeface);
            }

            titleView.setText(requirement.getName());
            // The maximum number of title lines comes from an integer resource, and longer titles
            // are cut with an ellipsis after layout.
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLinesWithEllipsis(titleView, maxLines);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL: {
                        bindCheckboxRequirement(requirement, position);
                        break;
                    }

                    case STR: {
                        bindStrValue(requirement, titleView, textEditText, clickableView, position);
                        // Registered for every text row, so closing the keyboard removes focus
                        // from the text field.
                        attachKeyboardWatcher(textEditText);
                        break;
                    }

                    case NUM: {
                        bindNumValue(requirement, clickableView, position);
                        break;
                    }

                    case NUM_LIST:
                    case ENUM: {
                        // In PARAMS mode the whole row is clickable for list, enum and date rows,
                        // since they have no inline editor.
                        if (mode == RequirementAdapter.Mode.PARAMS) {
                            setItemClickListener(rootView, position);
                        }

                        bindNumListOrEnumValue(requirement);
                        break;
                    }

                    case DATE:
                    case DATE_TIME: {
                        if (mode == RequirementAdapter.Mode.PARAMS) {
                            setItemClickListener(rootView, position);
                        }

                        bindDateValue(requirement);
                        break;
                    }

                    default:
                        break;
                }
            } else {
                // A requirement without a value is treated as a special comment or phone row.
                bindSpecialItem(requirement);
            }
        }
    }
}
