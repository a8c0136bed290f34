/*
 * A fragment that shows one crew's details in a CrewInfoView. A factory sets the crew and a
 * caller-owned disposable container on the instance, and it also stores the crew as JSON in the
 * arguments. onCreate falls back to that JSON when no crew was set directly. Once the view exists,
 * the container is handed to the view and the crew is drawn. notifyCancel clears the shared
 * container.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import io.reactivex.disposables.CompositeDisposable;

public class AvailableCrewFragment extends BaseFragment {
    private static final String ARG_CREW_INFO = "crew_info";

    private CrewInfo crewInfo;
    private CompositeDisposable crewListener;
    private CrewInfoView crewInfoView;

    @Keep
    public AvailableCrewFragment() {}

    /**
     * The fields are set directly; the crew also travels in the arguments, so an instance the
     * system rebuilds through the no-arg constructor gets it back, but not the caller's container.
     */
    public static AvailableCrewFragment newInstance(CrewInfo crewInfo, CompositeDisposable crewListener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crewInfo = crewInfo;
        fragment.crewListener = crewListener;
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CREW_INFO, new Gson().toJson(crewInfo));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getArguments() != null ? getArguments().getString(ARG_CREW_INFO) : null;
        // A crew set directly wins, and the JSON is parsed only when the field is null.
        if (crewInfo == null && json != null) {
            crewInfo = new Gson().fromJson(json, CrewInfo.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        showCrewInfo();
    }

    private void initViews(View root) {
        crewInfoView = root.findViewById(R.id.available_crew_info);
        // On a fragment rebuilt by the system, crewListener is null, so this passes null to the
        // view.
        crewInfoView.setCompositeDisposable(crewListener);
    }

    /**
     * Clears the caller's shared container, which affects everything else added to it. A rebuilt
     * fragment has none.
     */
    public void notifyCancel() {
        if (crewListener != null) {
            crewListener.clear();
        }
    }

    public void showCrewInfo() {
        // crewInfoView is assigned only in onViewCreated, so calling this earlier throws a
        // NullPointerException.
        crewInfoView.setAvailableCrew(crewInfo);
        crewInfoView.updateView();
    }
}
