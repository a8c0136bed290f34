package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import app.order.OrderController;

/**
 * A labelled field for a number of the pickup address: the entrance or the apartment. It shows
 * the departure address's value and hands what is typed back through getContent. The keyboard's
 * Done key asks the listener to close the panel.
 */
public class CompoundNumericTextView extends FrameLayout {

    @Keep
    public enum DisplayType {
        ENTRANCE, APARTMENT
    }

    /**
     * Told when the user is done with the field.
     */
    public interface NumericListener {
        void onCloseRequested();
    }

    private DisplayType displayType = DisplayType.ENTRANCE;
    private NumericListener listener;
    private TextView labelView;
    private EditText inputView;

    public CompoundNumericTextView(Context context) {
        super(context);
        inflateViews();
    }

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    private void inflateViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);
        labelView = findViewById(R.id.numeric_label);
        inputView = findViewById(R.id.numeric_input);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setListener(NumericListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the display type; call it after setDisplayType and setListener.
     */
    public void init() {
        labelView.setText(displayType == DisplayType.APARTMENT ? R.string.apartment_label : R.string.address_editable_entrance);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputView.setSingleLine(true);
        inputView.setOnEditorActionListener(this::onEditorAction);
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
            listener.onCloseRequested();
            return true;
        }
        return false;
    }

    /**
     * Shows the departure address's entrance or apartment, nothing when there is no departure.
     */
    public void refreshContent() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        String value = null;
        if (address != null) {
            value = displayType == DisplayType.APARTMENT ? address.getApartmentNumber() : address.getEntranceNumber();
        }
        inputView.setText(value);
    }

    /**
     * The keyboard action key of the field, an EditorInfo.IME_ACTION_* value.
     */
    public void setAction(int imeAction) {
        inputView.setImeOptions(imeAction);
    }

    public EditText getEditableView() {
        return inputView;
    }

    /**
     * What is typed, "" when nothing is.
     */
    public String getContent() {
        return inputView.getText() != null ? inputView.getText().toString() : "";
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        return inputView.requestFocus(direction, previouslyFocusedRect);
    }
}
