/*
 * Holds an order comment in one text field inflated from a layout and reports each edit to a
 * CommentListener. setUpdatedOrder fills the field from an order without reporting it, and
 * getOrderComment reads back the trimmed text the user typed. The order object is only kept and
 * returned, never written to, so a caller takes the comment from getOrderComment and applies it.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import menu.BaseMenuView;

/**
 * The order-comment item of the menu: one text field holding the comment of the order it edits.
 */
public class MenuCommentView extends BaseMenuView {

    /**
     * Which order the menu item edits: the order being put together, or an order already created.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface CommentListener {
        /** The comment text changed. */
        void onOrderUpdated();
    }

    private final EditText commentText;
    private CommentListener listener;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private UpdatedOrder updatedOrder;

    public MenuCommentView(Context context) {
        this(context, null);
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_menu_comment, this);
        commentText = findViewById(R.id.menu_comment_text);
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, deletions included; with no listener set, edits go
                // unreported.
                if (listener != null) {
                    listener.onOrderUpdated();
                }
            }
        });
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * The field shows the order's comment.
     */
    public void setUpdatedOrder(UpdatedOrder order) {
        updatedOrder = order;
        // The listener is set aside while the text is replaced so that filling the field from an
        // order is not reported as a user edit, since afterTextChanged runs inside setText and
        // then sees a null listener.
        CommentListener current = listener;
        listener = null;
        // A null order and an order with a null comment both leave the field empty.
        commentText.setText(order != null && order.getComment() != null ? order.getComment() : "");
        listener = current;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public String getOrderComment() {
        // Surrounding whitespace is dropped, so a comment of only spaces reads as an empty string.
        return commentText.getText().toString().trim();
    }
}
