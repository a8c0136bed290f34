package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;

import state.CrewState;

/**
 * The panel that cancels the order: it asks for a reason (one of the panel's list) and confirms.
 * Its cancel state tells which kind of cancellation it is for (auto search, an availability
 * check, or an order).
 */
public class CancelPanelView extends ChatViewDisplay {

    public interface Listener {
        /**
         * The user confirmed the cancellation; the reason is getSelectedReason().
         */
        void onCancelOrderConfirmed();

        /**
         * The user left the panel without cancelling.
         */
        void onCancelPanelClosed();
    }

    private final TextView titleView;
    private final RadioGroup reasonsGroup;
    private final Button confirmButton;
    private CrewState cancelState;
    private Listener listener;

    public CancelPanelView(Context context) {
        this(context, null);
    }

    public CancelPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setText(R.string.cancel_order_panel_title);
        reasonsGroup = new RadioGroup(context);
        String[] reasons = context.getResources().getStringArray(R.array.cancel_order_reasons);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setText(reasons[i]);
            reasonsGroup.addView(button);
        }
        confirmButton = new Button(context);
        confirmButton.setText(R.string.cancel_order_panel_confirm);
        confirmButton.setOnClickListener(v -> onConfirmClick());
        Button closeButton = new Button(context);
        closeButton.setText(R.string.cancel_order_panel_close);
        closeButton.setOnClickListener(v -> onCloseClick());
        column.addView(titleView);
        column.addView(reasonsGroup);
        column.addView(confirmButton);
        column.addView(closeButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public CrewState getCancelState() {
        return cancelState;
    }

    public void setCancelState(CrewState cancelState) {
        this.cancelState = cancelState;
    }

    /**
     * The chosen reason's text, or null when none is chosen.
     */
    public String getSelectedReason() {
        RadioButton checked = reasonsGroup.findViewById(reasonsGroup.getCheckedRadioButtonId());
        return checked != null ? checked.getText().toString() : null;
    }

    /**
     * Clears the chosen reason and the cancel state and enables the confirm button again.
     */
    public void resetState() {
        reasonsGroup.clearCheck();
        cancelState = null;
        confirmButton.setEnabled(true);
    }

    /**
     * Lifts the panel by the margin, e.g. above the soft keyboard; 0 puts it back.
     */
    public void setMargin(int bottomMargin) {
        setTranslationY(-Math.max(0, bottomMargin));
    }

    private void onConfirmClick() {
        confirmButton.setEnabled(false);
        if (listener != null) {
            listener.onCancelOrderConfirmed();
        }
    }

    private void onCloseClick() {
        if (listener != null) {
            listener.onCancelPanelClosed();
        }
    }
}
