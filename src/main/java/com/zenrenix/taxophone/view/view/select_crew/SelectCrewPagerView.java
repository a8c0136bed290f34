package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.CrewListFragment;

import java.util.ArrayList;
import java.util.List;

import adapters.CrewListPagerAdapter;
import app.order.OrderController;
import menu.BaseMenuView;
import settings.AppSettings;

/**
 * The free crews as lists under tabs (nearest, and best rated and favourite where the service
 * offers them), one CrewListFragment a tab in a pager. A tap on a crew selects it for the order.
 */
public class SelectCrewPagerView extends BaseMenuView implements CrewListFragment.Listener {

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

    private final LinearLayout tabRow;
    private final ViewPager pager;
    private final List<TextView> tabs = new ArrayList<>();
    private CrewListPagerAdapter adapter;
    private SelectCrewListener listener;
    private int crewCount;

    public SelectCrewPagerView(Context context) {
        this(context, null);
    }

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(tabRow);
        pager = new ViewPager(context);
        // The lists are fragments, which the fragment manager puts into the pager by its id.
        pager.setId(View.generateViewId());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabShown(position);
            }
        });
        content.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.crew_list_pager_height)));
        addView(content);
    }

    public void setListener(SelectCrewListener listener) {
        this.listener = listener;
    }

    /**
     * The tabs and their lists are built once the view is on the screen, with the tabs the
     * service offers then.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter == null && getContext() instanceof FragmentActivity) {
            AppSettings settings = AppSettings.getInstance();
            int count = 1 + (settings.isFeaturedAvailable() ? 1 : 0) + (settings.isFavoriteAvailable() ? 1 : 0);
            String[] titles = new String[count];
            CrewListPagerAdapter built = new CrewListPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    titles, this, count);
            for (int i = 0; i < count; i++) {
                titles[i] = getContext().getString(TAB_TITLES[built.fragmentTypeAt(i).ordinal()]);
            }
            adapter = built;
            addTabs(titles);
            pager.setAdapter(adapter);
            markTabs();
        }
    }

    private void addTabs(String[] titles) {
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_button_padding);
        tabRow.removeAllViews();
        tabs.clear();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
        }
    }

    /**
     * Lists the crews of every tab anew.
     */
    @Override
    public void refreshViews() {
        if (adapter == null) {
            return;
        }
        adapter.refreshFragments();
        int count = adapter.getMaxItemCount();
        if (count != crewCount && listener != null) {
            listener.onUpdateLayoutRequested();
        }
        crewCount = count;
    }

    /**
     * The height of one crew row of the tab shown; 0 before any row is laid out.
     */
    public int getItemHeight() {
        RecyclerView list = findList(pager);
        View row = list != null && list.getChildCount() > 0 ? list.getChildAt(0) : null;
        return row != null ? row.getHeight() : 0;
    }

    /**
     * The screen goes away: the lists go with its fragments (each stops its photo loads as its
     * view goes), and the view forgets them.
     */
    public void release() {
        adapter = null;
        tabs.clear();
    }

    /**
     * The tapped crew becomes the order's selected crew, and the rows are redrawn.
     */
    @Override
    public void onCrewSelected(CrewInfo crew) {
        OrderController.getInstance().setSelectedCrew(crew);
        if (adapter != null) {
            adapter.updateFragments();
        }
        if (listener != null) {
            listener.onCrewSelected();
        }
    }

    private void onTabShown(int position) {
        markTabs();
        if (adapter == null) {
            return;
        }
        FragmentType type = adapter.fragmentTypeAt(position);
        if (listener != null) {
            listener.onTabSelected(type.ordinal());
        }
    }

    private void markTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTypeface(null, i == pager.getCurrentItem() ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return view.isShown() && view.getGlobalVisibleRect(new Rect()) ? (RecyclerView) view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
