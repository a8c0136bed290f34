/*
 * Tells the user the order cost could not be obtained and offers to retry or cancel. It reports
 * the choice to an OrderCostErrorListener and then closes. The listener comes only from the
 * one-argument constructor. The no-argument form, used when the system rebuilds the fragment,
 * leaves it null, so the buttons just close the dialog. The dialog reuses the dialog_order_cost
 * layout and its ids with its own texts.
 */
package app.dialog;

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

import utils.ScreenUtils;

import fragments.BaseDialogFragment;

public class OrderCostErrorDialog extends BaseDialogFragment {

    private OrderCostErrorListener listener;

    public OrderCostErrorDialog()
    {
        super();
    }

    public OrderCostErrorDialog(OrderCostErrorListener listener)
    {
        this.listener = listener;
    }

     private void bindViews(View root){

         TextView title = root.findViewById(R.id.order_aborted_title);
         title.setText(R.string.order_cost_error_dialog_title);

         TextView msg = root.findViewById(R.id.order_aborted_msg);
         msg.setText(R.string.order_cost_error_dialog_msg);

         // The negative-button view is the acknowledgement and maps to onCancel. The
         // positive-button view below maps to onRepeat.
         TextView ok = root.findViewById(R.id.order_negative_btn);
         ok.setText(R.string.app_error_dialog_btn);
         ok.setOnClickListener(this::onNegativeClicked);

         TextView repeat = root.findViewById(R.id.order_positive_btn);
         repeat.setText(R.string.chat_msg_send_error_repeat);
         repeat.setOnClickListener(this::onPositiveClicked);
     }

     private void onNegativeClicked(View w){
        if(this.listener != null){
            this.listener.onCancel();
        }

        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }

        // Uses the same tag string as OrderCostDialog. onPositiveClicked does the same.
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
     }

     private void onPositiveClicked(View w){
         if(this.listener != null){
             // The listener is told before the dialog closes. A retry started here begins while
             // this dialog is still on screen.
             this.listener.onRepeat();
         }

         if (this.getDialog() != null) {
             this.getDialog().dismiss();
         }

         dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflated with attachToRoot true. With DialogFragment's null container, the inflated
        // layout itself is returned.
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
            // A screen width of 1080 gives a window width of 972, with fractions cut off.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface OrderCostErrorListener{
        void onRepeat();
        void onCancel();
    }
}
