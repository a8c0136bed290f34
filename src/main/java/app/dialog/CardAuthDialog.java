/*
 * Asks the user for a card authorization code and passes the typed text, or a cancel, to a
 * CardAuthListener before closing the dialog. onCreateView inflates the layout, binds the input
 * and both buttons, and wires their clicks. onResume then sizes the window to 90% of the screen
 * width. The listener lives only in a field set by setListener. It must be set before either
 * button is clicked, because both handlers call it without a null check.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import utils.ScreenUtils;

import fragments.BaseDialogFragment;

public class CardAuthDialog extends BaseDialogFragment{

    private TextView okButton;
    private TextView cancelButton;
    private EditText codeInput;
    private CardAuthListener listener;

    private void onOkClicked(View w){
        // The code is passed exactly as typed, including an empty string. Nothing here trims or
        // checks it.
        listener.onCodeSubmitted(codeInput.getText().toString());
        // getDialog returns null when the fragment is not shown as a dialog, so dismiss is
        // guarded.
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onCancelClicked(View w){
        listener.onCancel();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);

        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // Must be requested before DialogFragment sets the returned view as the dialog's
            // content, which happens after this method returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        codeInput = root.findViewById(R.id.card_auth_code);
        okButton = root.findViewById(R.id.card_auth_ok);
        cancelButton = root.findViewById(R.id.card_auth_cancel);

        bindButtons();

        return root;
    }

    private void bindButtons() {
        this.okButton.setOnClickListener(this::onOkClicked);
        this.cancelButton.setOnClickListener(this::onCancelClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // For example, a screen width of 1080 gives a window 972 wide. Fractions are cut off
            // by the int cast.
            params.width = (int)(ScreenUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    public interface CardAuthListener{
        void onCancel();
        void onCodeSubmitted(String code);
    }
}
