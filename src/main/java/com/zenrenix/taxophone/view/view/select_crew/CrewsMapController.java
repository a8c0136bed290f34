package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;

import java.util.Locale;

/**
 * The map panel the chat opens: in CHAT mode the client picks a location to send to the driver,
 * in DRIVER_LOCATION mode it shows where the driver said he is. A top bar names the mode, a line
 * shows the coordinates, and the finish button sends the location.
 */
public class CrewsMapController extends ChatViewDisplay {

    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    public interface Listener {
        /**
         * The work mode changed, or the panel opened, so the map must show the right markers.
         */
        void onDriverLocationModeChanged();

        void onPanelOpened();

        void onPanelClosed();

        /**
         * The client confirmed the location to send.
         */
        void onLocationConfirmed(Location location);
    }

    private final TextView titleView;
    private final TextView locationView;
    private final ProgressBar locatingProgress;
    private final Button finishButton;
    private WorkMode workMode = WorkMode.CHAT;
    private Location location;
    private Listener listener;

    public CrewsMapController(Context context) {
        this(context, null);
    }

    public CrewsMapController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        locationView = new TextView(context);
        locatingProgress = new ProgressBar(context);
        locatingProgress.setVisibility(GONE);
        finishButton = new Button(context);
        finishButton.setText(R.string.chat_msg_map_send_button);
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(v -> onFinishClick());
        Button closeButton = new Button(context);
        closeButton.setText(R.string.cancel_order_panel_close);
        closeButton.setOnClickListener(v -> onCloseClick());
        column.addView(titleView);
        column.addView(locationView);
        column.addView(locatingProgress);
        column.addView(finishButton);
        column.addView(closeButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTopBarTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Shows the location mode's views and tells the listener to set up the map for it.
     */
    public void updateViews() {
        finishButton.setVisibility(workMode == WorkMode.CHAT ? VISIBLE : GONE);
        showCoordinates();
        if (listener != null) {
            listener.onDriverLocationModeChanged();
        }
    }

    /**
     * The location on show; in CHAT mode it is the one the finish button sends.
     */
    public void showLocation(Location location) {
        this.location = location;
        setLocating(false);
        showCoordinates();
    }

    /**
     * A fresh device position while the client picks a location; ignored in DRIVER_LOCATION mode.
     */
    public void updateLocation(Location location) {
        if (workMode == WorkMode.CHAT) {
            showLocation(location);
        }
    }

    public void setLocating(boolean locating) {
        locatingProgress.setVisibility(locating ? VISIBLE : GONE);
    }

    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        boolean opening = displayState == DisplayState.VISIBLE && getDisplayState() != DisplayState.VISIBLE;
        super.setDisplayState(displayState);
        if (opening && listener != null) {
            listener.onPanelOpened();
        }
    }

    private void showCoordinates() {
        if (location == null) {
            locationView.setText(null);
        } else {
            locationView.setText(String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()));
        }
    }

    private void onFinishClick() {
        if (location != null && listener != null) {
            listener.onLocationConfirmed(location);
        }
    }

    private void onCloseClick() {
        if (listener != null) {
            listener.onPanelClosed();
        }
    }
}
