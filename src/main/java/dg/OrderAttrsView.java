/*
 * Shows the bundle's number plus a details block. Unlike the panel fed by setters, it reads the
 * current bundle and its work type from the controller singleton. Refresh runs only when the view
 * is attached, so the texts reflect the controller's state at that moment and do not follow later
 * changes.
 */
package dg;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import app.jaldato.JaldaToController;
import time.TimeProvider;

/**
 * The top panel of the bundle screen while the bundle loads and after it ends: the bundle's
 * number, its work type's duration and the time zone its times are given in.
 */
public class OrderAttrsView extends LinearLayout {
    private final TextView titleView;
    private final TextView detailsView;

    public OrderAttrsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_order_attrs, this, true);
        titleView = findViewById(R.id.order_attrs_title);
        detailsView = findViewById(R.id.order_attrs_details);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    private void refresh() {
        JaldaToController controller = JaldaToController.getInstance();
        OrderBundle bundle = controller.getCurrentBundle();
        // With no bundle, the loading title shows, the details are cleared, and nothing else is
        // read.
        if (bundle == null) {
            titleView.setText(R.string.special_transport_bundle_loading);
            detailsView.setText(null);
            return;
        }
        titleView.setText(getContext().getString(R.string.special_transport_bundle_title, bundle.getId()));
        StringBuilder details = new StringBuilder();
        WorkType workType = controller.findWorkType(bundle);
        // A work type that is missing or has zero or negative duration adds no duration line.
        if (workType != null && workType.getDuration() > 0) {
            details.append(getContext().getString(R.string.special_transport_work_duration, workType.getDuration()));
        }
        if (bundle.getDepartureTimezone() != null) {
            // The line break is added only after a duration line. Duration plus zone gives two
            // lines, while a zone alone sits on the first line.
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(TimeProvider.getInstance().formatTimezone(bundle.getDepartureTimezone()));
        }
        // When neither part applies, the builder is empty and the details text is cleared.
        detailsView.setText(details);
    }
}
