/*
 * Pages through orders, building for each one a crew info page keyed by the order's id. Each page
 * is wired to the current listener and appended to a list that callers read through getFragments
 * and empty through clearFragments.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

public class CrewInfoPagerAdapter extends FragmentStatePagerAdapter {

    private final List fragments = new ArrayList();
    private List orders;
    private CrewInfoView.Listener listener;

    public CrewInfoPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // setOrders must be called before the pager asks for a count, since there is no null check
        // here.
        return orders.size();
    }

    @Override
    public Fragment getItem(int position) {
        CrewInfoFragment fragment = CrewInfoFragment.newInstance(((JaldaToOrder) orders.get(position)).getId());
        fragment.setListener(listener);
        // Every call appends, so a page rebuilt by the pager shows up in the list again until
        // clearFragments runs.
        fragments.add(fragment);
        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List getFragments() {
        // Returns the live list, so the caller sees later additions and clears.
        return fragments;
    }

    public void setListener(CrewInfoView.Listener listener) {
        this.listener = listener;
    }

    public void setOrders(List orders) {
        this.orders = orders;
    }
}
