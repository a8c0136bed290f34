package attrs;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

import menu.BaseMenuView;

/**
 * A requirement row for a number: the name, the number field (number_value) between minus and
 * plus buttons (value_minus, value_plus), and a tap area over the row (attr_clickable).
 */
public class NumberAttrView extends BaseMenuView {

    public NumberAttrView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attr_number, this, true);
    }
}
