package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import java.util.Arrays;

import adapters.StopAdapter;

/**
 * The stops of one public-transport route, first to last; a click on a stop reports the route and
 * the stop's id to the listener.
 */
public class StopListFragment extends BaseFragment {

    /** Told which stop of the route was clicked. */
    public interface Listener {
        void onStopClicked(Route route, long stopId);
    }

    private Route route;
    private Listener listener;

    @Keep
    public StopListFragment() {}

    /**
     * The route and listener are set directly rather than through arguments.
     */
    public static StopListFragment newInstance(Route route, Listener listener) {
        StopListFragment fragment = new StopListFragment();
        fragment.route = route;
        fragment.listener = listener;
        return fragment;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        StopAdapter adapter = new StopAdapter(inflater.getContext());
        Stop[] stops = route != null ? route.getDirectWayStops() : null;
        adapter.setStops(stops != null ? Arrays.asList(stops) : java.util.Collections.<Stop>emptyList());
        adapter.setOnItemClickListener(stopId -> {
            if (listener != null) {
                listener.onStopClicked(route, stopId);
            }
        });
        list.setAdapter(adapter);
        return list;
    }
}
