/*
 * Shows the new order cost, formatted by PaymentCoordinator, with an accept and a cancel button.
 * Each button reports to an OrderCostListener and then closes the dialog. The cost is saved in
 * onSaveInstanceState and read back in onCreateView before bindViews builds the message. While the
 * dialog is shown, setTimeoutSeconds can be called again and again to put a countdown into the
 * cancel caption.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import utils.ScreenUtils;

import payment.checkout.PaymentCoordinator;

import fragments.BaseDialogFragment;

/**
 * Lets the user accept or reject a changed order cost. The no-argument constructor leaves cost at
 * 0 and no listener; a dialog the system rebuilds that way gets its cost back from the saved
 * state, but not the caller's listener, so its buttons only close it.
 */
public class OrderCostDialog extends BaseDialogFragment {

    /**
     * Must match in onSaveInstanceState and onCreateView, or a rebuilt dialog shows the default
     * cost.
     */
    private static final String STATE_COST = "order_cost";

    private double cost = 0;

    private OrderCostListener listener;
    private TextView cancelButton;

    public OrderCostDialog()
    {
        super();
    }

    public OrderCostDialog(double cost, OrderCostListener listener)
    {
        this.cost = cost;
        this.listener = listener;
    }

     /**
      * Formats in two steps. The cost goes through the coordinator's sum format, and the resulting
      * string is then inserted into the resource message.
      */
     private String buildMessage(){

        PaymentCoordinator coordinator = PaymentCoordinator.getInstance();

        String msg = getString(R.string.order_cost_changed_dialog_msg);
        // If getSumFormat returned "%.2f", a cost of 350.5 would become "350.50". String.format
        // uses the default locale, so the decimal separator may differ.
        String cost = String.format(coordinator.getSumFormat(), this.cost);
        // The message resource needs a placeholder that accepts a string, such as %s, or the
        // formatted cost is not shown.
        msg = String.format(msg, cost);

        return msg;
     }

     private void bindViews(View root){

         Context context = TaxophoneApplication.instance();
         TextView title = root.findViewById(R.id.order_aborted_title);
         title.setText(R.string.dialog_alert_title);

         TextView msg = root.findViewById(R.id.order_aborted_msg);
         msg.setText(buildMessage());

         TextView ok = root.findViewById(R.id.order_positive_btn);
         ok.setText(R.string.activity_taxi_company_select_button);
         ok.setOnClickListener(this::onPositiveClicked);

         cancelButton = root.findViewById(R.id.order_negative_btn);
         // The cancel caption starts in the accent colour. setTimeoutSeconds switches it to the
         // error colour.
         cancelButton.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
         cancelButton.setText(R.string.app_cancel);
         cancelButton.setOnClickListener(this::onNegativeClicked);
     }

     private void onPositiveClicked(View w){
        if(this.listener != null){
            this.listener.onAccepted();
        }

        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }

        // Uses the same tag string as OrderCostErrorDialog.
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
     }

     private void onNegativeClicked(View w){
        if(this.listener != null){
            this.listener.onRejected();
        }

        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }

        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
     }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble(STATE_COST, cost);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // If the key is missing, the value passed as the default keeps whatever cost the
            // constructor set.
            cost = savedInstanceState.getDouble(STATE_COST, cost);
        }
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
        if (this.getDialog() != null) {
            this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((this.getDialog() != null) && (this.getDialog().getWindow() != null)) {

            WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Ignored until onCreateView has bound cancelButton. Each call rebuilds the caption from
     * resources. For example, with "Cancel" and "s" as the two texts, 15 gives "Cancel (15 s)".
     * Because the resource texts become part of a format template, a '%' in either one would be
     * read as a format specifier. Nothing in this class restores the plain caption or the accent
     * colour.
     */
    public void setTimeoutSeconds(int secondsLeft){

        if(cancelButton != null) {
            Context context = TaxophoneApplication.instance();

            String template = context.getText(R.string.app_cancel) + " (%s " +
                context.getText(R.string.order_cost_timeout_dialog_second_abbr) + ")";

            cancelButton.setText(String.format(template, secondsLeft));
            cancelButton.setTextColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.error_mark_color
            ));
        }
    }

    public interface OrderCostListener{
        void onAccepted();
        void onRejected();
    }
}
