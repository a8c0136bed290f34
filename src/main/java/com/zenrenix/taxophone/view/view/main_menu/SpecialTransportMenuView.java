package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.util.List;

import adapters.WorkTypeAdapter;
import app.jaldato.JaldaToController;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import menu.special_transport.JaldaToListView;
import reporting.ErrorReporter;
import yf.SelectionStep;

/**
 * The main screen's special transport options (DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS):
 * the work types of the service, and the vehicles offered for the chosen one with their times.
 */
public class SpecialTransportMenuView extends LinearLayout implements JaldaToListView.JaldaToListener {

    /** What the main menu hears of the options. */
    public interface Listener {
        void onSelectionStepChanged(SelectionStep step);

        void onStateChanged(boolean ready);
    }

    private final WorkTypeAdapter workTypeAdapter;
    private final JaldaToListView vehiclesView;
    private Listener listener;
    private Disposable workTypesLoad;

    public SpecialTransportMenuView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.special_transport_work_types_title);
        addView(title);
        RecyclerView workTypesList = new RecyclerView(context);
        workTypesList.setId(R.id.main_menu_work_types);
        workTypesList.setLayoutManager(new LinearLayoutManager(context));
        workTypeAdapter = new WorkTypeAdapter(context);
        workTypeAdapter.setOnItemClickListener(this::onWorkTypeClicked);
        workTypesList.setAdapter(workTypeAdapter);
        addView(workTypesList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        vehiclesView = new JaldaToListView(context);
        vehiclesView.setId(R.id.main_menu_special_transport);
        vehiclesView.setListener(this);
        vehiclesView.setVisibility(GONE);
        addView(vehiclesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The options open: the service's work types (those the client may order) are loaded once
     * and listed; the vehicles show once a work type is chosen, asked for again at the form's
     * departure time (the wheel may have changed it), as the nearest time's button asks.
     */
    public void open() {
        if (workTypesLoad != null) {
            workTypesLoad.dispose();
        }
        JaldaToController controller = JaldaToController.getInstance();
        workTypesLoad = controller.loadWorkTypesIfNeeded()
                .map(loaded -> controller.getFilteredWorkTypes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showWorkTypes, ErrorReporter.getInstance()::report);
        vehiclesView.setVisibility(controller.getWorkType() != null ? VISIBLE : GONE);
        if (controller.getWorkType() != null) {
            controller.clearTransportItemTimes();
            vehiclesView.refresh();
        }
    }

    private void showWorkTypes(List<WorkType> workTypes) {
        workTypeAdapter.setWorkTypes(workTypes);
        workTypeAdapter.notifyDataSetChanged();
    }

    /**
     * A work type chosen: the vehicles offered for it are asked for anew.
     */
    private void onWorkTypeClicked(int position) {
        JaldaToController controller = JaldaToController.getInstance();
        List<WorkType> workTypes = controller.getFilteredWorkTypes();
        if (workTypes == null || position < 0 || position >= workTypes.size()) {
            return;
        }
        controller.setWorkType(workTypes.get(position));
        controller.clearCars();
        workTypeAdapter.notifyDataSetChanged();
        vehiclesView.setVisibility(VISIBLE);
        vehiclesView.refreshContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (workTypesLoad != null) {
            workTypesLoad.dispose();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onTransportItemSelected(TransportItem transportItem) {
        // The vehicle's own time has no picker on the main screen: the step is told, the time
        // stays the one the service offered.
    }

    @Override
    public void setStep(SelectionStep step) {
        if (listener != null) {
            listener.onSelectionStepChanged(step);
        }
    }

    @Override
    public void onStateChanged(boolean ready) {
        if (listener != null) {
            listener.onStateChanged(ready);
        }
    }
}
