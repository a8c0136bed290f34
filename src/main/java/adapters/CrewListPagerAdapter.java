/*
 * Serves a fixed number of crew list tabs. Titles come from the caller, and each tab's list type
 * is derived from the featured and favorite settings in AppSettings. Each tab's page is built once
 * and cached by position. The refresh, update and count helpers walk that cache to reach every
 * page built so far.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.view.fragments.CrewListFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.Collection;
import java.util.HashMap;

import settings.AppSettings;

public class CrewListPagerAdapter extends FragmentStatePagerAdapter {

    private final CrewListFragment.Listener listener;
    private final String[] titles;
    private final int count;
    /**
     * Keyed by tab position. A page is cached on first request and reused afterwards, so its list
     * type is fixed at that moment even if the settings change later.
     */
    private final HashMap<Integer, CrewListFragment> fragmentCache = new HashMap<>();

    public CrewListPagerAdapter(FragmentManager fm, String[] titles, CrewListFragment.Listener listener, int count) {
        super(fm, 1);
        this.count = count;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least count entries, or later tabs throw here.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewListFragment fragment = fragmentCache.get(position);
        if (fragment == null) {
            // Every tab page shares the listener passed to the constructor.
            fragment = CrewListFragment.newInstance(fragmentTypeAt(position), listener);
            fragmentCache.put(position, fragment);
        }
        return fragment;
    }

    public SelectCrewPagerView.FragmentType fragmentTypeAt(int position) {
        // Position 0 and any position not listed below yield NEAREST.
        SelectCrewPagerView.FragmentType fragmentType = SelectCrewPagerView.FragmentType.NEAREST;

        boolean hasFeatured = AppSettings.getInstance().isFeaturedAvailable();
        boolean hasFavorite = AppSettings.getInstance().isFavoriteAvailable();

        switch (position) {
            case 0:
                break;
            case 1:
                // Tab 1 is FEATURED whenever featured is available, whether or not favorites are.
                // FAVORITE moves up to tab 1 only when featured is off: featured off and favorite
                // on gives tabs NEAREST, FAVORITE. With neither option, tab 1 stays NEAREST.
                if (hasFeatured && hasFavorite) {
                    fragmentType = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (hasFeatured) {
                    fragmentType = SelectCrewPagerView.FragmentType.FEATURED;
                } else if (hasFavorite) {
                    fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                }
                break;
            case 2:
                // Tab 2 is FAVORITE without checking the settings. With both options on, the three
                // tabs come out NEAREST, FEATURED, FAVORITE.
                fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }

        return fragmentType;
    }

    // Crew count of the first cached fragment that has any crews
    public int getMaxItemCount() {
        if (fragmentCache.isEmpty()) {
            return 0;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return 0;
        }
        // Walks pages in the map's iteration order, not necessarily tab order. Pages with zero
        // crews are skipped, so 0 means no page is built or every page is empty.
        for (CrewListFragment fragment : fragments) {
            if (fragment != null && fragment.getCrewCount() != 0) {
                return fragment.getCrewCount();
            }
        }
        return 0;
    }

    public void refreshFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (CrewListFragment fragment : fragments) {
            if (fragment != null) {
                // Calls refresh on every cached page; tabs never opened have no page yet and are
                // left out.
                fragment.refresh();
            }
        }
    }

    public void updateFragments() {
        if (fragmentCache.isEmpty()) {
            return;
        }
        Collection<CrewListFragment> fragments = fragmentCache.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (CrewListFragment fragment : fragments) {
            if (fragment != null) {
                // Same walk as refreshFragments, but calls update on each cached page.
                fragment.update();
            }
        }
    }
}
