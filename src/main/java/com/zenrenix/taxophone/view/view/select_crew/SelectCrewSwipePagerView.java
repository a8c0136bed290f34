package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

import adapters.AvailableCrewPagerAdapter;
import io.reactivex.disposables.CompositeDisposable;
import menu.BaseMenuView;

/**
 * The crews of the current list one page each (an AvailableCrewFragment per crew), to swipe
 * through: a tap on the page picks the crew shown, the "choose" line under the pages confirms it.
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
    private final TextView chooseView;
    private final List<CrewInfo> items = new ArrayList<>();
    /** The pages' photo loads; cleared with the pages. */
    private final CompositeDisposable pageLoads = new CompositeDisposable();
    private AvailableCrewPagerAdapter adapter;
    /** The crews changed while the view was off the screen: the pages are built when it comes back. */
    private boolean pagesStale;

    private SwipeListener listener;
    private OnViewPagerClickListener clickListener;
    private int originalHeight;

    public SelectCrewSwipePagerView(Context context) {
        this(context, null);
    }

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        pager = new LockablePager(context);
        // The pages are fragments, which the fragment manager puts into the pager by its id.
        pager.setId(View.generateViewId());
        content.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.swipe_pager_height)));

        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        chooseView = new TextView(context);
        chooseView.setText(R.string.swipe_pager_choose_crew);
        chooseView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
        chooseView.setPadding(padding, padding / 2, padding, padding / 2);
        chooseView.setOnClickListener(v -> {
            if (listener != null && getSelectedItem() != null) {
                listener.onListItemSelected();
            }
        });
        content.addView(chooseView);
        addView(content);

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
     * Replaces the crews; null empties the pager. The pages are built anew (the old ones are told
     * to cancel their loads) and the first crew is shown.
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
        pagesStale = true;
        if (isAttachedToWindow()) {
            showPages();
        }
        refreshViews();
    }

    /**
     * The fragment manager finds the pager by its id in the screen, so the pages are built only
     * while the view is on it.
     */
    private void showPages() {
        pagesStale = false;
        if (adapter != null) {
            adapter.clearFragments();
        }
        if (getContext() instanceof FragmentActivity) {
            adapter = new AvailableCrewPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), pageLoads);
            adapter.setCrews(new ArrayList<>(items));
            pager.setAdapter(adapter);
        }
        pager.setCurrentItem(0, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pagesStale) {
            showPages();
        }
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
     * The "choose" line shows while there is a crew to choose and no auto search runs.
     */
    @Override
    public void refreshViews() {
        chooseView.setVisibility(!items.isEmpty() && isChoiceShown() ? VISIBLE : GONE);
    }

    public void release() {
        items.clear();
        if (adapter != null) {
            adapter.clearFragments();
        }
        pageLoads.clear();
        clickListener = null;
    }

    private boolean isChoiceShown() {
        return listener == null || !listener.isAutoSearchShown();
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
}
