/*
 * Shows one crew group (tariff) as a CrewGroupView built in code rather than from a layout,
 * filling the page and given the fragment's listener and group. The group and listener live in
 * fields, and the view is dropped with onDestroyView, so a later onCreateView builds a fresh view
 * from the same fields.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import vf.CrewGroupView;

/**
 * One page of the crew groups pager: the group (tariff) in detail.
 */
public class CrewGroupDetailInfoFragment extends BaseFragment {
    private CrewType crewType;
    private CrewGroupView.Listener listener;
    private CrewGroupView crewGroupView;

    @Keep
    public CrewGroupDetailInfoFragment() {}

    /**
     * The group is set directly rather than through arguments.
     */
    public static CrewGroupDetailInfoFragment newInstance(CrewType crewType) {
        CrewGroupDetailInfoFragment fragment = new CrewGroupDetailInfoFragment();
        fragment.crewType = crewType;
        return fragment;
    }

    /**
     * The listener is stored for any view made later and also handed to the current view when one
     * exists.
     */
    public void setListener(CrewGroupView.Listener listener) {
        this.listener = listener;
        if (crewGroupView != null) {
            crewGroupView.setListener(listener);
        }
    }

    public CrewType getCrewType() {
        return crewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crewGroupView = new CrewGroupView(inflater.getContext());
        crewGroupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        crewGroupView.setListener(listener);
        crewGroupView.setCrewType(crewType);
        return crewGroupView;
    }

    @Override
    public void onDestroyView() {
        // Null marks that no view exists, so setListener only stores the listener until
        // onCreateView builds a new view.
        crewGroupView = null;
        super.onDestroyView();
    }
}
