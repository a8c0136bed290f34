package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

import app.jaldato.JaldaToController;

/**
 * The bottom panel of the bundle screen: the selected order's state and crew, the driver call
 * button, the switch between the order's state and its details, and the cancel (or close)
 * button of the bundle.
 */
public class JaldaToBottomView extends LinearLayout {

    /**
     * What the screen above the panel shows: the order's state or its details (attributes).
     */
    public enum DisplayType {
        ORDER,
        ATTRS
    }

    public interface Listener {
        void onCancelBundleClick();

        void showStateMode();

        void showAttrsMode();
    }

    private final TextView stateView;
    private final TextView crewView;
    private final Button callDriverButton;
    private final Button detailsButton;
    private final Button cancelButton;

    private DisplayType displayType = DisplayType.ORDER;
    private Listener listener;
    private int cancelTextRes = R.string.special_transport_cancel_bundle;
    private boolean closing;

    public JaldaToBottomView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_jalda_to_bottom, this, true);
        stateView = findViewById(R.id.jalda_to_bottom_state);
        crewView = findViewById(R.id.jalda_to_bottom_crew);
        callDriverButton = findViewById(R.id.jalda_to_bottom_call_driver);
        detailsButton = findViewById(R.id.jalda_to_bottom_details);
        cancelButton = findViewById(R.id.jalda_to_bottom_cancel);
        detailsButton.setOnClickListener(this::onDetailsClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setCallDriverClickHandler(View.OnClickListener handler) {
        callDriverButton.setOnClickListener(handler);
    }

    /**
     * Off while a driver or dispatcher call is being asked for or waited for.
     */
    public void setDriverCallEnableState(boolean enabled) {
        callDriverButton.setEnabled(enabled);
    }

    /**
     * "Cancel the bundle" while orders run, "Close the bundle" once all have ended.
     */
    public void setCancelButtonText(int textRes) {
        cancelTextRes = textRes;
        cancelButton.setText(textRes);
    }

    /**
     * The user asked to close an ended bundle; the screen then shows no "bundle finished" dialog.
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * Shows the selected order's state and crew; the call button only once a crew is assigned.
     */
    public void refresh() {
        JaldaToOrder order = JaldaToController.getInstance().getCurrentOrder();
        stateView.setText(JaldaToOrder.getStatusString(order != null ? order.getState() : null));
        CrewInfo crew = order != null ? order.getCrewInfo() : null;
        String crewText = crew != null ? crew.getMarkModelNumber() : null;
        crewView.setText(crewText);
        crewView.setVisibility(TextUtils.isEmpty(crewText) ? GONE : VISIBLE);
        callDriverButton.setVisibility(crew != null ? VISIBLE : GONE);
        detailsButton.setText(displayType == DisplayType.ORDER
                ? R.string.special_transport_show_details : R.string.special_transport_show_state);
        cancelButton.setText(cancelTextRes);
    }

    private void onDetailsClick(View view) {
        if (listener == null) {
            return;
        }
        if (displayType == DisplayType.ORDER) {
            listener.showAttrsMode();
        } else {
            listener.showStateMode();
        }
    }

    private void onCancelClick(View view) {
        closing = cancelTextRes == R.string.special_transport_close_bundle;
        if (listener != null) {
            listener.onCancelBundleClick();
        }
    }
}
