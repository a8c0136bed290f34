/*
 * Shows the crew of one special-transport order in a CrewInfoView from a layout. The order id
 * comes from newInstance and is restored from the arguments after recreation. Each refresh looks
 * the order up again in JaldaToController, current bundles first and then the bundle history, and
 * passes its crew info, or null, to the view.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

import app.jaldato.JaldaToController;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The crew of one special-transport order of the bundle, found by the order's id among the
 * bundle's orders and the bundle history.
 */
public class CrewInfoFragment extends BaseFragment {
    private static final String ARG_ORDER_ID = "order_id";

    private long orderId;
    private CrewInfoView.Listener listener;
    private CrewInfoView crewInfoView;
    /**
     * Holds the view's photo loads; clear() in onDestroyView cancels them but, unlike dispose(),
     * leaves it usable for the next view.
     */
    private final CompositeDisposable photoLoads = new CompositeDisposable();

    @Keep
    public CrewInfoFragment() {}

    /**
     * As AvailableCrewFragment's crew, the id also travels in the arguments, so a fragment the
     * system rebuilds through the no-arg constructor gets it back; the listener it doesn't.
     */
    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.orderId = orderId;
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_ORDER_ID, orderId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The field is the default, so arguments without the key keep the id newInstance set.
            orderId = getArguments().getLong(ARG_ORDER_ID, orderId);
        }
    }

    public void setListener(CrewInfoView.Listener listener) {
        this.listener = listener;
        if (crewInfoView != null) {
            crewInfoView.setListener(listener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        crewInfoView = view.findViewById(R.id.crew_info_view);
        // A listener set before the view existed reaches the view here; refresh then fills it at
        // once.
        crewInfoView.setListener(listener);
        crewInfoView.setCompositeDisposable(photoLoads);
        refresh();
    }

    @Override
    public void onDestroyView() {
        photoLoads.clear();
        // Null marks that no view exists, so refresh does nothing until onViewCreated runs again.
        crewInfoView = null;
        super.onDestroyView();
    }

    /**
     * Shows the order's crew as the controller has it now; nothing before the view exists.
     */
    public void refresh() {
        if (crewInfoView == null) {
            return;
        }
        JaldaToOrder order = findOrder();
        // When no order has the id, null is passed, and the view gets no crew.
        crewInfoView.setAvailableCrew(order != null ? order.getCrewInfo() : null);
    }

    private JaldaToOrder findOrder() {
        JaldaToController controller = JaldaToController.getInstance();
        // Current bundles come first, so an id present in both lists resolves to the current
        // order.
        List<JaldaToOrder> orders = new ArrayList<>(controller.getCurrentBundles());
        // The history may be null; then only the current bundles are searched.
        if (controller.getBundleHistory() != null) {
            orders.addAll(controller.getBundleHistory());
        }
        for (JaldaToOrder order : orders) {
            // Null entries are skipped; the match is on the exact id.
            if (order != null && order.getId() == orderId) {
                return order;
            }
        }
        return null;
    }
}
