/*
 * Builds a vertical list in code: a back line, the assigned crew's car and driver, and the
 * passenger. It fills the list from a stored CreatedOrder only when refreshViews runs. Setting the
 * order and showing it are separate steps, so refreshViews must follow setCreatedOrder before any
 * text changes. Taps on the back line reach the listener only while the view is enabled.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import menu.BaseMenuView;

/**
 * Who carries out the order: the car and driver of the assigned crew, and the passenger the
 * order is for. The back line returns to the order detail.
 */
public class TransporterInfoView extends BaseMenuView {

    public interface TransporterListener {
        void onBackRequested();
    }

    private final TextView backView;
    private final TextView carView;
    private final TextView driverView;
    private final TextView passengerView;

    private TransporterListener listener;
    private CreatedOrder createdOrder;
    /**
     * Starts as true, so the back line works before setEnabledState is ever called.
     */
    private boolean enabledState = true;

    public TransporterInfoView(Context context) {
        this(context, null);
    }

    public TransporterInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        content.setPadding(padding, padding, padding, padding);

        backView = new TextView(context);
        backView.setText(R.string.transporter_info_back);
        // Both checks matter: a tap while disabled, or before setListener, is dropped without any
        // effect.
        backView.setOnClickListener(v -> {
            if (enabledState && listener != null) {
                listener.onBackRequested();
            }
        });
        carView = new TextView(context);
        driverView = new TextView(context);
        passengerView = new TextView(context);
        content.addView(backView);
        content.addView(carView);
        content.addView(driverView);
        content.addView(passengerView);
        addView(content);
    }

    public void setListener(TransporterListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the order. Nothing on screen changes until refreshViews runs.
     */
    public void setCreatedOrder(CreatedOrder createdOrder) {
        this.createdOrder = createdOrder;
    }

    /**
     * Dims the view and ignores taps while disabled (for example while the order is updated).
     */
    public void setEnabledState(boolean enabled) {
        this.enabledState = enabled;
        // The back line still receives taps while dimmed. The enabledState check in its click
        // handler is what ignores them.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void refreshViews() {
        // A null order is treated the same as an order with no assigned crew.
        CrewInfo crew = createdOrder != null ? createdOrder.getAssignedCrew() : null;
        if (crew != null) {
            carView.setText(crew.getMarkModelNumber());
            String driver = crew.getDriverNameIfExists();
            driverView.setText(driver);
            // The driver line is hidden when the crew has no driver name, whether null or empty.
            driverView.setVisibility(TextUtils.isEmpty(driver) ? GONE : VISIBLE);
        } else {
            // Without a crew, the car line shows the no-crew text and the driver line is hidden.
            carView.setText(R.string.transporter_info_no_crew);
            driverView.setVisibility(GONE);
        }
        String passenger = createdOrder != null ? createdOrder.getPassenger() : null;
        // A null or empty passenger hides the line. Otherwise the name is formatted into the
        // passenger string resource.
        if (TextUtils.isEmpty(passenger)) {
            passengerView.setVisibility(GONE);
        } else {
            passengerView.setText(getContext().getString(R.string.transporter_info_passenger, passenger));
            passengerView.setVisibility(VISIBLE);
        }
    }
}
