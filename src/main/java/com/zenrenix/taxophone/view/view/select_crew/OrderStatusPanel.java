package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;

import java.util.Locale;

import app.dialog.AccelerationDialog;
import app.order.OrderController;

/**
 * The panel that hurries a searched order by raising its price, and shows how an order update
 * went (progress, success or the error). The client raises the sum in steps and confirms; the
 * listener's onPositive sends the raise, onNegative closes the panel.
 */
public class OrderStatusPanel extends ChatViewDisplay {

    static final double STEP = 50.0;

    private final TextView valueView;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button accelerateButton;
    private AccelerationDialog.AccelerationListener listener;
    private double accelerationValue;
    private double lastAccelerationValue;
    private boolean canAccelerate = true;
    private boolean sensorActive;
    private boolean listenOrderStateUpdate;

    public OrderStatusPanel(Context context) {
        this(context, null);
    }

    public OrderStatusPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        valueView = new TextView(context);
        messageView = new TextView(context);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        LinearLayout steps = new LinearLayout(context);
        Button less = new Button(context);
        less.setText("-");
        less.setOnClickListener(v -> changeValue(-STEP));
        Button more = new Button(context);
        more.setText("+");
        more.setOnClickListener(v -> changeValue(STEP));
        steps.addView(less);
        steps.addView(valueView);
        steps.addView(more);
        accelerateButton = new Button(context);
        accelerateButton.setText(R.string.acceleration_panel_confirm);
        accelerateButton.setOnClickListener(v -> onAccelerateClick());
        Button closeButton = new Button(context);
        closeButton.setText(R.string.cancel_order_panel_close);
        closeButton.setOnClickListener(v -> {
            if (listener != null) listener.onNegative();
        });
        column.addView(steps);
        column.addView(messageView);
        column.addView(progressBar);
        column.addView(accelerateButton);
        column.addView(closeButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showValue();
    }

    public void setAccelerationCompletedListener(AccelerationDialog.AccelerationListener listener) {
        this.listener = listener;
    }

    /**
     * Hurrying is offered while the order is still searched for.
     */
    public boolean isAvailable() {
        return canAccelerate && OrderController.getInstance().isNewOrder();
    }

    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        accelerateButton.setEnabled(canAccelerate && accelerationValue > 0);
    }

    /**
     * True from a sent raise until its update is over.
     */
    public boolean isSensorActive() {
        return sensorActive;
    }

    public void stopSensor() {
        sensorActive = false;
        hideProgress();
    }

    /**
     * While set, the panel's state follows the order's state updates (the screen refreshes it).
     */
    public void setListenOrderStateUpdate(boolean listen) {
        this.listenOrderStateUpdate = listen;
    }

    /**
     * The raise last sent.
     */
    public double getLastAccelerationValue() {
        return lastAccelerationValue;
    }

    /**
     * Drops the raise being chosen; the last sent value is kept.
     */
    public void stopAcceleration() {
        accelerationValue = 0.0;
        sensorActive = false;
        showValue();
    }

    /**
     * Back to the first look: no raise chosen, no message, no progress.
     */
    public void resetState() {
        accelerationValue = 0.0;
        sensorActive = false;
        messageView.setText(null);
        hideProgress();
        showValue();
    }

    /**
     * Reads the order again while the panel follows its state.
     */
    public void refresh() {
        if (listenOrderStateUpdate && !OrderController.getInstance().isNewOrder()) {
            stopSensor();
        }
        setCanAccelerate(canAccelerate);
    }

    /**
     * Something to show: a raise chosen or a message.
     */
    public boolean hasContent() {
        return accelerationValue > 0 || messageView.getText().length() > 0;
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showSuccess() {
        messageView.setText(R.string.order_update_success_msg);
    }

    public void showError(Throwable error) {
        sensorActive = false;
        String message = error != null ? error.getMessage() : null;
        messageView.setText(message != null && !message.isEmpty() ? message : getContext().getString(R.string.order_update_error_msg));
    }

    /**
     * The raise the client chose, to be sent.
     */
    public double getAccelerationValue() {
        return accelerationValue;
    }

    private void changeValue(double delta) {
        accelerationValue = Math.max(0.0, accelerationValue + delta);
        showValue();
    }

    private void showValue() {
        valueView.setText(String.format(Locale.US, "+%.0f", accelerationValue));
        accelerateButton.setEnabled(canAccelerate && accelerationValue > 0);
    }

    private void onAccelerateClick() {
        if (accelerationValue <= 0 || listener == null) {
            return;
        }
        lastAccelerationValue = accelerationValue;
        sensorActive = true;
        progressBar.setVisibility(VISIBLE);
        listener.onPositive();
    }
}
