package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.order.OrderController;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import payment.checkout.PaymentCoordinator;
import payments.PaymentsController;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import screens.PaymentScreenState;
import tb.PhotoFileStorage;

/**
 * The screen shown once the trip ended. It hosts the finish view (the trip's statistics, the
 * stars, feedback choices, comment, photos, the driver's favourite or black-list state and the
 * tip) and, below it, the trip's cost and how it is paid. Changing the way of paying sends the new
 * split to the server. Once the feedback is sent (or skipped) the main screen opens.
 */
public class FinishOrderActivity extends BaseActivity implements PaymentOptionsListView.PaymentOptionsListener,
        FinishOrderCompletionView.FinishOrderListener {
    private static final int PICK_PHOTO_REQUEST = 7301;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private FinishOrderCompletionView finishView;
    private PaymentOptionsListView paymentsView;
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
        // The finish view is built in code: its statistics card reads the finished order as it
        // is made.
        finishView = new FinishOrderCompletionView(this);
        finishView.setListener(this);
        // The order's own payment split: the finished order's bill on the way it is paid, as its
        // state reports it.
        PaymentOptions options = PaymentsController.getInstance().getPaymentOptions();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            options.updateFromNewState(order.getBill(), options.isAutoPayment(), order.getClientName());
            if (order.isUseBankCard()) {
                options.setCurrentPaymentType(PaymentOptions.TYPE_CARD);
            } else if (order.isUseCashless()) {
                options.setUseCashless();
            } else {
                options.setUseCash();
            }
            options.setWholeTripSumForCurrentPaymentType();
        }
        finishView.setLastLoadedPaymentOptions(options);
        ((android.view.ViewGroup) findViewById(R.id.finish_order_container)).addView(finishView);
        showCost();
        loadCards();
    }

    /**
     * The order screen dropped the saved cards as the trip finished: they are loaded again for the
     * tip's ways of paying and the payment list.
     */
    private void loadCards() {
        disposables.add(PaymentCoordinator.getInstance().loadAllCards(false)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(cards -> {
                    finishView.updatePaymentState();
                    paymentsView.rebuildItems();
                }, ErrorReporter.getInstance()::report));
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
        finishView.refreshStatistics();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            costView.setText("");
            return;
        }
        PaymentCoordinator coordinator = PaymentCoordinator.getInstance();
        double cost = coordinator.canPayByCard() ? coordinator.getTotalSumWithCommission() : order.getBill();
        costView.setText(getString(R.string.finish_order_cost, coordinator.formatSum(cost)));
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

    /**
     * Pays the tip for the finished order; once the backend took it, the tip view shows it done.
     */
    private void payTips(double sum) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null || sum <= 0) {
            return;
        }
        long orderId = order.getOrderId();
        finishView.setActionButtonInProgress(true);
        disposables.add(PaymentCoordinator.getInstance().createTipsTransaction(String.valueOf(orderId), sum)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(transaction -> {
                    finishView.setActionButtonInProgress(false);
                    OrderController.getInstance().setTipsAmount(orderId, sum);
                    finishView.showAwardComplete();
                }, error -> {
                    finishView.setActionButtonInProgress(false);
                    ErrorReporter.getInstance().report(error);
                    showMessage(R.string.finish_order_tips_failed);
                }));
    }

    /* The finish view's requests */

    @Override
    public void onInitialized() {
        finishView.refreshStatistics();
    }

    /** The feedback is sent (or there was none to send): the order is done with, back to the main screen. */
    @Override
    public void onOrderFinished() {
        OrderController.getInstance().clearActiveOrder();
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void showMessage(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /** The tip view closes: back to the stars and choices. */
    @Override
    public void onClose() {
        finishView.resetToFinishMode();
    }

    /**
     * With showAddingMarker a picture is picked to add to the feedback; otherwise the photo at the
     * path is shown.
     */
    @Override
    public void openPhotoPicker(String filePath, boolean showAddingMarker) {
        if (showAddingMarker) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(pick, PICK_PHOTO_REQUEST);
        } else if (filePath != null) {
            Uri photo = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (view.resolveActivity(getPackageManager()) != null) {
                startActivity(view);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addPickedPhoto(data.getData());
        } else if (requestCode == AddCardActivity.REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            // A card may have been bound on the bank's page: the tip and the list offer it.
            loadCards();
        }
    }

    /** Copies the picked picture into the app's cache and adds it to the feedback's photos. */
    private void addPickedPhoto(Uri picture) {
        File copy = new File(getCacheDir(), "feedback_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(picture);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            return;
        }
        PhotoFileStorage.getInstance().addImage(picture.toString(), copy.getPath());
        finishView.refreshPhotos(new ArrayList<>());
    }

    /** A new card for the tip is bound on the bank's page; null tells of a failed binding. */
    @Override
    public void openPaymentUrl(String url) {
        if (url == null) {
            showMessage(R.string.finish_order_tips_failed);
            return;
        }
        AddCardActivity.start(this, url);
    }

    /** A low rating with no comment: the client is asked for one, then the comment opens. */
    @Override
    public void runAfterDialog(BaseActivityCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.finish_order_comment_required)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> callback.run())
                .show();
    }

    @Override
    public void onTipsPaid(double sum, String cardId) {
        payTips(sum);
    }

    @Override
    public void onTipsPaidByCard(double sum, String code) {
        payTips(sum);
    }

    /** Google Pay is not at hand on this device (its stand-in is never ready). */
    @Override
    public void onGooglePay() {
        showMessage(R.string.finish_order_tips_failed);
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
    public void onCodesOpened() {
        // Promo codes cannot change once the trip ended; the finish screen shows no promo row.
    }

    @Override
    public void onBonusOpened() {
        // Bonuses are applied in the payment split the list already shows.
    }
}
