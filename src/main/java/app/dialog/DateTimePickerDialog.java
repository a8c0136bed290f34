package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a date (DATE) or a date and a time of day (DATE_TIME), starting at the
 * calendar set. The pick is reported with OK; a clearable dialog can also report that the value
 * was cleared. Seconds and milliseconds of a pick are 0.
 */
public class DateTimePickerDialog extends DialogFragment {

    public enum DateTimePickerType {
        DATE, DATE_TIME
    }

    public interface DateTimePickerListener {
        void onDateSelected(Date date);

        void onDateCleared();
    }

    private DateTimePickerType type = DateTimePickerType.DATE_TIME;
    private boolean clearable;
    private boolean showClearButton;
    private boolean dismissOnSelect = true;
    private boolean visibleOnScreen = true;
    private Calendar calendar = Calendar.getInstance();
    private DateTimePickerListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public void setType(DateTimePickerType type) {
        this.type = type;
    }

    /**
     * Whether the value may be cleared at all.
     */
    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    /**
     * Whether a clearable dialog shows its clear button.
     */
    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    /**
     * When false, the dialog stays open after OK, e.g. to pick again.
     */
    public void setDismissOnSelect(boolean dismissOnSelect) {
        this.dismissOnSelect = dismissOnSelect;
    }

    public void setCalendar(Calendar calendar) {
        if (calendar != null) {
            this.calendar = (Calendar) calendar.clone();
        }
    }

    /**
     * Whether the screen that asks for the dialog is on screen; one that is not shows no dialog.
     */
    public void setVisibleOnScreen(boolean visibleOnScreen) {
        this.visibleOnScreen = visibleOnScreen;
    }

    public void setListener(DateTimePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (!visibleOnScreen || manager.isStateSaved()) {
            return;
        }
        super.show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(requireContext());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        content.addView(datePicker);
        if (type == DateTimePickerType.DATE_TIME) {
            timePicker = new TimePicker(requireContext());
            timePicker.setIs24HourView(true);
            // The Integer setters work on every API level the app runs on (setHour needs 23).
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            content.addView(timePicker);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.dialog_cancel, null);
        if (clearable && showClearButton) {
            builder.setNeutralButton(R.string.dialog_clear, (dialog, which) -> {
                if (listener != null) {
                    listener.onDateCleared();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // OK is wired after showing so that the dialog can stay open when dismissOnSelect is off.
        dialog.setOnShowListener(shown -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> onOkClicked());
        });
        return dialog;
    }

    private void onOkClicked() {
        Calendar picked = Calendar.getInstance();
        picked.setTimeZone(calendar.getTimeZone());
        picked.clear();
        int hour = 0;
        int minute = 0;
        if (timePicker != null) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, 0);
        if (listener != null) {
            listener.onDateSelected(picked.getTime());
        }
        if (dismissOnSelect) {
            dismiss();
        }
    }
}
