package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

import menu.BaseMenuView;

/**
 * The crews of the current list one page each, to swipe through: a tap on the page picks the
 * crew shown, the "choose" line confirms it.
 */
public class SelectCrewSwipePagerView extends BaseMenuView {

    public interface SwipeListener {
        void onListItemSelected();

        boolean isAutoSearchShown();

        boolean isCrewInfoShown();

        boolean isPanelLocked();
    }

    /**
     * Told about a tap on the pager's page.
     */
    public interface OnViewPagerClickListener {
        void onClick(ViewPager pager);
    }

    private final ViewPager pager;
    private final CrewsAdapter adapter = new CrewsAdapter();
    private final List<CrewInfo> items = new ArrayList<>();

    private SwipeListener listener;
    private OnViewPagerClickListener clickListener;
    private int originalHeight;

    public SelectCrewSwipePagerView(Context context) {
        this(context, null);
    }

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new LockablePager(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.swipe_pager_height)));

        GestureDetector tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(pager);
                }
                return false;
            }
        });
        pager.setOnTouchListener((v, event) -> {
            tapDetector.onTouchEvent(event);
            return false;
        });
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the crews; null empties the pager. The first crew is shown.
     */
    public void setItems(List<?> crews) {
        items.clear();
        if (crews != null) {
            for (Object crew : crews) {
                if (crew instanceof CrewInfo) {
                    items.add((CrewInfo) crew);
                }
            }
        }
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
    }

    /**
     * The crew on the page shown; null when there is none.
     */
    public CrewInfo getSelectedItem() {
        int position = pager.getCurrentItem();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Turns to the page of the crew with the same id; nothing happens when it is not listed.
     */
    public void setSelectedItem(CrewInfo crew) {
        if (crew == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == crew.getId()) {
                pager.setCurrentItem(i, true);
                return;
            }
        }
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * Remembers the height the pager had before the panel animations changed it.
     */
    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    /**
     * Rebinds the pages to the crews and to what the host shows now.
     */
    @Override
    public void refreshViews() {
        adapter.notifyDataSetChanged();
    }

    public void release() {
        items.clear();
        adapter.notifyDataSetChanged();
        clickListener = null;
    }

    private boolean isChoiceShown() {
        return listener == null || !listener.isAutoSearchShown();
    }

    private boolean isDriverShown() {
        return listener == null || !listener.isCrewInfoShown();
    }

    private final class LockablePager extends ViewPager {
        LockablePager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return !isPanelLocked() && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !isPanelLocked() && super.onTouchEvent(ev);
        }

        private boolean isPanelLocked() {
            return listener != null && listener.isPanelLocked();
        }
    }

    private final class CrewsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Context context = container.getContext();
            CrewInfo crew = items.get(position);
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
            page.setPadding(padding, padding / 2, padding, padding / 2);

            TextView car = new TextView(context);
            car.setTextSize(17);
            car.setText(crew.getMarkModelNumber());
            page.addView(car);

            String driverName = crew.getDriverNameIfExists();
            if (isDriverShown() && !TextUtils.isEmpty(driverName)) {
                TextView driver = new TextView(context);
                driver.setText(driverName);
                page.addView(driver);
            }

            if (isChoiceShown()) {
                TextView choose = new TextView(context);
                choose.setText(R.string.swipe_pager_choose_crew);
                choose.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
                choose.setPadding(0, padding / 2, 0, 0);
                choose.setOnClickListener(v -> {
                    pager.setCurrentItem(position, false);
                    if (listener != null) {
                        listener.onListItemSelected();
                    }
                });
                page.addView(choose);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
