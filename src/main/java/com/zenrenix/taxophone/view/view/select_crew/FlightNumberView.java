package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import menu.BaseMenuView;

/**
 * Edit of the flight number of an order to or from an airport. The number typed is read back
 * with getNewFlightNumber; the order itself is changed by the caller.
 */
public class FlightNumberView extends BaseMenuView {

    private static final int MAX_LENGTH = 10;

    private final EditText input;
    private UpdatedOrder updatedOrder;

    public FlightNumberView(Context context) {
        this(context, null);
    }

    public FlightNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.flight_number_title);
        content.addView(title);

        input = new EditText(context);
        input.setHint(R.string.flight_number_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LENGTH)});
        input.setSingleLine(true);
        content.addView(input);
        addView(content);
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Shows the order's flight number in the field.
     */
    @Override
    public void refreshViews() {
        String number = updatedOrder != null ? updatedOrder.getFlightNumber() : null;
        input.setText(number != null ? number : "");
        input.setSelection(input.getText().length());
    }

    /**
     * The number typed, without spaces; null when the field is empty.
     */
    public String getNewFlightNumber() {
        String number = input.getText().toString().replaceAll("\\s", "");
        return number.isEmpty() ? null : number;
    }
}
