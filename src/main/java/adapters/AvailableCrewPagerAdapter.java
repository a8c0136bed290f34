/*
 * Serves one pager page per crew from the list given to setCrews, and tracks each page under its
 * crew's id. The shared CompositeDisposable is handed to every page. refreshFragments and
 * clearFragments later call notifyCancel on every tracked page.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class AvailableCrewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by crew id. A page rebuilt for the same crew replaces the earlier entry, so only the
     * newest page per crew gets cancelled.
     */
    private final HashMap<Object, AvailableCrewFragment> fragmentsById = new HashMap<>();
    private final CompositeDisposable listener;

    private List crews;

    public AvailableCrewPagerAdapter(FragmentManager fm
            , CompositeDisposable listener) {
        // Behavior flag 1 makes only the visible page reach the resumed state.
        super(fm, 1);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return crews != null ? crews.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewInfo crewInfo = (CrewInfo) crews.get(position);
        // A new page is built on every call, even for a crew already shown.
        AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(crewInfo, listener);
        fragmentsById.put(crewInfo.getId(), fragment);
        return fragment;
    }

    public void clearFragments() {
        // Cancelling runs before forgetting; clearing first would leave nothing to cancel.
        refreshFragments();
        fragmentsById.clear();
    }

    public void refreshFragments() {
        if (fragmentsById.isEmpty()) {
            return;
        }
        Collection<AvailableCrewFragment> fragments = fragmentsById.values();
        if (fragments.isEmpty()) {
            return;
        }
        for (AvailableCrewFragment fragment : fragments) {
            if (fragment != null) {
                fragment.notifyCancel();
            }
        }
    }

    public void setCrews(List crews) {
        this.crews = crews;
    }
}
