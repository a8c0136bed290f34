package attrs;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

import menu.BaseMenuView;

/**
 * A requirement row whose value is picked from a list or a calendar: the name, the value
 * (attr_value) and an arrow (layout_attr_arrow).
 */
public class ListAttrView extends BaseMenuView {

    public ListAttrView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attr_list, this, true);
    }
}
