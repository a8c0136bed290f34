package attrs;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

import menu.BaseMenuView;

/**
 * A requirement row for a text: the name, the text field (attr_text) and a tap area over the row
 * (attr_clickable).
 */
public class TextAttrView extends BaseMenuView {

    public TextAttrView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attr_text, this, true);
    }
}
