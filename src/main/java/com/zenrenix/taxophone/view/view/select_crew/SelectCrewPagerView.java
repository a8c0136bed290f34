package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.order.OrderController;
import menu.BaseMenuView;
import settings.AppSettings;

/**
 * The free crews as lists under three tabs (nearest, best rated, favourite). A tap on a crew
 * selects it for the order.
 */
public class SelectCrewPagerView extends BaseMenuView {

    /**
     * The kinds of crew list, in tab order.
     */
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE
    }

    public interface SelectCrewListener {
        /**
         * The tab at the position (0 nearest, 1 best rated, 2 favourite) was chosen.
         */
        void onTabSelected(Integer position);

        /**
         * A crew of the list was tapped and is now the order's selected crew.
         */
        void onCrewSelected();

        /**
         * The client asked to manage his favourite drivers.
         */
        void onFavoriteSelected();

        /**
         * The list changed its size; the host may lay the panel out again.
         */
        void onUpdateLayoutRequested();
    }

    private static final int[] TAB_TITLES = {
            R.string.select_crew_tab_nearest, R.string.select_crew_tab_most_rated, R.string.select_crew_tab_favourite
    };

    private final TextView[] tabs = new TextView[TAB_TITLES.length];
    private final RecyclerView list;
    private final TextView emptyView;
    private final CrewsAdapter adapter = new CrewsAdapter();
    private final List<CrewInfo> crews = new ArrayList<>();

    private SelectCrewListener listener;
    private FragmentType currentType = FragmentType.NEAREST;

    public SelectCrewPagerView(Context context) {
        this(context, null);
    }

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_button_padding);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            final int position = i;
            TextView tab = new TextView(context);
            tab.setText(TAB_TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> selectTab(position));
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tabs[i] = tab;
        }
        content.addView(tabRow);

        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding * 2, padding, padding * 2);
        emptyView.setOnClickListener(v -> {
            if (currentType == FragmentType.FAVORITE && listener != null) {
                listener.onFavoriteSelected();
            }
        });
        content.addView(emptyView);

        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(content);
        markTabs();
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the list of the current tab.
     */
    @Override
    public void refreshViews() {
        int before = crews.size();
        crews.clear();
        crews.addAll(crewsOf(currentType));
        adapter.notifyDataSetChanged();
        boolean empty = crews.isEmpty();
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        list.setVisibility(empty ? GONE : VISIBLE);
        emptyView.setText(currentType == FragmentType.FAVORITE ? R.string.select_crew_no_favourites
                : R.string.available_crews_no_available_crews);
        if (before != crews.size() && listener != null) {
            listener.onUpdateLayoutRequested();
        }
    }

    /**
     * The height of one crew row; 0 before any row is laid out.
     */
    public int getItemHeight() {
        View row = list.getChildCount() > 0 ? list.getChildAt(0) : null;
        return row != null ? row.getHeight() : 0;
    }

    public void release() {
        crews.clear();
        adapter.notifyDataSetChanged();
    }

    private void selectTab(int position) {
        currentType = FragmentType.values()[position];
        markTabs();
        refreshViews();
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    private void markTabs() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTypeface(null, i == currentType.ordinal() ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private static List<CrewInfo> crewsOf(FragmentType type) {
        AppSettings settings = AppSettings.getInstance();
        switch (type) {
            case FEATURED:
                return settings.getMostRatedCrews();
            case FAVORITE:
                return settings.getFavouriteCrews();
            default:
                return settings.getNearestCrews();
        }
    }

    private void onCrewTapped(CrewInfo crew) {
        OrderController.getInstance().setSelectedCrew(crew);
        if (listener != null) {
            listener.onCrewSelected();
        }
    }

    private final class CrewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CrewInfo crew = crews.get(position);
            TextView row = (TextView) holder.itemView;
            String driver = crew.getDriverNameIfExists();
            String rating = crew.getRating() > 0 ? String.format(Locale.getDefault(), " \u2605 %.1f", crew.getRating()) : "";
            row.setText(crew.getMarkModelNumber() + (driver.isEmpty() ? "" : "\n" + driver) + rating);
            row.setOnClickListener(v -> onCrewTapped(crew));
        }

        @Override
        public int getItemCount() {
            return crews.size();
        }
    }
}
