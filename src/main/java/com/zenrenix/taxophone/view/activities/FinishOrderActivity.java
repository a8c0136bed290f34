package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.finish_order.NewOrderStatisticsView;

import app.order.OrderController;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import payments.PaymentsController;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import screens.PaymentScreenState;

/**
 * The screen shown once the trip ended: the trip's statistics (cost, time, distance), its cost and
 * how it is paid. Changing the way of paying here sends the new split to the server. Done goes
 * back to the main screen.
 */
public class FinishOrderActivity extends BaseActivity implements PaymentOptionsListView.PaymentOptionsListener,
        NewOrderStatisticsView.HistoryListener {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PaymentOptionsListView paymentsView;
    private NewOrderStatisticsView statisticsView;
    private TextView costView;
    private ProgressBar progressView;

    /**
     * Opens the screen for the order that has just ended.
     */
    public static void launchReady(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        costView = findViewById(R.id.finish_order_cost);
        progressView = findViewById(R.id.finish_order_progress);
        paymentsView = findViewById(R.id.finish_order_payments_view);
        paymentsView.setViewState(PaymentScreenState.FINISH_ORDER_SCREEN);
        paymentsView.setListener(this);
        findViewById(R.id.finish_order_done).setOnClickListener(this::onDoneClick);
        statisticsView = findViewById(R.id.finish_order_statistics);
        // The order's own payment split, with the finished order's bill as its total.
        PaymentOptions options = PaymentsController.getInstance().getPaymentOptions();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            options.updateFromNewState(order.getBill(), options.isAutoPayment(), order.getClientName());
        }
        statisticsView.setLastLoadedPaymentOptions(options);
        statisticsView.setListener(this);
        showCost();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paymentsView.setActive(true);
        paymentsView.rebuildItems();
    }

    @Override
    protected void onPause() {
        paymentsView.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * The trip's bill, with the card commission when the card pays; "" without an order.
     */
    private void showCost() {
        statisticsView.refresh();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            costView.setText("");
            return;
        }
        PaymentCoordinator coordinator = PaymentCoordinator.getInstance();
        double cost = coordinator.canPayByCard() ? coordinator.getTotalSumWithCommission() : order.getBill();
        costView.setText(getString(R.string.finish_order_cost, coordinator.formatSum(cost)));
    }

    private void onDoneClick(View view) {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Sends the changed split of the order's cost; an error is reported and the list rebuilt as
     * it was.
     */
    private void sendPaymentSums() {
        setLoading(true);
        disposables.add(PaymentCoordinator.getInstance().updatePaymentSums(false, true)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(() -> {
                    setLoading(false);
                    showCost();
                }, error -> {
                    setLoading(false);
                    ErrorReporter.getInstance().report(error);
                    paymentsView.rebuildItems();
                }));
    }

    /* The payment list's requests */

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
        // The screen scrolls with the list; its edges need no change.
    }

    @Override
    public void setLoading(boolean isLoading) {
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType newType) {
        sendPaymentSums();
    }

    @Override
    public void onOrderUpdated() {
        showCost();
    }

    @Override
    public void onPaymentUpdated() {
        showCost();
    }

    @Override
    public void onAddFundsClicked() {
        FundsFillingActivity.start(this, paymentsView::onPaymentDataRefreshed);
    }

    @Override
    public void onFamilyEditRequested() {
        FamilyActivity.start(this, paymentsView::onPaymentDataRefreshed);
    }

    @Override
    public void onRefillByCardRequested() {
        FundsFillingActivity.start(this, paymentsView::onPaymentDataRefreshed);
    }

    @Override
    public void openAuthorization(String url) {
        AddCardActivity.start(this, url);
    }

    @Override
    public void onHistoryRequested() {
        // The order history screen is not in the build yet; the card's button stays enabled.
        statisticsView.setHistoryButtonEnabled(true);
    }

    @Override
    public void onCodesOpened() {
        // Promo codes cannot change once the trip ended; the finish screen shows no promo row.
    }

    @Override
    public void onBonusOpened() {
        // Bonuses are applied in the payment split the list already shows.
    }
}
