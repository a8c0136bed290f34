/*
 * Shows a blacklist notice on the shared order-cost layout, with an OK button and an optional
 * second button. The second button's label depends on the current VTM's blacklist email and call
 * number. Label choice is ordered: a valid blacklist email comes first; then, if the email feature
 * is enabled but the email is empty, there is no button; then a call number; otherwise none. Both
 * buttons notify the listener, dismiss the dialog and call dismissByTag with the same tag.
 * onResume sizes the window to 90% of the screen width.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import distance.DistanceSettings;

import utils.ScreenUtils;

import app.vtm.VtmGroupManager;

import settings.AppSettings;

import fragments.BaseDialogFragment;

public class BlackListDialog extends BaseDialogFragment {

    private String buttonText;

    @Nullable
    private BlackListDialogListener listener;

    /**
     * False when there is no current VTM; otherwise the configured email must pass isValidEmail.
     */
    private boolean hasBlacklistEmail() {
        VtmInfo vtm = VtmGroupManager.getInstance().findCurrentVtm();
        if (vtm != null){
            String email = DistanceSettings.getInstance().getBlacklistEmail(vtm);
            return DistanceSettings.getInstance().isValidEmail(email);
        }
        return false;
    }

    /**
     * True only when the blacklist email feature is enabled and the current VTM's email is empty;
     * false when there is no current VTM.
     */
    private boolean isEmailMissing() {
        VtmInfo vtm = VtmGroupManager.getInstance().findCurrentVtm();
        if (vtm != null){
            String email = DistanceSettings.getInstance().getBlacklistEmail(vtm);
            return AppSettings.getInstance().isBlacklistEmailEnabled() && TextUtils.isEmpty(email);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View master_view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setupViews(master_view);

        return master_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9D);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setupViews(@NonNull View master_view) {
        TextView titleView = master_view.findViewById(R.id.order_aborted_title);
        TextView msgView = master_view.findViewById(R.id.order_aborted_msg);
        TextView positive = master_view.findViewById(R.id.order_positive_btn);
        TextView negative = master_view.findViewById(R.id.order_negative_btn);

        titleView.setText(R.string.data_loss_dialog_title);
        msgView.setText(R.string.blacklist_msg);

        positive.setText(R.string.app_error_dialog_btn);
        positive.setOnClickListener(this::onOkClicked);

        // Computed once here and captured by the click lambda, so the call decision uses the state
        // at setup time.
        final boolean hasToCallNumber = hasCallNumber();
        if (hasBlacklistEmail()) {
            setButtonText(getString(R.string.black_list_email_button_text));
        } else if (isEmailMissing()) {
            setButtonText(null);
        } else if (hasToCallNumber) {
            setButtonText(getString(R.string.call_and_exit_dialog_call_btn));
        } else {
            setButtonText(null);
        }

        // With no label, the negative button keeps its layout text and gets no click listener
        // here.
        if (!TextUtils.isEmpty(buttonText)) {
            negative.setText(buttonText);
            negative.setOnClickListener(v -> onCallClicked(hasToCallNumber, v));
        }
    }

    private void onOkClicked(View view) {
        BlackListDialogListener listener = this.listener;
        if (listener != null) {
            listener.onOk();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // Called after the direct dismiss as well, using the same tag string as onCallClicked.
        dismissByTag("BLACK_LIST_DIALOG_TAG");

    }

    private void onCallClicked(boolean hasToCallNumber, View view) {
        // hasBlacklistEmail is evaluated again at click time, so onCall fires when either a call
        // number existed at setup or a valid email exists now.
        if (listener != null && (hasToCallNumber || hasBlacklistEmail())) {
            listener.onCall();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("BLACK_LIST_DIALOG_TAG");
    }

    private boolean hasCallNumber() {
        VtmInfo vtm = VtmGroupManager.getInstance().findCurrentVtm();
        String number = DistanceSettings.getInstance().getCallNumber(vtm);
        // Both null and an empty string count as no number.
        return number != null && !number.isEmpty();
    }

    private void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setListener(@Nullable BlackListDialogListener listener) {
        this.listener = listener;
    }

    /**
     * onCall is used for the negative button and onOk for the positive one.
     */
    public interface BlackListDialogListener {
        void onCall();
        void onOk();
    }
}
