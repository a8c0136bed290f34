/*
 * Builds a vertical list of requirements from the current special transport order and sends taps
 * on them back to a Listener. The list is filled only when the view is attached to a window. At
 * that point refresh looks up the order, its crew and the crew's type, then asks
 * RequirementsManager for the requirements chosen for that type. What a tap does depends on the
 * stored display mode, so setDisplayMode must be used rather than setting the adapter's mode
 * alone.
 */
package menu.special_transport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

import java.util.ArrayList;
import java.util.List;

import adapters.RequirementAdapter;
import app.jaldato.JaldaToController;
import crewtypes.CrewTypeManager;
import requirements.RequirementsManager;
import yf.SelectionStep;

/**
 * The details (requirements) of the selected special transport order: those chosen for the
 * crew type of its crew. In STATUS mode they are only shown; in PARAMS mode a tap on one opens
 * the requirements step.
 */
public class JaldaToAttrsView extends LinearLayout {

    /**
     * Implemented by the host screen, which shows the message or switches the selection step; the
     * view holds a single listener, and setting another replaces it.
     */
    public interface Listener {
        void showMessage(int messageRes);

        void onSelectionStepChanged(SelectionStep step);
    }

    private final RequirementAdapter adapter;
    private final TextView emptyView;
    /**
     * Kept alongside the adapter's own mode because onRequirementSelected reads this copy, not the
     * adapter's, when deciding what a tap does.
     */
    private RequirementAdapter.Mode displayMode = RequirementAdapter.Mode.STATUS;
    private Listener listener;

    public JaldaToAttrsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_jalda_to_attrs, this, true);
        emptyView = findViewById(R.id.jalda_to_attrs_empty);
        RecyclerView listView = findViewById(R.id.jalda_to_attrs_list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementAdapter(context);
        adapter.setMode(displayMode);
        adapter.setListener(this::onRequirementSelected);
        listView.setAdapter(adapter);
    }

    public void setDisplayMode(RequirementAdapter.Mode mode) {
        displayMode = mode;
        adapter.setMode(mode);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The only place refresh runs, so a change to the order while the view stays attached is
        // not shown until it is detached and attached again.
        refresh();
    }

    private void refresh() {
        List<Requirement> requirements = new ArrayList<>();
        JaldaToOrder order = JaldaToController.getInstance().getCurrentOrder();
        CrewInfo crew = order != null ? order.getCrewInfo() : null;
        // Any missing link in the chain (no order, no crew, or no crew type for the group id)
        // leaves the list empty instead of failing.
        CrewType crewType = crew != null ? CrewTypeManager.getInstance().getCrewType(crew.getCrewGroupId()) : null;
        if (crewType != null) {
            requirements.addAll(RequirementsManager.getInstance().getSelectedRequirements(crewType));
        }
        adapter.setRequirements(requirements);
        // Redraws every row rather than working out which ones changed.
        adapter.notifyDataSetChanged();
        // The empty label replaces the list when no requirement is selected or any lookup above
        // came back null.
        emptyView.setVisibility(requirements.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onRequirementSelected(Requirement requirement, int selection) {
        // Without a listener a tap does nothing in either mode.
        if (listener == null) {
            return;
        }
        if (displayMode == RequirementAdapter.Mode.PARAMS) {
            listener.onSelectionStepChanged(SelectionStep.SELECTING_REQUIREMENTS);
        } else {
            listener.showMessage(R.string.special_transport_attrs_read_only);
        }
    }
}
