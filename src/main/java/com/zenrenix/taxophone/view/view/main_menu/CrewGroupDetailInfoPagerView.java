/*
 * Lists the crew types held by CrewTypeManager as ViewPager pages, each a CrewGroupView built by
 * the inner adapter. Swiping to a page in ORDER_EDIT mode writes that page's id into the
 * UpdatedOrder and notifies through the base class. setUpdatedOrder and setSelectedCrewType should
 * come before setupGroupsList, which reads selectedGroupId to choose the first page. The settingUp
 * flag keeps that initial page turn from counting as the user's pick.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;
import menuviews.BaseCrewGroupView;
import vf.CrewGroupView;

/**
 * The taxi service's crew groups (tariffs) one page each, with the price and time the
 * preliminary calculation gives for the route. Turning to a page picks its group for the order
 * being edited.
 */
public class CrewGroupDetailInfoPagerView extends BaseCrewGroupView {

    /**
     * What the groups are picked for: ORDER_EDIT, the change of a created order.
     */
    public enum WorkMode {
        ORDER_EDIT
    }

    /**
     * Built in code rather than inflated, and added as the only child here with a fixed height
     * from dimens.
     */
    private final ViewPager pager;
    private final GroupsAdapter adapter = new GroupsAdapter();
    private final List<CrewType> groups = new ArrayList<>();

    private WorkMode workMode = WorkMode.ORDER_EDIT;
    private UpdatedOrder updatedOrder;
    /**
     * Starts at -1; indexOf finds no group with that id and falls back to page 0, so an unset
     * selection shows the first group.
     */
    private int selectedGroupId = -1;
    /**
     * True only while setupGroupsList runs, so that its own setCurrentItem does not write a group
     * into the order.
     */
    private boolean settingUp;

    public CrewGroupDetailInfoPagerView(Context context) {
        this(context, null);
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A generated id gives the pager a unique id in the hierarchy, which view state saving
        // relies on.
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onGroupShown(position);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.crew_group_pager_height)));
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * The tab strip that shows which group is on screen; null detaches it.
     */
    public void setIndicator(@Nullable TabLayout indicator) {
        if (indicator != null) {
            indicator.setupWithViewPager(pager);
        }
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * The group to show first, by its crew group id.
     */
    public void setSelectedCrewType(int crewGroupId) {
        this.selectedGroupId = crewGroupId;
    }

    /**
     * Loads the offered groups and turns to the selected one.
     */
    public void setupGroupsList() {
        settingUp = true;
        // The list is rebuilt on each call, and null entries are skipped, so page positions count
        // only the non-null types.
        groups.clear();
        ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
        if (types != null && types.getCrewTypes() != null) {
            for (CrewType type : types.getCrewTypes()) {
                if (type != null) {
                    groups.add(type);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Jumps without animation; with an empty list indexOf returns 0.
        pager.setCurrentItem(indexOf(selectedGroupId), false);
        settingUp = false;
        notifyDisplayTypeChanged();
    }

    @Override
    public void refreshViews() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns back to the group of the order as it was before the edit.
     */
    public void resetGroupsPosition() {
        pager.setCurrentItem(indexOf(selectedGroupId), false);
    }

    private int indexOf(int crewGroupId) {
        for (int i = 0; i < groups.size(); i++) {
            Integer id = groups.get(i).getCrewTypeId();
            // The id is boxed and may be null, so it is checked before the comparison unboxes it.
            if (id != null && id == crewGroupId) {
                return i;
            }
        }
        return 0;
    }

    private void onGroupShown(int position) {
        // Page events during setup, or positions outside the current list after it changed, are
        // ignored.
        if (settingUp || position < 0 || position >= groups.size()) {
            return;
        }
        Integer id = groups.get(position).getCrewTypeId();
        // Without an order, without an id, or in another mode, the page is still shown but nothing
        // is stored or notified.
        if (updatedOrder != null && id != null && workMode == WorkMode.ORDER_EDIT) {
            updatedOrder.setCrewGroupId(id);
            notifySelectionUpdated();
            notifyBackgroundUpdate();
        }
    }

    private final class GroupsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as gone makes notifyDataSetChanged recreate all pages, which is
            // how refreshViews redraws them with current data.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return groups.get(position).getName();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            CrewGroupView page = new CrewGroupView(container.getContext());
            page.setCrewType(groups.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
