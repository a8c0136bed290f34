/*
 * Lists crews in a RecyclerView under tabs. The nearest tab is always present; the most-rated and
 * favourite tabs appear according to AppSettings flags. Choosing a tab loads the crews from
 * AppSettings and filters them for that tab into crews. showCrews then narrows them to the crew
 * type currently selected in CrewTypeManager. An empty result hides the list and shows the empty
 * text after a 250 ms delay, and a later non-empty result cancels that pending text. Item clicks
 * reach the listener only while selectable is set, and scrolling reports to the listener whether
 * the list can still move up or down.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import java.util.ArrayList;
import java.util.List;

import adapters.CrewListAdapter;
import adapters.MessagesAdapter;

import settings.AppSettings;

import crewtypes.CrewTypeManager;

import menu.BaseMenuView;

public class CrewSelectionView extends BaseMenuView {

    /**
     * Crews for the current tab before crew-type filtering; stays null if AppSettings returns
     * null.
     */
    private List crews;
    private CrewSelectionListener listener;
    private CrewListAdapter crewAdapter;
    private TextView emptyStateView;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Set to true after a successful tab load or in selectNearestTab, and can be cleared from
     * outside with setSelectable. Item clicks are ignored while it is false.
     */
    private boolean selectable;
    /**
     * A tab constant from OrderContentView that reloadCurrentTab uses to repeat the last tab's
     * filter.
     */
    private int selectedTabType;
    /**
     * Kept as a single instance so removeCallbacks in showCrews cancels exactly the runnable that
     * scheduleEmptyState posted.
     */
    private final Runnable showEmptyStateRunnable = this::showEmptyState;



    public CrewSelectionView(Context context) {
        super(context);
        init();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Passing 1 checks downward movement and -1 upward. For example, a list at its top
                // with more items below reports (true, false).
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    boolean lock = canScrollDown || canScrollUp;
                    // a list that cannot scroll at all reports downward scrolling as allowed
                    listener.onScrollPositionChanged(!lock || canScrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Each tab's tag is its OrderContentView constant, and filterCrewsByTab matches tabs by the
     * string form of that tag.
     */
    private void addTabs() {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.select_crew_view_tab_nearest);
        tab.setTag(OrderContentView.TAB_NEAREST);
        tabLayout.addTab(tab);

        if (AppSettings.getInstance().isFeaturedAvailable()) {
            TabLayout.Tab mostRatedTab = tabLayout.newTab();
            mostRatedTab.setText(R.string.select_crew_view_tab_most_rated);
            mostRatedTab.setTag(OrderContentView.TAB_MOST_RATED);
            tabLayout.addTab(mostRatedTab);
        }
        if (AppSettings.getInstance().isFavoriteAvailable()) {
            TabLayout.Tab favoriteTab = tabLayout.newTab();
            favoriteTab.setText(R.string.select_crew_view_tab_favorite);
            favoriteTab.setTag(OrderContentView.TAB_FAVOURITE);
            tabLayout.addTab(favoriteTab);
        }

    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String tabName = tab.getTag() != null ? tab.getTag().toString() : null;
                filterCrewsByTab(tabName);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * True only when the crew type list has exactly one entry and that entry is hidden.
     */
    private boolean isOnlyHiddenCrewType() {
        ListCrewTypes crewTypeList = CrewTypeManager.getInstance().getCrewTypes();
        if (crewTypeList == null) return false;
        List<CrewType> crewTypes = crewTypeList.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty() || crewTypes.size() != 1) return false;
        CrewType type = crewTypes.get(0);
        return type != null && type.isHidden();
    }

    /**
     * With no selected type, or a FakeCrewType, the full list is returned. Otherwise a new list
     * keeps the crews whose group id equals the type id, or every non-null crew when the only type
     * is hidden. For example, with type id 5 and group ids 5, 7 and 5, two crews remain.
     */
    private List getFilteredCrews() {
        if (crews == null) return crews;
        CrewType currentType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (currentType == null || currentType instanceof FakeCrewType) {
            return crews;
        }
        List crews = new ArrayList();
        boolean isOnlyHiddenCrewTye = isOnlyHiddenCrewType();
        for (Object crew : this.crews) {
            CrewInfo ci = (CrewInfo) crew;
            if (ci != null && (isOnlyHiddenCrewTye || (ci.getCrewGroupId() == currentType.getCrewTypeId()))) {
                crews.add(ci);
            }
        }
        return crews;
    }

    /**
     * findViews must run before the other steps, and the adapter must exist before setupRecycler
     * hands it to the RecyclerView.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);
        findViews();
        setupAdapter();
        setupRecycler();
        addTabs();
        setupTabListener();
        setupItemDecoration();
        setupScrollListener();
    }

    private void setupAdapter() {
        crewAdapter = new CrewListAdapter(getContext());
        crewAdapter.setOnItemClickListener(this::onCrewItemClick);
    }

    private void findViews() {
        this.tabLayout = findViewById(R.id.tab_layout_view);
        this.emptyStateView = findViewById(R.id.available_crews_no_available_crews);
        this.recyclerView = findViewById(R.id.available_crews_recycler_view);
        this.progressBar = findViewById(R.id.load_progress);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(crewAdapter);
    }

    private void onCrewItemClick(int position) {
        if (selectable && this.listener != null) {
            List crews = crewAdapter.getCrews();
            // The position is checked against the adapter's filtered list, not against crews,
            // because the position refers to what the adapter shows.
            if (crews == null || position >= crews.size() || crews.isEmpty()) return;
            CrewInfo crew = (CrewInfo) crews.get(position);
            if (crew != null) {
                this.listener.onCrewSelected(crew);
                AnalyticsTracker.getInstance().logEvent("on_main_crew_select_from_list", new Bundle());
            }
        }
    }

    private void showEmptyState() {
        emptyStateView.setText(R.string.available_crews_no_available_crews);
        emptyStateView.setVisibility(View.VISIBLE);
    }

    /**
     * A tag that matches no known tab leaves crews and selectedTabType unchanged but still hides
     * the progress bar and redraws. selectable is set only when the tab has crews.
     */
    private void filterCrewsByTab(String tabName) {
        if (tabName != null) {
            List crews = AppSettings.getInstance().getCrews();
            if (tabName.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
                this.crews = crews;
                selectedTabType = OrderContentView.TAB_NEAREST;
            } else if (tabName.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
                this.crews = AppSettings.getInstance().filterMostRated(crews);
                selectedTabType = OrderContentView.TAB_MOST_RATED;
            } else if (tabName.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
                this.crews = AppSettings.getInstance().filterFavourite(crews);
                selectedTabType = OrderContentView.TAB_FAVOURITE;
            }
            this.progressBar.setVisibility(View.GONE);
            if (this.crews == null || this.crews.isEmpty()) {
                scheduleEmptyState();
            } else {
                showCrews();
                this.selectable = true;
            }
            AnalyticsTracker.getInstance().logEvent("on_main_crew_swipe", new Bundle());
        }
    }

    private void setupItemDecoration() {
        int halfMargin = (int) getResources().getDimension(R.dimen.small_margin);
        int doubleMargin = (int) getResources().getDimension(R.dimen.octa_1_margin);
        MessagesAdapter.ItemSpacingDecoration decoration = new MessagesAdapter.ItemSpacingDecoration(doubleMargin, halfMargin);
        recyclerView.addItemDecoration(decoration);
    }

    private void selectNearestTab() {
        progressBar.setVisibility(View.GONE);
        this.crews = AppSettings.getInstance().getCrews();
        // TAB_NEAREST is used here as a tab index, while addTabs uses it as a tag. Calling select
        // on a tab that is not yet selected also fires onTabSelected and reloads through
        // filterCrewsByTab; the explicit show below covers the already-selected case, whose
        // reselect callback does nothing.
        TabLayout.Tab tab = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);
        if (tab != null) {
            tab.select();
            if (this.crews == null || this.crews.isEmpty()) {
                scheduleEmptyState();
            } else {
                showCrews();
                selectedTabType = OrderContentView.TAB_NEAREST;
            }
        }
        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    /**
     * The list is hidden at once, but the empty text appears only when the posted runnable runs
     * 250 ms later.
     */
    private void scheduleEmptyState() {
        emptyStateView.postDelayed(showEmptyStateRunnable, 250);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * An empty filtered result gives the adapter an empty list and hides the RecyclerView at zero
     * alpha. A non-empty result restores full alpha after the 0.5 set by showLoading. The adapter
     * is notified in both cases.
     */
    private void showCrews() {
        List filteredCrews = getFilteredCrews();
        if (filteredCrews == null || filteredCrews.isEmpty()) {
            crewAdapter.setCrews(new ArrayList());
            recyclerView.setAlpha(0f);
            recyclerView.setVisibility(View.GONE);
            scheduleEmptyState();
        } else {
            recyclerView.setAlpha(1f);
            crewAdapter.setCrews(filteredCrews);
            emptyStateView.removeCallbacks(showEmptyStateRunnable);
            emptyStateView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        crewAdapter.notifyDataSetChanged();
    }

    public void reloadCurrentTab() {
        // The stored tab constant goes through String.valueOf so it matches the string comparison
        // in filterCrewsByTab. The reload happens only when isViewReady is true.
        if (isViewReady()) filterCrewsByTab(String.valueOf(selectedTabType));
    }

    @Override
    protected void refreshContent() {
        selectNearestTab();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter's loads are cleared before the base class detaches.
        if (crewAdapter != null) crewAdapter.clearLoads();
        super.onDetachedFromWindow();
    }

    public interface CrewSelectionListener {
        void onScrollPositionChanged(boolean allowScrollDown, boolean allowScrollUp);

        void onBackRequested();

        void onCrewSelected(CrewInfo crew);
    }

    /**
     * Returns true only when a listener is set and the view is ready; the actual back navigation
     * is left to the listener.
     */
    public boolean handleBack() {
        if (listener != null && isViewReady()) {
            listener.onBackRequested();
            return true;
        } else return false;
    }

    public void setListener(CrewSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Dims the list to half alpha, shows the progress bar and fades out the empty text.
     * filterCrewsByTab and selectNearestTab hide the progress bar again.
     */
    public void showLoading() {
        if (isViewReady()){
            recyclerView.setAlpha(0.5f);
            progressBar.setVisibility(View.VISIBLE);
            LinkAnimations.animateVisibility(emptyStateView, false, null);
        }
    }
}
