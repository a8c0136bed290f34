/*
 * Shows a one-button notice with a fixed title and message. On the click it informs an optional
 * OrderAbortedListener and dismisses itself. The listener comes only from the one-argument
 * constructor. The no-argument form, which the system uses when it rebuilds the fragment, has
 * none, so the button then only closes the dialog. onResume sizes the window to 90% of the screen
 * width.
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

public class OrderAbortedDialog extends BaseDialogFragment {

    /**
     * The fully qualified class name in upper case, giving "APP.DIALOG.ORDERABORTEDDIALOG".
     * toUpperCase uses the default locale.
     */
    public static final String TAG = OrderAbortedDialog.class.getName().toUpperCase();
    private OrderAbortedListener listener;

    public OrderAbortedDialog()
    {
        super();
    }

    public OrderAbortedDialog(OrderAbortedListener listener)
    {
        this.listener = listener;
    }

     private void bindViews(View root){

         TextView title = root.findViewById(R.id.order_aborted_title);
         title.setText(R.string.tm_key_error_dialog_title);

         TextView msg = root.findViewById(R.id.order_aborted_msg);
         msg.setText(R.string.tm_key_error_dialog_msg);

         TextView ok = root.findViewById(R.id.order_aborted_btn);
         // toString drops any styling in the resource text before the caption is upper-cased with
         // the default locale.
         ok.setText(this.getText(R.string.app_error_dialog_btn).toString().toUpperCase());
         ok.setOnClickListener(this::onButtonClicked);
     }

     private void onButtonClicked(View w){
        if(this.listener != null){
            this.listener.onAcknowledged();
        }
        // Dismisses whether or not a listener was supplied, so the dialog always closes on the
        // click.
        this.dismiss();
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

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
            // A screen width of 1080 gives 972. The int cast cuts off fractions.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface OrderAbortedListener {
        void onAcknowledged();
    }
}
