/*
 * Asks the user to confirm deleting a card. On yes, it passes the card id to a CardDeleteListener;
 * either button then closes the dialog. The caller supplies the id and the listener through
 * setCardId and setListener. Neither is written to the saved instance state, so a rebuilt dialog
 * has id 0 and no listener. The dialog reuses the dialog_order_cost layout and fills its title,
 * message and two buttons in bindViews.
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

public class CardDeleteDialog extends BaseDialogFragment {

    private CardDeleteListener listener;
    /**
     * Stays 0 until setCardId is called. The yes click passes whatever value it holds at that
     * moment.
     */
    private int cardId;

    public CardDeleteDialog()
    {
        super();
    }

     private void bindViews(View root){

         TextView title = root.findViewById(R.id.order_aborted_title);
         title.setText(R.string.dialog_confirmation_title);

         TextView msg = root.findViewById(R.id.order_aborted_msg);
         msg.setText(R.string.dialog_arrival_address_delete_msg);

         // The layout's negative-button view carries yes and the positive-button view carries no.
         // A layout change has to keep this mapping.
         TextView yes = root.findViewById(R.id.order_negative_btn);
         yes.setText(R.string.app_yes);
         yes.setOnClickListener(this::onYesClicked);

         TextView no = root.findViewById(R.id.order_positive_btn);
         no.setText(R.string.app_no);
         no.setOnClickListener(this::onNoClicked);
     }

     private void onYesClicked(View w){
        if(this.listener != null){
            // The listener is optional. Without it, yes only closes the dialog and nothing is
            // deleted.
            this.listener.onDeleteConfirmed(cardId);
        }

        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }

        // After its own window is dismissed, the dialog also calls BaseDialogFragment's
        // dismissByTag with this tag string. onNoClicked does the same.
        dismissByTag("CARD_DELETE_DIALOG_TAG");
     }

     private void onNoClicked(View w){
        if (this.getDialog() != null) {
            this.getDialog().dismiss();
        }

        dismissByTag("CARD_DELETE_DIALOG_TAG");
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflated with attachToRoot true. With the null container DialogFragment passes, the
        // inflater returns the inflated layout itself.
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
            // A screen width of 1080 gives a window width of 972.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface CardDeleteListener{
        void onDeleteConfirmed(int cardId);
    }

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }
}
