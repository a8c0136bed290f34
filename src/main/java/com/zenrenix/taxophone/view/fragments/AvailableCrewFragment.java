package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Shows one available crew in a CrewInfoView.
 */
public class AvailableCrewFragment extends BaseFragment {
    private CrewInfo crewInfo;
    private CompositeDisposable crewListener;
    private CrewInfoView crewInfoView;

    @Keep
    public AvailableCrewFragment() {}

    /**
     * The fields are set directly rather than through arguments, so an instance built by the
     * no-arg constructor has both null.
     */
    public static AvailableCrewFragment newInstance(CrewInfo crewInfo, CompositeDisposable crewListener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crewInfo = crewInfo;
        fragment.crewListener = crewListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // The view gets the same container the caller passed in.
        crewInfoView.setCompositeDisposable(crewListener);
    }

    /**
     * Clears the caller's shared container, which affects everything else added to it.
     */
    public void notifyCancel() {
        crewListener.clear();
    }

    /**
     * Needs onViewCreated to have run first, since crewInfoView is only set there.
     */
    public void showCrewInfo() {
        crewInfoView.setAvailableCrew(crewInfo);
        crewInfoView.updateView();
    }
}
