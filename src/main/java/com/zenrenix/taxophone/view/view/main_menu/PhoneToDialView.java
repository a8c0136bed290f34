package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.order.OrderController;
import menu.BaseMenuView;
import profile.ProfileManager;

/**
 * Edit of the phone the driver calls for the order (someone else's phone when ordering for
 * another person). The keyboard's Done key tells the listener the number is entered.
 */
public class PhoneToDialView extends BaseMenuView {

    public interface PhoneListener {
        void onPhoneDone();
    }

    private final EditText input;

    private PhoneListener listener;
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.CREATED_ORDER;
    private UpdatedOrder updatedOrder;

    public PhoneToDialView(Context context) {
        this(context, null);
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.phone_to_dial_title);
        content.addView(title);

        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (listener != null) {
                    listener.onPhoneDone();
                }
                return true;
            }
            return false;
        });
        content.addView(input);
        addView(content);
    }

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    /**
     * Whether the phone belongs to a created order (its editable copy) or to the order being
     * put together.
     */
    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Shows the order's phone, or the client's own when the order has none.
     */
    @Override
    public void refreshViews() {
        String phone = null;
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            phone = updatedOrder != null ? updatedOrder.getPhoneToDial() : null;
        } else if (OrderController.getInstance().getUncreatedOrder() != null) {
            phone = OrderController.getInstance().getUncreatedOrder().getPhoneToDial();
        }
        if (phone == null || phone.isEmpty()) {
            phone = ProfileManager.getInstance().getDefaultPhone();
        }
        input.setText(phone);
        input.setSelection(input.getText().length());
    }

    /**
     * The number typed, trimmed; null when the field is empty.
     */
    public String getPhoneNumber() {
        String phone = input.getText().toString().trim();
        return phone.isEmpty() ? null : phone;
    }

    /**
     * Puts the client's own phone back into the field.
     */
    public void resetPhoneNumber() {
        input.setText(ProfileManager.getInstance().getDefaultPhone());
        input.setSelection(input.getText().length());
    }
}
