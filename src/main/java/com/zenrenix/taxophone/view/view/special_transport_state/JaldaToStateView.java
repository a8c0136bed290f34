/*
 * Shows the bundle's title and either the selected order's state or a note that the details are on
 * show. Both are read from the JaldaToController singleton each time the view refreshes. No copy
 * of the data is kept: refresh runs on construction, on each setDisplayType and on attach to a
 * window, so the texts match the controller only as it was at those moments.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import app.jaldato.JaldaToController;

/**
 * The bottom panel shown while the bundle loads and after it ends: the bundle and the state of
 * its selected order, or a note that the details are on show.
 */
public class JaldaToStateView extends LinearLayout {
    private final TextView titleView;
    private final TextView stateView;
    /**
     * Defaults to ORDER, so the order's state shows until setDisplayType says otherwise.
     */
    private JaldaToBottomView.DisplayType displayType = JaldaToBottomView.DisplayType.ORDER;

    public JaldaToStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_jalda_to_state, this, true);
        titleView = findViewById(R.id.jalda_to_state_title);
        stateView = findViewById(R.id.jalda_to_state_text);
        // Fills the texts at once so the panel is never blank. The two findViewById calls must
        // come first.
        refresh();
    }

    public void setDisplayType(JaldaToBottomView.DisplayType displayType) {
        this.displayType = displayType;
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes again on attach to pick up any bundle or order the controller got after
        // construction.
        refresh();
    }

    private void refresh() {
        JaldaToController controller = JaldaToController.getInstance();
        OrderBundle bundle = controller.getCurrentBundle();
        // Shows the bundle's id in the title once a bundle exists, and the loading text before
        // that.
        titleView.setText(bundle != null
                ? getContext().getString(R.string.special_transport_bundle_title, bundle.getId())
                : getContext().getString(R.string.special_transport_bundle_loading));
        if (displayType == JaldaToBottomView.DisplayType.ATTRS) {
            stateView.setText(R.string.special_transport_show_details);
        } else {
            JaldaToOrder order = controller.getCurrentOrder();
            stateView.setText(JaldaToOrder.getStatusString(order != null ? order.getState() : null));
        }
    }
}
