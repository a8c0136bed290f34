package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import app.order.OrderController;

/**
 * The panel under the crew list while a crew is chosen: the chosen crew and the button that sends
 * the order to it. Collapsed, it shows the button only.
 */
public class CrewPanelView extends LinearLayout {

    public interface Listener {
        void onSendOrderClicked();

        /**
         * The user closed the panel without sending.
         */
        void closeCrewPanel();
    }

    private final CrewInfoView crewInfoView;
    private final Button sendButton;
    private Listener listener;
    private boolean crewsEnabled = true;

    public CrewPanelView(Context context) {
        this(context, null);
    }

    public CrewPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        crewInfoView = new CrewInfoView(context);
        sendButton = new Button(context);
        sendButton.setText(R.string.create_order_btn_text);
        sendButton.setOnClickListener(v -> onSendClick());
        Button closeButton = new Button(context);
        closeButton.setText(R.string.cancel_order_panel_close);
        closeButton.setOnClickListener(v -> onCloseClick());
        addView(crewInfoView);
        addView(sendButton);
        addView(closeButton);
        updateSelectedCrew();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the crew the uncreated order has chosen; with none the crew line is hidden.
     */
    public void updateSelectedCrew() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        CrewInfo crew = order != null ? order.getSelectedCrew() : null;
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.setVisibility(crew != null ? VISIBLE : GONE);
        sendButton.setEnabled(crewsEnabled && crew != null);
    }

    /**
     * With crews disabled the send button stays off whatever crew is chosen.
     */
    public void setCrewsEnabled(boolean enabled) {
        this.crewsEnabled = enabled;
        updateSelectedCrew();
    }

    public void setPanelVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Expanded, the crew line shows; collapsed, only the buttons.
     */
    public void setExpanded(boolean expanded) {
        crewInfoView.setVisibility(expanded && crewInfoView.getAvailableCrew() != null ? VISIBLE : GONE);
    }

    /**
     * Reads the chosen crew again.
     */
    public void refresh() {
        updateSelectedCrew();
    }

    /**
     * Forgets the shown crew until the next update, and disables sending.
     */
    public void clearSearch() {
        crewInfoView.setAvailableCrew(null);
        crewInfoView.setVisibility(GONE);
        sendButton.setEnabled(false);
    }

    /**
     * Back to the first look: crews enabled, chosen crew shown, panel visible.
     */
    public void resetPanel() {
        crewsEnabled = true;
        setPanelVisible(true);
        updateSelectedCrew();
    }

    private void onSendClick() {
        if (listener != null) {
            sendButton.setEnabled(false);
            listener.onSendOrderClicked();
        }
    }

    private void onCloseClick() {
        if (listener != null) {
            listener.closeCrewPanel();
        }
    }
}
