package com.zenrenix.taxophone.ui.funds_filling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import java.lang.ref.WeakReference;

import client.ClientInfoManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;

/**
 * Tops up the client's balance: the sum is typed in and an invoice for it is requested. The
 * caller's callback runs when the screen closes.
 */
public class FundsFillingActivity extends AppCompatActivity {

    public static final String EXTRA_FROM_SELECTION = "from_selection";

    private static WeakReference<Runnable> onClosed;

    private EditText sumInput;
    private Disposable request;

    public static void start(Context context, Runnable onDone) {
        open(context, onDone, false);
    }

    /**
     * Opened from the crew search, where the order waits for the funds.
     */
    public static void startFromSelection(Activity activity, Runnable onDone) {
        open(activity, onDone, true);
    }

    private static void open(Context context, Runnable onDone, boolean fromSelection) {
        onClosed = onDone != null ? new WeakReference<>(onDone) : null;
        Intent intent = new Intent(context, FundsFillingActivity.class).putExtra(EXTRA_FROM_SELECTION, fromSelection);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.funds_filling_title);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setText(R.string.funds_filling_hint);
        sumInput = new EditText(this);
        sumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Button fill = new Button(this);
        fill.setText(R.string.funds_filling_button);
        fill.setOnClickListener(view -> requestInvoice());
        content.addView(hint);
        content.addView(sumInput);
        content.addView(fill);
        setContentView(content);
    }

    private void requestInvoice() {
        double sum;
        try {
            sum = Double.parseDouble(sumInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            sum = 0;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (sum <= 0 || clientInfo == null) {
            sumInput.setError(getString(R.string.funds_filling_sum_error));
            return;
        }
        if (request != null) {
            request.dispose();
        }
        request = PaymentCoordinator.getInstance().createInvoiceSingle(new CreateInvoiceParam(clientInfo.getId(), sum))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> onInvoiceSent(Boolean.TRUE.equals(sent)), this::onInvoiceError);
    }

    private void onInvoiceSent(boolean sent) {
        Toast.makeText(this, sent ? R.string.invoice_result_success_msg : R.string.invoice_result_error_msg, Toast.LENGTH_LONG).show();
        if (sent) {
            finish();
        }
    }

    private void onInvoiceError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        Toast.makeText(this, R.string.invoice_result_error_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.dispose();
        }
        super.onDestroy();
        if (isFinishing()) {
            Runnable callback = onClosed != null ? onClosed.get() : null;
            onClosed = null;
            if (callback != null) {
                callback.run();
            }
        }
    }
}
