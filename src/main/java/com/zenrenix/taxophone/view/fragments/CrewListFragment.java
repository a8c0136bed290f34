package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.List;

import adapters.CrewListAdapter;
import settings.AppSettings;

/**
 * One tab of the crew lists: the nearest crews, the best rated or the favourites, one row a
 * crew; a tap on a row chooses that crew.
 */
public class CrewListFragment extends BaseFragment {

    public interface Listener {
        void onCrewSelected(CrewInfo crew);
    }

    private static final String ARG_FRAGMENT_TYPE = "fragment_type";

    private SelectCrewPagerView.FragmentType fragmentType;
    private Listener listener;
    private CrewListAdapter adapter;
    private TextView emptyView;

    @Keep
    public CrewListFragment() {}

    /**
     * The fields are set directly; the tab's type also travels in the arguments, so a fragment the
     * system rebuilds through the no-arg constructor gets it back, but not the caller's listener.
     */
    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType fragmentType, Listener listener) {
        CrewListFragment fragment = new CrewListFragment();
        fragment.fragmentType = fragmentType;
        fragment.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FRAGMENT_TYPE, fragmentType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fragmentType == null && getArguments() != null) {
            fragmentType = (SelectCrewPagerView.FragmentType) getArguments().getSerializable(ARG_FRAGMENT_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.crew_list_empty);
        RecyclerView list = view.findViewById(R.id.crew_list_recycler);
        adapter = new CrewListAdapter(requireContext());
        adapter.setOnItemClickListener(this::onCrewClick);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        refresh();
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.clearLoads();
        }
        adapter = null;
        super.onDestroyView();
    }

    /**
     * Lists the crews of the tab anew; nothing happens before the view exists.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        adapter.setCrews(crewsOfType());
        update();
    }

    /**
     * Redraws the rows listed, and the empty line when there are none.
     */
    public void update() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setText(fragmentType == SelectCrewPagerView.FragmentType.FAVORITE ? R.string.select_crew_no_favourites
                : R.string.available_crews_no_available_crews);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * The number of crews listed; 0 before the view exists.
     */
    public int getCrewCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private List<CrewInfo> crewsOfType() {
        AppSettings settings = AppSettings.getInstance();
        if (fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
            return settings.getMostRatedCrews();
        } else if (fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
            return settings.getFavouriteCrews();
        }
        return settings.getNearestCrews();
    }

    private void onCrewClick(int position) {
        List crews = adapter.getCrews();
        if (listener != null && position < crews.size()) {
            listener.onCrewSelected((CrewInfo) crews.get(position));
        }
    }
}
