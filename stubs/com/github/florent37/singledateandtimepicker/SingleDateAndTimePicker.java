package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for SingleDateAndTimePicker of the library com.github.florent37:singledateandtimepicker
 * (a scrolling date-and-time wheel), which Maven Central does not serve. Only the members the app
 * calls are here.
 *
 * It is a column of visibleItemCount rows: the middle row shows the selected date, the rows above
 * and below show the dates one step (stepSizeMinutes) earlier or later. Tapping another row picks
 * its date, as scrolling the wheel would, and notifies the listeners. Dates outside [min, max]
 * are left blank and cannot be picked. selectDate sets the date from code without notifying.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    /**
     * Told of each date the user picks.
     */
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DEFAULT_VISIBLE_ITEM_COUNT = 7;
    private static final int DEFAULT_STEP_SIZE_MINUTES  = 1;

    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final List<TextView>              rows      = new ArrayList<>();

    private Date    date              = new Date();
    private Date    minDate;
    private Date    maxDate;
    private int     stepSizeMinutes   = DEFAULT_STEP_SIZE_MINUTES;
    private int     visibleItemCount  = DEFAULT_VISIBLE_ITEM_COUNT;
    private boolean displayDays       = true;
    private int     textColor         = Color.GRAY;
    private int     selectedTextColor = Color.BLACK;
    private int     selectorColor     = Color.TRANSPARENT;
    private int     textSizePx;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildRows();
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows the given date, moved into [min, max]. Listeners are not notified.
     */
    public void selectDate(Calendar calendar) {
        if (calendar == null) { return; }
        date = clamp(calendar.getTime());
        refreshRows();
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate == null ? null : new Date(minDate.getTime());
        date = clamp(date);
        refreshRows();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate == null ? null : new Date(maxDate.getTime());
        date = clamp(date);
        refreshRows();
    }

    public void setStepSizeMinutes(int stepSizeMinutes) {
        this.stepSizeMinutes = Math.max(1, stepSizeMinutes);
        refreshRows();
    }

    /**
     * With days displayed the rows show the day and the time, otherwise the time only.
     */
    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        refreshRows();
    }

    /**
     * Odd counts keep the selected row in the middle; an even count is raised by one.
     */
    public void setVisibleItemCount(int visibleItemCount) {
        int count = Math.max(1, visibleItemCount);
        this.visibleItemCount = count % 2 == 0 ? count + 1 : count;
        buildRows();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        refreshRows();
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        refreshRows();
    }

    /**
     * Background colour of the selected row.
     */
    public void setSelectorColor(int selectorColor) {
        this.selectorColor = selectorColor;
        refreshRows();
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(int textSizePx) {
        this.textSizePx = textSizePx;
        refreshRows();
    }

    private void buildRows() {
        removeAllViews();
        rows.clear();

        int middle = visibleItemCount / 2;
        for (int i = 0; i < visibleItemCount; i++) {
            final int offset = i - middle;
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setSingleLine(true);
            row.setPadding(0, 8, 0, 8);
            row.setOnClickListener(v -> onRowClicked(offset));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            rows.add(row);
        }

        refreshRows();
    }

    private void refreshRows() {
        int middle = rows.size() / 2;
        for (int i = 0; i < rows.size(); i++) {
            TextView row = rows.get(i);
            int offset = i - middle;
            Date rowDate = dateAt(offset);

            row.setText(rowDate == null ? "" : format(rowDate));
            row.setTextColor(offset == 0 ? selectedTextColor : textColor);
            row.setBackgroundColor(offset == 0 ? selectorColor : Color.TRANSPARENT);
            if (textSizePx > 0) {
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
        }
    }

    /**
     * A tap on a row other than the selected one picks its date, like scrolling the wheel there.
     */
    private void onRowClicked(int offset) {
        if (!isEnabled() || offset == 0) { return; }

        Date picked = dateAt(offset);
        if (picked == null) { return; }

        date = picked;
        refreshRows();

        String displayed = format(date);
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, getDate());
        }
    }

    /**
     * The date the given number of steps from the selected one, or null when out of range.
     */
    private Date dateAt(int offset) {
        Date rowDate = new Date(date.getTime() + offset * stepSizeMinutes * 60_000L);
        if (minDate != null && rowDate.before(minDate)) { return null; }
        if (maxDate != null && rowDate.after(maxDate)) { return null; }
        return rowDate;
    }

    private Date clamp(Date value) {
        if (minDate != null && value.before(minDate)) { return new Date(minDate.getTime()); }
        if (maxDate != null && value.after(maxDate)) { return new Date(maxDate.getTime()); }
        return new Date(value.getTime());
    }

    private String format(Date value) {
        String pattern = displayDays ? "EEE d MMM  HH:mm" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(value);
    }
}
