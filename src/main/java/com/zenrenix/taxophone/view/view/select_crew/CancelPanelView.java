package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;

import java.util.ArrayList;
import java.util.List;

import adapters.CancelReasonAdapter;
import app.order.OrderController;
import reporting.ErrorReporter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import state.CrewState;

/**
 * The panel that cancels the order: it lists the reasons the server offers (CancelReasonAdapter),
 * one of which the client may choose, and confirms. Its cancel state tells which kind of
 * cancellation it is for (auto search, an availability check, or an order).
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
    private final CancelReasonAdapter adapter;
    private final Button confirmButton;
    private List<OrderCancelReason> reasons = new ArrayList<>();
    private Disposable reasonsLoading;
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
        RecyclerView reasonsList = new RecyclerView(context);
        reasonsList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CancelReasonAdapter(context);
        adapter.setOnItemClickListener(this::selectReason);
        reasonsList.setAdapter(adapter);
        confirmButton = new Button(context);
        confirmButton.setText(R.string.cancel_order_panel_confirm);
        confirmButton.setOnClickListener(v -> onConfirmClick());
        Button closeButton = new Button(context);
        closeButton.setText(R.string.cancel_order_panel_close);
        closeButton.setOnClickListener(v -> onCloseClick());
        column.addView(titleView);
        column.addView(reasonsList);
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
     * The chosen reason's id, or null when none is chosen.
     */
    public String getSelectedReason() {
        for (OrderCancelReason reason : reasons) {
            if (reason.isSelected()) {
                return String.valueOf(reason.getId());
            }
        }
        return null;
    }

    /**
     * Clears the chosen reason and the cancel state and enables the confirm button again.
     */
    public void resetState() {
        selectReason(-1);
        cancelState = null;
        confirmButton.setEnabled(true);
    }

    /**
     * Lifts the panel by the margin, e.g. above the soft keyboard; 0 puts it back.
     */
    public void setMargin(int bottomMargin) {
        setTranslationY(-Math.max(0, bottomMargin));
    }

    /**
     * The reasons are asked for each time the panel is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reasonsLoading = OrderController.getInstance().loadCancelReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showReasons, ErrorReporter.getInstance()::report);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (reasonsLoading != null) {
            reasonsLoading.dispose();
        }
        super.onDetachedFromWindow();
    }

    private void showReasons(List<OrderCancelReason> loaded) {
        reasons = loaded;
        adapter.setReasons(reasons);
        adapter.notifyDataSetChanged();
    }

    /**
     * The reason at the position becomes the only chosen one; -1 chooses none.
     */
    private void selectReason(int position) {
        for (int i = 0; i < reasons.size(); i++) {
            reasons.get(i).setSelected(i == position);
        }
        adapter.notifyDataSetChanged();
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
