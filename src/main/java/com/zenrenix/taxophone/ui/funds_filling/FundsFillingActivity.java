/*
 * Screen for a balance top-up, implementing the presenter's view contract: FundsFillingPresenter
 * drives it through setters that show or hide progress, the form, the cards and the action button.
 * Payment choices are rebuilt as RadioButton rows tagged with an id. Tapping a row checks it and
 * passes a PaymentItem with that id back to the presenter's handler. Presenter events such as
 * messages, card binding, errors and closing arrive through the listener from createListener. A
 * callback handed to start is stored statically and runs once, when the finishing screen is
 * destroyed.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;

import java.util.List;

import ie.PaymentItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Tops up the client's balance: the sum is typed in, a saved card chosen, and FundsFillingPresenter
 * pays it in through the gateway. The caller's callback runs when the screen closes.
 */
public class FundsFillingActivity extends AppCompatActivity implements ie.FundsFillingView {

    /**
     * Static, so a second start before the first screen closes replaces the earlier callback.
     */
    private static Runnable onClosed;

    private FundsFillingPresenter presenter;
    private TextView balanceView;
    private ProgressBar progressView;
    private View formView;
    private EditText amountView;
    private RadioGroup cardsView;
    private TextView messageView;
    private Button retryView;
    private Button actionButton;
    /**
     * Kept across rebuilds of the list, so setPaymentOptions can check the same row again.
     */
    private PaymentItem selectedPaymentItem = new PaymentItem("");
    /**
     * Remembered so that rows created later by addRow take the current enabled state.
     */
    private boolean listClickable = true;

    public static void start(Context context, Runnable onDone) {
        onClosed = onDone;
        Intent intent = new Intent(context, FundsFillingActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opened from the crew search, whose order was refused for the funds: the top-up is for an
     * order still to be made, as any other.
     */
    public static void startFromSelection(Activity activity, Runnable onDone) {
        start(activity, onDone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.funds_filling_title);
        setContentView(R.layout.activity_funds_filling);
        balanceView = findViewById(R.id.funds_filling_balance);
        progressView = findViewById(R.id.funds_filling_progress);
        formView = findViewById(R.id.funds_filling_form);
        amountView = findViewById(R.id.funds_filling_amount);
        cardsView = findViewById(R.id.funds_filling_cards);
        messageView = findViewById(R.id.funds_filling_message);
        retryView = findViewById(R.id.funds_filling_retry);
        actionButton = findViewById(R.id.funds_filling_action);

        // The presenter is attached and given its listener before the loading calls below run.
        presenter = new FundsFillingPresenter(this);
        presenter.attach(this);
        presenter.setListener(createListener());
        presenter.setOrderState(FundsFillingView.FundsFillingOrderState.UNCREATED_ORDER);
        // The presenter's contract names are not what they do: showProgress sets up the amount
        // input and the button, reload logs the screen's opening, hideProgress loads the cards.
        presenter.showProgress();
        presenter.reload();
        presenter.load();
        presenter.hideProgress();
    }

    private FundsFillingView.FundsFillingListener createListener() {
        return new FundsFillingView.FundsFillingListener() {
            @Override
            public void onAmountSelected(int messageRes) {
                // Despite its name, the presenter passes a message to show.
                messageView.setText(messageRes);
            }

            // Only a CardForGate opens the card page; any other CommonCard type is ignored here.
            @Override
            public void onCardSelected(CommonCard card) {
                // A card binding begun: its page opens where the client types the card.
                if (card instanceof CardForGate) {
                    AddCardActivity.start(FundsFillingActivity.this, ((CardForGate) card).getAuthorizationPath());
                }
            }

            @Override
            public void onError(String message) {
                // A null or empty message falls back to a fixed string resource, so the message
                // line is never blank on error.
                messageView.setText(message == null || message.isEmpty()
                        ? getString(R.string.dialog_about_unable_to_cancel_order_title) : message);
            }

            @Override
            public void onFinish() {
                finish();
            }

            @Override
            public void onSaved() {
                // Google Pay is not offered on this screen's list, so no sheet opens.
                messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
            }
        };
    }

    @NonNull
    @Override
    public EditText getCurrentValueEditText() {
        // Given to the presenter through the view contract, which reads the typed sum from it.
        return amountView;
    }

    @NonNull
    @Override
    public PaymentItem getSelectedPaymentItem() {
        return selectedPaymentItem;
    }

    @Override
    public void setSelectedPaymentItem(@NonNull PaymentItem item) {
        selectedPaymentItem = item;
        // Checks each row whose tag equals the item's id and unchecks all others. The limit row
        // has no tag, so it stays unchecked. For example, id "2" checks the second card row.
        for (int i = 0; i < cardsView.getChildCount(); i++) {
            View row = cardsView.getChildAt(i);
            ((RadioButton) row).setChecked(item.getId().equals(row.getTag()));
        }
    }

    @Override
    public void setPaymentOptions(@NonNull Function1<? super PaymentItem, Unit> paymentItemHandler, boolean isReloadVisible,
                                  boolean isIndividualClient, boolean showCard, boolean isAllowPayment, boolean showSbp,
                                  boolean showAllowCard, List<? extends CardForStorage> cards, String paymentToken,
                                  @NonNull Function0<Unit> onCardLimitReached, boolean isCashAllowed) {
        // The group is rebuilt from scratch on each call; rows handle their own clicks, so no
        // group listener is kept.
        cardsView.setOnCheckedChangeListener(null);
        cardsView.removeAllViews();
        // Rows follow the list order. Cards come first, then the add-card row, then the SBP row.
        if (showCard && cards != null) {
            // A card's payment token is its number among the client's cards (the top-up takes
            // numeric tokens only): 1 for the first.
            for (int i = 0; i < cards.size(); i++) {
                addRow(String.valueOf(i + 1), cards.get(i).getMask(), paymentItemHandler);
            }
        }
        if (showCard) {
            // With payment allowed, the add row joins the selection under the id "add_card".
            // Otherwise the row has no tag, never becomes the selected item, and a tap only calls
            // onCardLimitReached.
            if (isAllowPayment) {
                addRow("add_card", getString(R.string.select_payment_options_add_card), paymentItemHandler);
            } else {
                // Past the card limit the add row only tells so.
                RadioButton row = new RadioButton(this);
                row.setText(R.string.select_payment_options_add_card);
                row.setOnClickListener(view -> onCardLimitReached.invoke());
                cardsView.addView(row);
            }
        }
        if (showSbp) {
            addRow("add_sbp", getString(R.string.add_sbp_pay), paymentItemHandler);
        }
        // Re-applies the remembered choice to the new rows. A selected card stays checked after a
        // reload if its id is still present.
        setSelectedPaymentItem(selectedPaymentItem);
    }

    /**
     * The id becomes the row's tag, which setSelectedPaymentItem matches against.
     */
    private void addRow(String id, String title, Function1<? super PaymentItem, Unit> handler) {
        RadioButton row = new RadioButton(this);
        row.setTag(id);
        row.setText(title);
        row.setEnabled(listClickable);
        row.setOnClickListener(view -> {
            // The selection is updated before the handler runs, so getSelectedPaymentItem already
            // returns the new item inside the handler.
            PaymentItem item = new PaymentItem(id);
            setSelectedPaymentItem(item);
            handler.invoke(item);
        });
        cardsView.addView(row);
    }

    @Override
    public void setActionButtonText(@NonNull String text) {
        actionButton.setText(text);
    }

    @Override
    public void setActionButtonClickListener(@NonNull Function1<? super View, Unit> listener) {
        // Adapts the Kotlin function to View.OnClickListener; the returned Unit is discarded.
        actionButton.setOnClickListener(listener::invoke);
    }

    @Override
    public void setActionButtonEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    @Override
    public void setActionButtonVisible(boolean visible) {
        // GONE removes the button from the layout instead of leaving an empty gap.
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFormVisible(boolean visible) {
        formView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCardsVisible(boolean visible) {
        cardsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoading() {
        // Only shows the progress; unlike setLoading(true) it keeps the message and the retry
        // button.
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLoading(boolean loading) {
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // When a load starts, the retry button and any old message are cleared so they don't stay
        // on screen during it. Ending a load leaves both as they are.
        if (loading) {
            retryView.setVisibility(View.GONE);
            messageView.setText(null);
        }
    }

    @Override
    public void setEditTextEnabled(boolean enabled) {
        amountView.setEnabled(enabled);
    }

    @Override
    public void setListElementClickable(boolean clickable) {
        // Rows already shown change now; rows built later pick up the stored flag in addRow.
        listClickable = clickable;
        for (int i = 0; i < cardsView.getChildCount(); i++) {
            cardsView.getChildAt(i).setEnabled(clickable);
        }
    }

    @Override
    public void refreshList() {
        // Ends the progress and asks the card group to lay out again after its rows changed.
        progressView.setVisibility(View.GONE);
        cardsView.requestLayout();
    }

    @Override
    public void setOnRetryListener(@NonNull Function0<Unit> listener) {
        // The retry button hides itself before calling the listener, and each call to this method
        // shows it again.
        retryView.setOnClickListener(view -> {
            retryView.setVisibility(View.GONE);
            listener.invoke();
        });
        retryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetAmount() {
        amountView.setText("");
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and then the keyboard is left as it is.
        if (manager != null) {
            manager.hideSoftInputFromWindow(amountView.getWindowToken(), 0);
        }
    }

    /**
     * This and setActionButtonVisible set the same button's visibility, so the later call wins.
     */
    @Override
    public void setSubmitVisible(boolean visible) {
        // The action button turns into the submit ("done") button after a top-up.
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setClientInfo(@NonNull ClientInfo clientInfo) {
        // A client without a name keeps the default screen title.
        setTitle(clientInfo.getName() != null ? clientInfo.getName() : getString(R.string.funds_filling_title));
    }

    @Override
    public void setAmount(String amount) {
        // A null amount clears the balance line; any other value is formatted into the string
        // resource.
        balanceView.setText(amount != null ? getString(R.string.funds_filling_screen_amount_title, amount) : null);
    }

    @Override
    public void clearView() {
        // Drops the button listeners and the rows. The remembered selection and listClickable stay
        // for the next setPaymentOptions call.
        actionButton.setOnClickListener(null);
        retryView.setOnClickListener(null);
        cardsView.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter.detach();
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for recreation, such as a rotation,
        // so the callback waits for the real close.
        if (isFinishing()) {
            // The static field is read and cleared before the callback runs. A start() made inside
            // the callback keeps its new value, and this callback runs at most once.
            Runnable callback = onClosed;
            onClosed = null;
            if (callback != null) {
                callback.run();
            }
        }
    }
}
