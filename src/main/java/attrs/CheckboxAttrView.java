package attrs;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

import menu.BaseMenuView;

/**
 * A requirement row for a yes/no value: the name and a checkbox (image_view).
 */
public class CheckboxAttrView extends BaseMenuView {

    public CheckboxAttrView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attr_checkbox, this, true);
    }
}
