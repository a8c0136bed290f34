/*
 * Stacks a large centred name line over a secondary-coloured cost line and forwards clicks to a
 * listener with the shown crew type. setCrewType stores the type and calls refresh. refresh reads
 * the order controller's current preliminary calculation each time. Calling refresh again after a
 * new calculation therefore updates the cost without setting the type again.
 */
package vf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.order.OrderController;
import payment.checkout.PaymentCoordinator;

/**
 * One crew group (tariff) in detail: its name, and the price and time the preliminary
 * calculation gives for the route. A tap on it tells the listener the group was chosen.
 */
public class CrewGroupView extends LinearLayout {

    public interface Listener {
        void onCrewGroupClicked(CrewType crewType);
    }

    private final TextView nameView;
    private final TextView costView;
    private CrewType crewType;
    private Listener listener;

    public CrewGroupView(Context context) {
        this(context, null);
    }

    public CrewGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        nameView = new TextView(context);
        nameView.setTextSize(20);
        nameView.setGravity(Gravity.CENTER);
        costView = new TextView(context);
        costView.setGravity(Gravity.CENTER);
        costView.setTextColor(ContextCompat.getColor(context, R.color.dialog_text_secondary));
        addView(nameView);
        addView(costView);
        // A tap reports nothing until both a listener and a crew type are set, so a view tapped
        // before setCrewType stays silent.
        setOnClickListener(v -> {
            if (listener != null && crewType != null) {
                listener.onCrewGroupClicked(crewType);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        refresh();
    }

    /**
     * Shows the group's name and its cost as the preliminary calculation has it now.
     */
    public void refresh() {
        // With no crew type both lines are cleared rather than left showing an earlier type's
        // text.
        nameView.setText(crewType != null ? crewType.getName() : null);
        costView.setText(crewType != null ? costText(crewType) : null);
    }

    private String costText(CrewType type) {
        OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
        // No calculation yet and a group the calculation lacks both end here as null and show the
        // unknown-cost text.
        OrderPreliminaryInfo.CrewGroupCost cost = info != null ? info.getCostForCrewGroup(type) : null;
        if (cost == null) {
            return getContext().getString(R.string.crew_group_cost_unknown);
        }
        String sum = PaymentCoordinator.getInstance().formatSum(cost.getCost());
        // Example: a non-final estimate with formatted sum S and duration 12 passes "~S" and 12 to
        // the cost-and-time string. With duration 0 the text is just "~S".
        String prefix = type.isEstimateIsFinal() ? "" : "~";
        return cost.getDurationMin() > 0
                ? getContext().getString(R.string.crew_group_cost_and_time, prefix + sum, cost.getDurationMin())
                : prefix + sum;
    }
}
