/*
 * Builds a pre-order panel with four parts: a switch that toggles between departing now and a
 * scheduled time, a date-time picker bounded by a minimum and maximum date, a horizontal list of
 * time templates, and a flight-number field. Data flows both ways between these widgets and the
 * orders held by OrderController. In UNCREATED_ORDER mode they write into the uncreated order, in
 * CREATED_ORDER mode into the UpdatedOrder given by the caller, and most changes are reported
 * through Listener. updateView starts the flow by loading the departure time zone when it is
 * missing. Only after that load, or at once when the zone is known, does onTimeZoneReady configure
 * the picker and switch. setWorkMode and setUpdatedOrder should come before updateView, since
 * loading, reading and writing dates all branch on them.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.RevealAnimator;
import com.zenrenix.taxophone.view.view.main_menu.MenuCommentView.WorkMode;

import adapters.PreOrderTemplateAdapter;

import app.order.OrderController;

import analytics.AnalyticsTracker;

import utils.DateFormatUtils;

import utils.ScreenUtils;

import time.TimeProvider;

import reporting.ErrorReporter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

/**
 * Registered as the picker's date listener by configurePicker. Widget work runs on the main
 * thread, while time-zone loads run on the io scheduler and are delivered back on the main thread.
 */
public class MenuSelectPreOrderView extends MainMenuItem
        implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Writes picker date debug lines to ErrorReporter, tagged with pickerClass. Only logMinDate
     * passes Locale.US; the other methods format with the default locale.
     */
    static abstract class Logger {
        static void logMaxDate(Calendar maxDate) {
            ErrorReporter.getInstance()
                         .debug(pickerClass, String.format("Max date: %s", maxDate.getTime()));
        }

        static void logMinDate(Calendar minDate, int correction) {
            ErrorReporter.getInstance()
                         .debug(
                                 pickerClass,
                                 String.format(Locale.US, "Min date: %1$s offset: %2$d mins", minDate.getTime(), correction)
                         );
        }

        static void logSetOrderDate(Date date) {
            ErrorReporter.getInstance()
                         .debug(pickerClass, String.format("Set order date: %s", date));
        }

        static void logOrderDate(Calendar orderDate) {
            ErrorReporter.getInstance()
                         .debug(pickerClass, String.format("Get order date: %s", orderDate.getTime()));
        }
    }

    /**
     * Static helpers giving the picker's allowed range. Both read the OrderController singleton
     * and a fresh current time on every call, so the bounds move as the clock advances and two
     * calls can differ slightly.
     */
    public static abstract class PickerDates {
        /**
         * Starts from the minimum date. With useTime the time is pushed to the end of that day:
         * Calendar is lenient by default, so SECOND set to 60 rolls over to 00:00:00 of the next
         * day, with milliseconds left as they were. Then getOrdersLimit days are added. Example: a
         * minimum of day 10 at 14:30 and a limit of 3 give day 14 at 00:00 with useTime, or day 13
         * at 14:30 without it.
         */
        public static Calendar getMaxDate(boolean useTime) {
            Calendar maxDate = getMinDate();
            if (useTime) {
                maxDate.set(HOUR_OF_DAY, 23);
                maxDate.set(MINUTE, 59);
                maxDate.set(SECOND, 60);
            }

            maxDate.add(
                    DAY_OF_MONTH,
                    OrderController.getInstance()
                                   .getOrdersLimit()
            );

            Logger.logMaxDate(maxDate);

            return maxDate;
        }

        /**
         * Takes the current time with the TimeProvider zone applied. When the uncreated order has
         * a departure zone whose offset differs from the provider's zone offset, the difference is
         * added in minutes, and finally getRequirementsLimit minutes are added. Example: departure
         * offset 180, local offset 120 and a limit of 30 give now plus 60 plus 30 minutes.
         * Requires a non-null uncreated order, since its zone is read without a check.
         */
        public static Calendar getMinDate() {
            OrderController orderController = OrderController.getInstance();
            TaxophoneTimeZone departureTimeZone = orderController.getUncreatedOrder()
                                                                 .getDepartureTimezone();
            TimeProvider timeProvider = TimeProvider.getInstance();
            Date todayDate = timeProvider.applyTimeZone(Calendar.getInstance()).getTime();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(todayDate);

            int offset = TimeProvider.getInstance().getZoneOffset(calendar);
            int correction = 0;

            // A null departure zone leaves correction at 0 and the time unshifted. Both offsets
            // are treated as minutes here.
            if (departureTimeZone != null) {
                int zoneOffset = departureTimeZone.getOffset();
                if (zoneOffset != offset) {
                    correction = zoneOffset - offset;
                    calendar.add(MINUTE, correction);
                }
            }

            calendar.add(MINUTE, orderController.getRequirementsLimit());
            Logger.logMinDate(calendar, correction);

            return calendar;
        }
    }

    /**
     * Used only as the tag for Logger's debug lines.
     */
    public static final Class pickerClass = SingleDateAndTimePicker.class;

    /**
     * Holds the time-zone load subscriptions. It is cleared on detach and by release so their
     * callbacks do not touch views afterwards; clear leaves the container usable for later loads.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final RevealAnimator      revealAnimator;

    private ProgressBar               timeZoneLoadProgress;
    private SingleDateAndTimePicker   dateTimePicker;
    private EditText                  flightNumberInput;
    private RecyclerView              templateRecycler;
    private PreOrderTemplateAdapter   templateAdapter;
    private SwitchCompat              requirementsSwitch;
    private TextView                  viewTitle;
    private TextView                  warningText;
    private LinearLayout              flightNumberLayout;
    private View                      dividerTop;
    private View                      divider;
    private View                      divider2;
    private View                      divider3;
    /**
     * Natural height of the picker, measured in onPickerMeasured and used as the reveal target in
     * showPicker. 0 means not measured yet.
     */
    private int                       pickerHeight;
    /**
     * Selects where dates and flight numbers are read from and written to. Both constructors
     * default it to UNCREATED_ORDER.
     */
    private WorkMode                  workMode;
    /**
     * When false, onSwitchChanged ignores switch changes. resetPreOrderState clears it around its
     * own setChecked call.
     */
    private boolean                   switchListenerEnabled;
    private Listener                  listener;
    /**
     * Order being edited in CREATED_ORDER mode. It may be null, in which case created-mode reads
     * fall back to other orders.
     */
    private UpdatedOrder              updatedOrder;
    /**
     * True until the user scrolls the picker, since onDateChanged clears it; selectTemplate and
     * resetPreOrderState set it again. updateTemplatesVisibility passes it to updateTemplates to
     * decide whether the first template may be auto-selected.
     */
    private boolean templatesEnabled;

    /**
     * Fields are set before initView because setupViews, reached from it, reads workMode through
     * isPreOrderActive.
     */
    public MenuSelectPreOrderView(Context context) {
        super(context);
        this.workMode = WorkMode.UNCREATED_ORDER;
        this.switchListenerEnabled = true;
        this.templatesEnabled = true;
        this.revealAnimator = new RevealAnimator();
        this.templateAdapter = new PreOrderTemplateAdapter();
        this.initView();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.workMode = WorkMode.UNCREATED_ORDER;
        this.switchListenerEnabled = true;
        this.templatesEnabled = true;
        this.revealAnimator = new RevealAnimator();
        this.templateAdapter = new PreOrderTemplateAdapter();
        this.initView();
    }

    /**
     * Returns true when the list is null or empty, or when any non-null template is selected. It
     * returns false only for a non-empty list with no selected template, and updateTemplates
     * negates it so the first template is auto-selected only in that case.
     */
    private boolean hasNoSelectedTemplate(List<PreOrderTemplate> templates) {
        if (templates == null || templates.isEmpty()) { return true; }
        for (PreOrderTemplate template : templates) {
            if (template == null) { continue; }
            if (template.isSelected()) { return true; }
        }
        return false;
    }

    /**
     * Animates the flight-number block out and hides the bottom divider when the animation ends.
     * It also sets the uncreated order's flight number to null and notifies the listener.
     */
    private void hideFlightNumberLayout() {
        LinkAnimations.animateVisibility(flightNumberLayout, false, () -> hideDividerBottom());
        setFlightNumberText(null);

        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    @Override
    public void setActive(final boolean isActive) {

    }

    /**
     * Inflates the layout into this view and then wires it. findViews must run before setupViews
     * and the picker colour calls, which use the fields it fills.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);

        findViews();
        setupViews();

        dateTimePicker.setTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_text_color));
        dateTimePicker.setSelectedTextColor(
                ContextCompat.getColor(
                        getContext(),
                        R.color.time_picker_selected_text_color
                )
        );

        setupTemplateList();
        setupTemplateAdapter();
    }

    /**
     * The stored number is written before the watcher is attached, so filling the field does not
     * run the watcher or notify the listener.
     */
    private void bindFlightNumber() {
        flightNumberInput.setText(getFlightNumberText());
        flightNumberInput.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * Hides the views at once without animation, unlike hideFlightNumberLayout, and leaves the
     * order's flight number alone.
     */
    private void hideFlightNumberViews() {
        flightNumberLayout.setVisibility(View.GONE);
        divider3.setVisibility(View.GONE);
    }

    private void setFlightNumberTitle() {
        TextView flightNumberTitle = findViewById(R.id.flight_number_title);
        flightNumberTitle.setText(R.string.menu_select_flight_number_title);
    }

    private void setupTemplateAdapter() {
        // Clicks go to onTemplateClicked, which delays the actual selection.
        this.templateAdapter.setOnItemClickListener(position -> onTemplateClicked(position));
    }

    private void setupTemplateList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        templateRecycler.setLayoutManager(layoutManager);
        templateRecycler.setAdapter(templateAdapter);
    }

    private void findViews() {
        viewTitle = findViewById(R.id.view_title);
        timeZoneLoadProgress = findViewById(R.id.time_zone_load_progress);
        dateTimePicker = findViewById(R.id.requirements_datetime);
        requirementsSwitch = findViewById(R.id.requirements_switch);
        requirementsSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberInput = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        dividerTop = findViewById(R.id.divider_top);
        warningText = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
        templateRecycler = findViewById(R.id.recycler);
        divider2 = findViewById(R.id.divider_2);
        divider3 = findViewById(R.id.divider_3);
        setupRecyclerView(templateRecycler);
    }

    private boolean isCreatedOrderMode() {
        return this.workMode != null && this.workMode == WorkMode.CREATED_ORDER;
    }

    /**
     * In UNCREATED_ORDER mode, true only when friend orders are enabled, the uncreated order
     * exists and its departure is not now. In any other mode it returns false.
     */
    private boolean isPreOrderActive() {
        OrderController orderController = OrderController.getInstance();

        if ((this.workMode == WorkMode.UNCREATED_ORDER)) {
            UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();

            return orderController.isFriendOrderEnabled() &&
                   uncreatedOrder != null &&
                   !uncreatedOrder.isDepartureTimeNow();

        } else return (workMode == WorkMode.UNCREATED_ORDER);
    }

    /**
     * Runs at the end of the picker collapse in hidePicker. Through hideFlightNumberLayout it also
     * sets the flight number to null and notifies the listener.
     */
    private void hideTemplates() {
        templateRecycler.setVisibility(GONE);
        divider2.setVisibility(GONE);
        hideFlightNumberLayout();
    }

    /**
     * Unchecking the switch with switchListenerEnabled false keeps onSwitchChanged from running
     * setPreOrdersNotAllowed, so the order's departure settings are not changed. Only views and
     * templatesEnabled are reset; hideFlightNumberLayout still sets the flight number to null and
     * notifies the listener.
     */
    private void resetPreOrderState() {
        templateRecycler.setVisibility(GONE);
        divider2.setVisibility(GONE);

        switchListenerEnabled = false;
        requirementsSwitch.setChecked(false);
        switchListenerEnabled = true;

        hideFlightNumberLayout();
        templatesEnabled = true;
    }

    /**
     * Posted from configurePicker so the picker is laid out first.
     */
    private void onPickerMeasured(final OrderController controller) {
        // Measure the picker to get its full height
        dateTimePicker.measure(0, 0);

        // Both measure specs are 0, which is MeasureSpec.UNSPECIFIED, so the picker reports its
        // natural height. Once a non-zero height is stored, later calls keep it.
        if (pickerHeight == 0) {
            pickerHeight = dateTimePicker.getMeasuredHeight();
        }

        // When the uncreated order departs now, the picker is collapsed through hidePicker(false),
        // which also hides the templates and the flight-number block. Otherwise showPicker reveals
        // it.
        if (controller.getUncreatedOrder().isDepartureTimeNow() &&
            (workMode == WorkMode.UNCREATED_ORDER)
        ) {
            dateTimePicker.setVisibility(GONE);
            AnimationHelper.resetAnimation(dateTimePicker);
            hidePicker(false);
            dateTimePicker.setVisibility(VISIBLE);

        } else showPicker();
        // The picker date is restored in both cases, on a later frame through post.
        postPickerDate();
    }

    /**
     * Checking switches the uncreated order to a scheduled departure and logs an analytics event;
     * unchecking returns it to departing now. The listener is notified either way. Requires a
     * non-null uncreated order, since both setters dereference it.
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (!switchListenerEnabled) { return; }

        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        if (isChecked) {
            setPreOrdersAllowed(uncreatedOrder);
            AnalyticsTracker.getInstance().logEvent("on_pre_order_check", new Bundle());
        } else {
            setPreOrdersNotAllowed(uncreatedOrder);
        }

        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    private void hideDividerBottom() {
        divider3.setVisibility(GONE);
    }

    /**
     * Runs 250 ms after a click. It clears every template's selected flag, marks the one at
     * position, stores the list back in OrderController and refreshes the list. Passing true lets
     * updateTemplates select the first shown template if the chosen one was filtered out. The
     * picker is then set to the zone-corrected current time plus the template's minutes, clamped
     * by setCurrentPickerDate. Example: with a requirements limit of 30, a 20-minute template
     * gives now+20, which is below the minimum now+30 and is raised to it.
     */
    private void selectTemplate(int position) {
        templatesEnabled = true;

        List<PreOrderTemplate> preOrderTemplates = OrderController.getInstance()
                                                                  .getPreOrderTemplates();

        if ((preOrderTemplates == null)||(position < 0)||(position >= preOrderTemplates.size())) {
            return;
        }

        for (PreOrderTemplate template : preOrderTemplates) {
            if (template != null) {
                template.setSelected(false);
            }
        }

        PreOrderTemplate preOrderTemplate = preOrderTemplates.get(position);

        if (preOrderTemplate != null) {
            preOrderTemplate.setSelected(true);
        }

        OrderController.getInstance()
                       .setPreOrderTemplates(preOrderTemplates);

        updateTemplates(true);

        if (preOrderTemplate != null) {
            Calendar instance = getInitialCalendar();
            instance.add(MINUTE, preOrderTemplate.getTime());
            setCurrentPickerDate(instance);
        }
    }

    /**
     * Starts the time-zone load for the current mode, or configures the picker at once if the zone
     * is known, and sets the title. In CREATED_ORDER mode it also hides the template list and sets
     * the flight-number block from isPreOrderActive. The layout refresh is posted so it runs after
     * the current main-thread work.
     */
    @Override
    public void updateView() {
        loadDepartureTimezone();
        updateTimeTitle();

        if (workMode == WorkMode.CREATED_ORDER) {
            templateRecycler.setVisibility(GONE);
            divider2.setVisibility(GONE);

            hideFlightNumberViews();

            if (isPreOrderActive()) {
                flightNumberLayout.setVisibility(View.VISIBLE);
                divider3.setVisibility(View.VISIBLE);
            }
            else {
                flightNumberLayout.setVisibility(GONE);
                divider3.setVisibility(GONE);
            }
        }

        new Handler(Looper.getMainLooper()).post(() -> refreshLayout());
    }

    /**
     * Uses a Handler on the calling thread's looper, so the selection happens 250 ms after the
     * click rather than inside it.
     */
    private void onTemplateClicked(int position) {
        new Handler().postDelayed(() -> selectTemplate(position), 250);
    }

    /**
     * Called by the picker on each scroll, and marks the date as user-chosen by clearing
     * templatesEnabled. The date is stored only when it lies strictly between freshly computed min
     * and max, so boundary values are not written. Templates are then reset based on the
     * selection's day-of-month compared with the minimum date's.
     */
    @Override
    public void onDateChanged(String date, Date dateObject) {
        templatesEnabled = false;

        Date minDate = PickerDates.getMinDate().getTime();
        Date maxDate = PickerDates.getMaxDate(true).getTime();

        if (dateObject.compareTo(minDate) > 0 && dateObject.compareTo(maxDate) < 0) {
            setDepartureTime(dateObject);
        }

        Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTime(minDate);

        int minDay = minCalendar.get(DAY_OF_MONTH);

        Calendar current = Calendar.getInstance();
        current.setTime(dateObject);

        int selectedDay = current.get(DAY_OF_MONTH);

        List<PreOrderTemplate> preOrderTemplates = OrderController.getInstance().getPreOrderTemplates();

        // Only day-of-month numbers are compared, so a selection in a following month with a
        // smaller day number matches neither branch. A later day resets and refreshes the
        // templates only while the list is visible. The same day resets and refreshes them whether
        // or not it is visible.
        if (selectedDay > minDay) {
            if (preOrderTemplates != null) {
                if (!preOrderTemplates.isEmpty()) {
                    if (templateRecycler.getVisibility() == VISIBLE) {
                        OrderController.getInstance()
                                .resetPreOrderTemplates();

                        updateTemplates(false);
                    }
                }
            }
        }
        else if (selectedDay == minDay) {
            if (preOrderTemplates != null) {
                if (!preOrderTemplates.isEmpty()) {
                    if (templateRecycler.getVisibility() != VISIBLE) {
                        OrderController.getInstance()
                                .resetPreOrderTemplates();

                        updateTemplates(false);
                    }
                    else {
                        OrderController.getInstance()
                                .resetPreOrderTemplates();
                        updateTemplates(false);

                    }
                }
            }
        }
    }

    /**
     * In CREATED_ORDER mode the switch is forced checked and hidden after the picker is
     * configured, and both picker dividers are hidden. If configureSwitch left it unchecked, this
     * runs onSwitchChanged, because that listener is already attached and enabled.
     */
    private void onCreatedTimeZoneLoaded(final TaxophoneTimeZone timeZone) {
        onTimeZoneReady();

        requirementsSwitch.setChecked(true);
        requirementsSwitch.setVisibility(GONE);

        divider.setVisibility(GONE);
        dividerTop.setVisibility(GONE);
    }

    @Override
    public void onHidden() {}

    private void onUncreatedTimeZoneLoaded(final TaxophoneTimeZone timeZone) {
        onTimeZoneReady();
    }

    /**
     * Runs when the picker reveal ends. Outside CREATED_ORDER mode, and only when the order's
     * departure falls on the minimum date's day-of-month, the template list and its divider are
     * shown and refreshed. The first template is auto-selected only if the user has not scrolled
     * the picker since. The flight-number block is shown whenever isPreOrderActive holds.
     */
    private void updateTemplatesVisibility() {
        if (!isCreatedOrderMode() && isTodayDate()) {
            templateRecycler.setVisibility(VISIBLE);
            divider2.setVisibility(VISIBLE);

            updateTemplates(templatesEnabled);
        }

        if (isPreOrderActive()) {
            showFlightNumberLayout();
        }
    }

    /**
     * Calling setChecked with the listener enabled runs onSwitchChanged, which schedules the
     * uncreated order.
     */
    private void ensureSwitchChecked() {
        if (!requirementsSwitch.isChecked()) {
            requirementsSwitch.setChecked(true);
        }
    }

    /**
     * Loads the zone only for an updated order without one. showLoading hides and disables the
     * picker until onCreatedTimeZoneLoaded or onTimeZoneError calls onTimeZoneReady. With no
     * updated order, or with a known zone, the picker is configured at once.
     */
    private void loadCreatedOrderTimezone() {
        if ((updatedOrder != null)&&(updatedOrder.getDepartureTimezone() == null)) {
            showLoading();

            Disposable disposable = TimeProvider.getInstance()
                                                .loadCreatedTimezone()
                                                .toObservable()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        timezone -> onCreatedTimeZoneLoaded(timezone),
                                                        throwable -> onTimeZoneError(throwable)
                                                );

            disposables.add(disposable);
        }
        else onTimeZoneReady();
    }

    /**
     * Neither branch runs when workMode is null, so updateView then never configures the picker.
     */
    private void loadDepartureTimezone() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            loadUncreatedOrderTimezone();
        }
        else if (workMode == WorkMode.CREATED_ORDER) {
            loadCreatedOrderTimezone();
        }
    }

    /**
     * Same flow as loadCreatedOrderTimezone, but keyed on the uncreated order from
     * OrderController.
     */
    private void loadUncreatedOrderTimezone() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        if ((uncreatedOrder != null)&&(uncreatedOrder.getDepartureTimezone() == null)) {
            showLoading();

            Disposable disposable = TimeProvider.getInstance()
                                                .loadUncreatedTimezone()
                                                .toObservable()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        timezone -> onUncreatedTimeZoneLoaded(timezone),
                                                        throwable -> onTimeZoneError(throwable)
                                                );

            disposables.add(disposable);
        }
        else onTimeZoneReady();
    }

    /**
     * True when the order's departure time and the minimum picker date share a day-of-month;
     * months are not compared. Requires a departure time, since it goes straight into
     * Calendar.setTime.
     */
    private boolean isTodayDate() {
        Date date = PickerDates.getMinDate().getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int minDay = calendar.get(DAY_OF_MONTH);

        Date departureTime = OrderController.getInstance().getDepartureTime();

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(departureTime);

        int day = calendar2.get(DAY_OF_MONTH);

        return (day == minDay);
    }


    /**
     * The auction warning is made visible only for auction orders. The picker is revealed to
     * pickerHeight, and templates and flight number are updated when the reveal ends, while the
     * dividers appear immediately.
     */
    private void showPicker() {
        if (OrderController.getInstance().isOrderAuction()) {
            warningText.setVisibility(View.VISIBLE);
        }

        revealAnimator.animate(
                dateTimePicker,
                pickerHeight,
                true,
                () -> updateTemplatesVisibility()
        );

        divider.setVisibility(VISIBLE);
        dividerTop.setVisibility(VISIBLE);
    }

    private void showDivider3() {
        divider3.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the picker to the order's stored date, clamped to the range, and writes that date back
     * to the order.
     */
    private void restorePickerDate() {
        Calendar preOrderDate = getPreOrderDate();
        setCurrentPickerDate(preOrderDate);
    }

    /**
     * Skipped when the view is not shown. Otherwise the title is re-measured and redrawn after
     * updateTimeTitle may have changed its text or visibility.
     */
    private void refreshLayout() {
        if (!isShown()) { return; }
        viewTitle.requestLayout();
        viewTitle.invalidate();
    }

    /**
     * INVISIBLE rather than GONE keeps the picker's space while the progress bar shows.
     */
    private void showLoading() {
        dateTimePicker.setVisibility(INVISIBLE);
        dateTimePicker.setEnabled(false);
        timeZoneLoadProgress.setVisibility(VISIBLE);
    }

    /**
     * Runs restorePickerDate after the picker's pending layout and messages.
     */
    private void postPickerDate() {
        dateTimePicker.post(() -> restorePickerDate());
    }

    /**
     * Keeps the controller's templates whose offset lands between the zone-corrected current time
     * and the max date without time. If that list is non-empty with no selected template and
     * setFirstTemplate is true, its first entry is selected and the filtered list is stored back
     * in OrderController, replacing the full one. The adapter always gets the filtered list. The
     * recycler is shown outside CREATED_ORDER mode when templates remain, and hidden when none are
     * left.
     */
    private void updateTemplates(boolean setFirstTemplate) {
        List<PreOrderTemplate> preOrderTemplates = OrderController.getInstance()
                                                                  .getPreOrderTemplates();

        preOrderTemplates = filterTemplatesAfterMin(preOrderTemplates);
        preOrderTemplates = filterTemplatesBeforeMax(preOrderTemplates);

        if ((preOrderTemplates != null)&&(!preOrderTemplates.isEmpty())) {
            if (!hasNoSelectedTemplate(preOrderTemplates)) {
                if (setFirstTemplate) {
                    PreOrderTemplate firstTemplate = preOrderTemplates.get(0);
                    firstTemplate.setSelected(true);

                    OrderController.getInstance()
                            .setPreOrderTemplates(preOrderTemplates);
                }
            }

            templateAdapter.setTemplates(preOrderTemplates);
            templateAdapter.notifyDataSetChanged();

            if (!isCreatedOrderMode()) {
                templateRecycler.setVisibility(VISIBLE);
            }
        }
        else {
            templateRecycler.setVisibility(GONE);
        }
    }

    /**
     * Used only on tablets while pre-order is active, from setupViews.
     */
    private void applyStyle() {
        dateTimePicker.setPadding(0, 0, 0, 0);

        int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(textSize);

        int smallestMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
        int mediumMargin = (int) getResources().getDimension(R.dimen.medium_margin);

        requirementsSwitch.setPadding(
                mediumMargin,
                smallestMargin,
                mediumMargin,
                smallestMargin
        );
    }

    /**
     * Sets only the warning text; showPicker and hidePicker handle its visibility.
     */
    private void showWarning() {
        if(warningText != null) {
            warningText.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    /**
     * Reverses the shift made in getPreOrderDateForCreatedOrder by adding current minus order
     * offset minutes before formatting in the current zone. Example: an order offset of 180 and a
     * current offset of 120 give -60, so a picked 15:00 is stored as 14:00. Nothing is stored when
     * the order has no departure zone. The listener is told only when the ISO string is non-empty.
     */
    private void setCreatedOrderDateTime(Date date) {
        if ((updatedOrder != null)&&(date != null)) {
            TaxophoneTimeZone orderTimeZone = updatedOrder.getDepartureTimezone();

            TimeProvider timeProvider = TimeProvider.getInstance();
            TaxophoneTimeZone currentTimeZone = timeProvider.getCurrentTimeZone();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            int correction = 0;

            if ((orderTimeZone != null)&&(currentTimeZone != null)) {
                correction = currentTimeZone.getOffset() - orderTimeZone.getOffset();
                calendar.add(MINUTE, correction);
                date = calendar.getTime();
            }

            if (orderTimeZone != null) {
                String iso = DateFormatUtils.formatIso8601(
                        date,
                        (currentTimeZone != null) ? currentTimeZone : TaxophoneTimeZone.CURRENT
                            );

                if (!iso.isEmpty()) {
                    updatedOrder.setSourceTimeIso(iso);

                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                }
            }
        }
    }

    /**
     * Clamps the date into the current min and max before selecting it, then writes it to the
     * order, so the picker and the order get the same value. Example: with a minimum of 10:30, a
     * request for 10:15 selects and stores 10:30. A null picker or date does nothing.
     */
    private void setCurrentPickerDate(Calendar calendar) {
        if ((dateTimePicker == null)||(calendar == null)) { return; }
        Calendar minimumDate = PickerDates.getMinDate();
        Calendar maximumDate = PickerDates.getMaxDate(true);

        if (calendar.compareTo(minimumDate) < 0) {
            calendar = minimumDate;
        }
        else if (calendar.compareTo(maximumDate) > 0) {
            calendar = maximumDate;
        }

        dateTimePicker.selectDate(calendar);
        // Also update order time
        setDepartureTime(calendar.getTime());
    }

    /**
     * Does nothing when workMode is null.
     */
    private void setDepartureTime(Date date) {
        if ( workMode == WorkMode.UNCREATED_ORDER ) {
            setUncreatedOrderDateTime(date);
        }
        else if ( workMode == WorkMode.CREATED_ORDER ) {
            setCreatedOrderDateTime(date);
        }
    }

    /**
     * Writes to the uncreated order in every mode, CREATED_ORDER included.
     */
    private void setFlightNumberText(String flightNumberText) {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if(uncreatedOrder != null)
            uncreatedOrder.setFlightNumber(flightNumberText);
    }

    /**
     * Marks the order scheduled and sets its departure to the base time with the zone applied.
     * restorePickerDate, posted here, then reads that time and clamps it up to the minimum.
     * Example: a base of 10:00 and a minimum of 10:30 leave both picker and order at 10:30.
     * showPicker reveals the picker, and then the templates.
     */
    private void setPreOrdersAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(false);
        uncreatedOrder.setDepartureTime(
                TimeProvider.getInstance()
                        .applyTimeZone(
                                TimeProvider.getInstance().getBaseTime(isCreatedOrderMode())
                        )
                        .getTime()
        );

        postPickerDate();
        showPicker();

        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);

        if (isPreOrderActive()) {
            showFlightNumberLayout();
        }
    }

    /**
     * Clearing the field runs the watcher, which in UNCREATED_ORDER mode stores an empty string
     * and notifies the listener. The later hideFlightNumberLayout and setFlightNumber calls
     * replace it with null. Templates are reset in the controller after the order is stored.
     */
    private void setPreOrdersNotAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(true);

        uncreatedOrder.setDepartureTime(
                TimeProvider.getInstance()
                        .applyTimeZone(
                                TimeProvider.getInstance().getBaseTime(isCreatedOrderMode())
                        )
                        .getTime()
        );

        hidePicker(true);

        flightNumberInput.setText(null);
        hideFlightNumberLayout();

        uncreatedOrder.setFlightNumber(null);

        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
        OrderController.getInstance().resetPreOrderTemplates();
    }

    /**
     * Stores the date as given, with no zone correction, unlike setCreatedOrderDateTime. With no
     * uncreated order nothing is stored and the listener is not called.
     */
    private void setUncreatedOrderDateTime(Date date) {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTime(date);
            Logger.logSetOrderDate(date);

            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    /**
     * Asks the reveal animator for a target height of 0, animated only when doAnimation is true,
     * and hides templates and flight number when it finishes. The dividers are hidden at once.
     */
    private void hidePicker(boolean doAnimation) {
        if (OrderController.getInstance().isOrderAuction()) {
            warningText.setVisibility(View.GONE);
        }

        revealAnimator.animate(dateTimePicker, 0, doAnimation, () -> hideTemplates());
        divider.setVisibility(GONE);
        dividerTop.setVisibility(GONE);
    }

    /**
     * Min and max are read once here, so the picker's limits stay fixed until the next configure.
     * Removing the listener before adding it keeps repeated calls, one per onTimeZoneReady, from
     * registering it twice.
     */
    private void configurePicker() {
        OrderController orderController = OrderController.getInstance();

        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        dateTimePicker.setStepSizeMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setVisibleItemCount(5);

        dateTimePicker.setMinDate(PickerDates.getMinDate().getTime());
        dateTimePicker.setMaxDate(PickerDates.getMaxDate(true).getTime());

        dateTimePicker.removeOnDateChangedListener(this);
        dateTimePicker.addOnDateChangedListener(this);
        dateTimePicker.post(() -> onPickerMeasured(orderController));
    }

    /**
     * The initial setChecked runs before this call attaches the listener, so on the first
     * configure it does not change the order; on later calls the earlier listener is already
     * attached. The switch is hidden outside UNCREATED_ORDER mode. Requires a non-null uncreated
     * order.
     */
    private void configureSwitch() {
        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        requirementsSwitch.setChecked(!uncreatedOrder.isDepartureTimeNow());

        requirementsSwitch.setVisibility(
                workMode == WorkMode.UNCREATED_ORDER ? VISIBLE : GONE
        );

        requirementsSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked)
        );
    }

    /**
     * Drops null templates, and those whose time added in minutes to the zone-corrected current
     * time lands after the max date without time. Example: a minimum of 10:30 with a requirements
     * limit of 30 and an orders limit of 1 gives a max of tomorrow 10:30. A 1500-minute template
     * gives tomorrow 11:00 from now 10:00, so it is dropped. Returns a new list; null or empty
     * input is returned as is.
     */
    private List<PreOrderTemplate> filterTemplatesBeforeMax(List<PreOrderTemplate> templateList) {
        if (templateList == null || templateList.isEmpty()) { return templateList; }

        Calendar maxDate        = PickerDates.getMaxDate(false);
        long     maxMilliseconds = maxDate.getTimeInMillis();

        List<PreOrderTemplate> templates = new ArrayList<>();

        for (final PreOrderTemplate preOrderTemplate : templateList) {
            if (preOrderTemplate == null) { continue; }
            Calendar calendar = getInitialCalendar();
            calendar.add(MINUTE, preOrderTemplate.getTime());

            if (calendar.getTimeInMillis() > maxMilliseconds) { continue; }

            templates.add(preOrderTemplate);
        }

        return templateList.isEmpty() ? templateList : templates;
    }

    /**
     * Drops null templates and those with a negative time, since each time is added in minutes to
     * the zone-corrected current time and kept only if the result is not earlier. Example: -5 is
     * dropped and 0 is kept.
     */
    private List<PreOrderTemplate> filterTemplatesAfterMin(List<PreOrderTemplate> templateList) {
        if (templateList == null || templateList.isEmpty()) { return templateList; }

        Calendar initialCalendar = getInitialCalendar();
        long initialMinuteClockString = initialCalendar.getTimeInMillis();

        List<PreOrderTemplate> templates = new ArrayList<>();

        for (final PreOrderTemplate preOrderTemplate : templateList) {
            if (preOrderTemplate == null) { continue; }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(initialCalendar.getTime());
            calendar.add(MINUTE, preOrderTemplate.getTime());

            long minuteClockString = calendar.getTimeInMillis();

            if (minuteClockString < initialMinuteClockString) { continue; }

            templates.add(preOrderTemplate);
        }

        return templateList.isEmpty() ? templateList : templates;
    }

    /**
     * Selects the device's current time without the zone correction used elsewhere.
     * restorePickerDate moves it to the order's date once the picker is configured.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dateTimePicker.selectDate(Calendar.getInstance());
    }

    /**
     * Clearing before super drops pending time-zone callbacks, so they do not reconfigure a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    /**
     * A failed load still hides the progress and configures the picker, then reports the error.
     */
    private void onTimeZoneError(Throwable throwable) {
        onTimeZoneReady();
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Common end of every load path. It takes the picker out of the loading state, sets its range,
     * date listener and measurement, binds the switch and sets the warning text.
     */
    private void onTimeZoneReady() {
        timeZoneLoadProgress.setVisibility(GONE);
        dateTimePicker.setVisibility(VISIBLE);
        dateTimePicker.setEnabled(true);

        configurePicker();
        configureSwitch();
        showWarning();
        dateTimePicker.invalidate();
    }

    /**
     * The title is shown when combined orders are enabled or in CREATED_ORDER mode; otherwise it
     * is cleared and hidden.
     */
    private void updateTimeTitle() {
        OrderController orderController = OrderController.getInstance();

        if (orderController.isCombinedEnabled() || isCreatedOrderMode()) {
            viewTitle.setText(R.string.requirements_views_pre_order_time);
            viewTitle.setVisibility(View.VISIBLE);
        }
        else {
            viewTitle.setText(null);
            viewTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the requirements limit from getMinDate, giving the zone-corrected current time that
     * template offsets count from. Example: a limit of 30 and a minimum of 10:30 give 10:00.
     */
    private Calendar getInitialCalendar() {
        Calendar initialCalendar = PickerDates.getMinDate();
        initialCalendar.add(
                MINUTE,
                -OrderController.getInstance().getRequirementsLimit()
        );

        return initialCalendar;
    }

    /**
     * Defaults to the zone-applied base time. When the uncreated order is scheduled and its stored
     * date is non-null, that date is used instead.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        TimeProvider timeProvider = TimeProvider.getInstance();

        Calendar calendar = timeProvider.applyTimeZone(
                timeProvider.getBaseTime(
                        isCreatedOrderMode()
                                        )
        );

        OrderController orderController = OrderController.getInstance();
        UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();

        if ((uncreatedOrder != null)&&(!uncreatedOrder.isDepartureTimeNow())) {
            Date date = uncreatedOrder.getDepartureTimeInDateFormat();
            if (date != null) {
                calendar.setTime(date);
            }
        }

        Logger.logOrderDate(calendar);
        return calendar;
    }

    /**
     * For a scheduled updated order, reads its departure and adds order minus current offset
     * minutes; setCreatedOrderDateTime applies the opposite shift. Example: order offset 180 and
     * current 120 turn a stored 14:00 into 15:00. It falls back to the uncreated-order date when
     * there is no updated order or sourceTimeIsNow is null or true. It also falls back when a
     * NullPointerException is thrown inside.
     */
    private Calendar getPreOrderDateForCreatedOrder() {

        try {
            TimeProvider timeProvider = TimeProvider.getInstance();

            Calendar calendar = timeProvider.applyTimeZone(
                    timeProvider.getBaseTime(
                            isCreatedOrderMode()
                                            )
            );

            if ((updatedOrder != null) &&
                (updatedOrder.getSourceTimeIsNow() != null) &&
                (!updatedOrder.getSourceTimeIsNow())
            ) {
                calendar.setTime(updatedOrder.getDepartureTimeInDateFormat());

                TaxophoneTimeZone timeZone = updatedOrder.getDepartureTimezone();
                TaxophoneTimeZone currentTimeZone = TimeProvider.getInstance()
                                                                .getCurrentTimeZone();

                if ((timeZone != null) && (currentTimeZone != null)) {
                    int correction = timeZone.getOffset() - currentTimeZone.getOffset();
                    calendar.add(MINUTE, correction);
                }

                return calendar;
            }
        }
        catch (NullPointerException error) {
            // Do nothing
        }

        return getPreOrderDateForUncreatedOrder();
    }

    /**
     * Any mode other than UNCREATED_ORDER, null included, takes the created-order path.
     */
    private Calendar getPreOrderDate() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        }
        else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    /**
     * In CREATED_ORDER mode, falls back from the updated order to the active order and then to the
     * uncreated order. Returns null when none is found or workMode is null.
     */
    private String getFlightNumberText() {
        String flightNumberText = null;

        if(workMode == WorkMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if(uncreatedOrder != null)
                flightNumberText = uncreatedOrder.getFlightNumber();
        }
        else if(workMode == WorkMode.CREATED_ORDER) {
            if(updatedOrder != null)
                flightNumberText = updatedOrder.getFlightNumber();
            else {
                CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
                if(createdOrder != null) {
                    flightNumberText = createdOrder.getFlightNumber();
                }
                else {
                    UncreatedOrder uncreatedOrder = OrderController.getInstance()
                                                                   .getUncreatedOrder();
                    if(uncreatedOrder != null) {
                        flightNumberText = uncreatedOrder.getFlightNumber();
                    }
                }
            }
        }

        return flightNumberText;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Input is trimmed and upper-cased, so " ab12 " is stored as "AB12". In
            // UNCREATED_ORDER mode it is stored even when empty, and the listener is notified. In
            // CREATED_ORDER mode empty input stores null, and the listener is not notified.
            @Override
            public void afterTextChanged(Editable s) {
                if (workMode == WorkMode.UNCREATED_ORDER) {
                    setFlightNumberText(s.toString().trim().toUpperCase());

                    if(listener != null) {
                        listener.onPreOrderChanged();
                    }
                }
                else if (workMode == WorkMode.CREATED_ORDER) {
                    if (updatedOrder != null) {
                        String flightNumber = s.toString().trim().toUpperCase();
                        updatedOrder.setFlightNumber(flightNumber.isEmpty() ? null : flightNumber);
                    }
                }
            }
        };
    }

    /**
     * Copies the controller's flight number into the uncreated order, not the field's text. The
     * bottom divider appears when the animation ends.
     */
    private void showFlightNumberLayout() {
        LinkAnimations.animateVisibility(flightNumberLayout, true, () -> showDivider3());
        setFlightNumberText(OrderController.getInstance().getFlightNumber());
    }

    /**
     * Collapses the picker without animation and then resets the pre-order views and switch. The
     * order's departure settings are left untouched.
     */
    public void resetPickerToNow() {
        revealAnimator.animate(dateTimePicker, 0, false, () -> resetPreOrderState());
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Should be set before updateView in CREATED_ORDER mode, since zone loading, date reading and
     * writing use it.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the mode; updateView must run afterwards to reload and redraw for it.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * First called from initView with the constructor's default mode. It starts with the
     * flight-number views hidden and fills the field from the current order.
     */
    public void setupViews() {
        if (ScreenUtils.isTablet() && isPreOrderActive()) {
            applyStyle();
        }

        hideFlightNumberViews();
        bindFlightNumber();
        setFlightNumberTitle();
    }

    /**
     * After 500 ms, checks the switch if it is unchecked, which turns on scheduling through
     * onSwitchChanged.
     */
    public void delayEnsureSwitchChecked() {
        requirementsSwitch.postDelayed(() -> ensureSwitchChecked(), 500);
    }

    /**
     * Called after changes to the pre-order data. Not every path calls it; created-mode flight
     * number edits do not.
     */
    public interface Listener {
        void onPreOrderChanged();
    }

    /**
     * Stops the time-zone loads still running.
     */
    public void release() {
        // Same clear as in onDetachedFromWindow, so the container stays usable for later loads.
        disposables.clear();
    }
}
