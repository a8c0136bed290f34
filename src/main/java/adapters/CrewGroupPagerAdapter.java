/*
 * Provides one detail page per crew type. When a remembered page already has the same crew type
 * id, it is reused instead of building a new one. Pages created here are kept in a list and get
 * the listener held at the moment they are created.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;

import vf.CrewGroupView;

import java.util.ArrayList;
import java.util.List;

public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {

    private final List<CrewGroupDetailInfoFragment> fragments = new ArrayList<>();

    private List crewTypes;
    private CrewGroupView.Listener listener;

    public CrewGroupPagerAdapter(FragmentManager fm) {
        super(fm, 1);
    }

    @Override
    public int getCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewType type = (CrewType) crewTypes.get(position);
        CrewGroupDetailInfoFragment fragment = findFragment(type);
        if (fragment != null) {
            return fragment;
        }
        fragment = CrewGroupDetailInfoFragment.newInstance(type);
        // Only new pages get the listener, so setListener must be called before pages are built;
        // pages made earlier keep whatever listener they got.
        fragment.setListener(listener);
        fragments.add(fragment);
        return fragment;
    }

    public void setCrewTypes(List crewTypes) {
        this.crewTypes = crewTypes;
    }

    public void setListener(CrewGroupView.Listener listener) {
        this.listener = listener;
    }

    private CrewGroupDetailInfoFragment findFragment(CrewType type) {
        if (type == null) {
            return null;
        }
        for (CrewGroupDetailInfoFragment fragment : fragments) {
            if (fragment != null && fragment.getCrewType() != null) {
                // Matching is by crew type id via equals, so a fresh CrewType object with the same
                // id maps to the existing page.
                if (fragment.getCrewType().getCrewTypeId().equals(type.getCrewTypeId()))
                    return fragment;
            }
        }
        return null;
    }
}
