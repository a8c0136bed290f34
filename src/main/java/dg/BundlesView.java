/*
 * Shows a bundle and an order that callers hand in through setters. The setters only store values,
 * and refresh turns them into the title, state and crew texts. Coming onto the window runs refresh
 * and then tells the listener the bundle opened. Leaving the window tells the listener it closed
 * before the view itself detaches.
 */
package dg;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import time.TimeProvider;

/**
 * The bundle panel of the bundle screen: the bundle with its state and time zone, and the crew
 * of the selected order. It tells its listener when it comes on screen and when it leaves.
 */
public class BundlesView extends LinearLayout {

    /**
     * Callbacks fire only from attach and detach, not from refresh or the setters.
     */
    public interface Listener {
        void onBundleOpened();

        void onBundleClosed();
    }

    private final TextView titleView;
    private final TextView stateView;
    private final TextView crewView;

    private Listener listener;
    private OrderBundle bundle;
    private JaldaToOrder order;

    public BundlesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_bundles, this, true);
        titleView = findViewById(R.id.bundles_title);
        stateView = findViewById(R.id.bundles_state);
        crewView = findViewById(R.id.bundles_crew);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Nothing on screen changes until refresh runs or the view is attached again.
     */
    public void setCurrentBundle(OrderBundle bundle) {
        this.bundle = bundle;
    }

    public void setJaldaToOrder(JaldaToOrder order) {
        this.order = order;
    }

    /**
     * Shows the bundle and order set last.
     */
    public void refresh() {
        // Until a bundle is set, the title shows the loading text and the state line is cleared.
        if (bundle == null) {
            titleView.setText(R.string.special_transport_bundle_loading);
            stateView.setText(null);
        } else {
            titleView.setText(getContext().getString(R.string.special_transport_bundle_title, bundle.getId()));
            // The state reads new or active. When the bundle has a departure time zone, the zone
            // goes on a second line.
            String state = getContext().getString(bundle.isNew()
                    ? R.string.special_transport_bundle_state_new : R.string.special_transport_bundle_state_active);
            if (bundle.getDepartureTimezone() != null) {
                state = state + "\n" + TimeProvider.getInstance().formatTimezone(bundle.getDepartureTimezone());
            }
            stateView.setText(state);
        }
        // Either no order or an order without a crew shows the no-crew text.
        CrewInfo crew = order != null ? order.getCrewInfo() : null;
        if (crew == null) {
            crewView.setText(R.string.special_transport_no_crew);
        } else {
            String driver = crew.getDriverNameIfExists();
            String car = crew.getMarkModelNumber();
            // An empty driver name leaves only the car line, with no trailing line break.
            crewView.setText(TextUtils.isEmpty(driver) ? car : car + "\n" + driver);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refresh runs first, so the panel already shows the latest values when the listener hears
        // it opened.
        refresh();
        if (listener != null) {
            listener.onBundleOpened();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener hears about the close while the view is still attached.
        if (listener != null) {
            listener.onBundleClosed();
        }
        super.onDetachedFromWindow();
    }
}
