/*
 * Hosts up to two tabs, one for order requirements and one for pre-order time, each created only
 * when OrderController enables that feature, and swaps the chosen tab's view into a shared
 * container. mViews and the TabLayout tabs are built in the same order, so a tab position indexes
 * its content view; with requirements off, the pre-order view sits at index 0. Callbacks from the
 * child views are forwarded to a single RequirementsMenuListener, and tab selection logs analytics
 * events and activates only the visible child. When pre-order is disabled, touches on the tab
 * strip are swallowed, so the user cannot switch tabs.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import analytics.AnalyticsTracker;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

import app.order.OrderController;

/**
 * Виджет выбора требований к заказу; включает два таба:
 * со списком требований;
 * со временем предварительного заказа.
 */
public class RequirementsMenuView extends MainMenuBaseView implements MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.Listener {

    /**
     * Таблейаут с табами
     */
    private TabLayout tabLayout;

    /**
     * Индекс выделенного таба
     */
    private int selectedTab;

    /**
     * Вью содержимого табов
     */
    private final List<MainMenuBaseView> mViews = new ArrayList<>();

    /**
     * Receives every forwarded callback; each call site skips it while null.
     */
    private RequirementsMenuListener listener;

    /**
     * initView builds the child views, tabs and tab listener before anything is shown.
     */
    public RequirementsMenuView(Context context) {
        super(context);
        initView();
    }

    @Override
    public void updateView() {

    }

    /**
     * Also reached from onScrollStateChanged, which derives the state from the list's scroll
     * position.
     */
    public void setMainContainerDraggingState(boolean isDragging) {
        if (listener != null) {
            listener.setMainContainerDraggingState(isDragging);
        }
    }

    /**
     * Only the child at selectedTab is activated, and only when active is true; for example, with
     * selectedTab 1, index 0 gets false and index 1 gets true.
     */
    @Override
    public void setActive(boolean active) {
        int numTabs = mViews.size();
        for (int index = 0; index < numTabs; index++) {
            final MainMenuBaseView tabView = mViews.get(index);
            if (tabView != null) {
                tabView.setActive(active && index == selectedTab);
            }
        }
    }

    /**
     * Resets every child view, not only the visible one.
     */
    @Override
    public void reset() {
        if (mViews != null && !mViews.isEmpty()) {
            for (MainMenuBaseView view : mViews) {
                if (view != null) {
                    view.reset();
                }
            }
        }
    }

    @Override
    public void onPreOrderChanged() {
        // Pre-order and requirements changes both reach the host as the same onSelectionUpdated
        // call.
        if (listener != null) {
            listener.onSelectionUpdated();
        }
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onSelectionUpdated();
        }
    }

    public void onContentChanged() {
        if (listener != null) {
            listener.onContentChanged();
        }
    }

    public void onResetRequested() {
        if (listener != null) {
            listener.onResetRequested();
        }
    }

    public void onOptionsChanged(boolean isResponseNeeded, boolean isCalculateOptions) {
        if (listener != null) {
            listener.onOptionsChanged(isResponseNeeded, isCalculateOptions);
        }
    }

    /**
     * The menu's container may be dragged only while the requirements list is scrolled to its top.
     */
    @Override
    public void onScrollStateChanged(boolean requirementsExists, boolean showScrollUp) {
        // requirementsExists is not used; only the scroll-up flag decides the dragging state.
        setMainContainerDraggingState(!showScrollUp);
    }

    /**
     * The comment row: the order comment is edited on the order screen, not in this panel.
     */
    @Override
    public void onPrimaryActionRequested() {
    }

    /**
     * The other-phone row: the passenger's phone is edited on the order screen, not in this panel.
     */
    @Override
    public void onSecondaryActionRequested() {
    }

    public int getTabSelectedPosition() {
        return selectedTab;
    }

    /**
     * The pre-order tab is at position 1 when requirements are enabled and at 0 otherwise,
     * matching the order used in buildTabViews.
     */
    public void selectPreOrderTab() {
        boolean isRequirementsEnabled = OrderController.getInstance().isRequirementsEnabled();
        final TabLayout.Tab tab;
        if (isRequirementsEnabled) {
            tab = tabLayout.getTabAt(1);
        } else {
            tab = tabLayout.getTabAt(0);
        }
        if (tab != null) {
            tab.select();
        }
        final int preOrderIndex = isRequirementsEnabled ? 1 : 0;
        // The instanceof check skips the call when that index is missing or holds the requirements
        // view.
        if (preOrderIndex < mViews.size() && mViews.get(preOrderIndex) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) mViews.get(preOrderIndex)).delayEnsureSwitchChecked();
        }
    }

    public void selectFirstTab() {
        final TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Only the first pre-order view found is reset.
     */
    public void resetPreOrderPicker() {
        if (mViews == null || mViews.isEmpty()) {
            return;
        }
        for (View view : mViews) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView)view).resetPickerToNow();
                return;
            }
        }
    }

    public void setListener(RequirementsMenuListener listener) {
        this.listener = listener;
    }

    /**
     * The tab listener is registered after addTabs, so the automatic selection of the first added
     * tab does not run onTabSelected; showTabContent then shows index 0 directly.
     */
    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);
        tabLayout = findViewById(R.id.requirements_tabs);
        buildTabViews();
        addTabs();
        setupTabListener();
        showTabContent(selectedTab);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The branches use the raw position: 1 runs the pre-order analytics and the
                // listener call, 0 runs the requirements analytics.
                selectedTab = tab.getPosition();
                if (selectedTab == 1) {
                    hideKeyboard(tabLayout);
                    openPreOrder();
                    startPlayback();
                    notifyListener();
                } else if (selectedTab == 0) {
                    openRequirements();
                    stopPlayback();
                }
                // Activation comes before the content swap so the newly shown child is already
                // active.
                setActive(true);
                showTabContent(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // With pre-order disabled at most one tab exists; the touch handler and the cleared ripple
        // make the strip inert.
        if (!OrderController.getInstance().isPreOrderEnabled()) {
            tabLayout.setOnTouchListener(RequirementsMenuView::onTabTouch);
            tabLayout.setTabRippleColor(null);
        } else {
            if (OrderController.getInstance().isFriendOrderEnabled()) {
                // The TabLayout's first child is used as the tab strip, and its two tab views are
                // weighted 1 and 1.5.
                ViewGroup tabStrip = (ViewGroup)tabLayout.getChildAt(0);
                setViewWeight(tabStrip.getChildAt(0), 1);
                setViewWeight(tabStrip.getChildAt(1), 1.5f);
            }
            selectInitialTab();
        }
    }

    /**
     * The child's layout params must be LinearLayout params; the weight is written back and a new
     * layout is requested.
     */
    private void setViewWeight(View child, float weight) {
        if (child == null) {
            return;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
        lp.weight = weight;

        child.setLayoutParams(lp);
        child.requestLayout();
    }

    /**
     * Tabs are added in the same order as the views in buildTabViews, so positions line up.
     */
    private void addTabs() {
        final TabLayout.Tab tabOne = tabLayout.newTab();
        if (OrderController.getInstance().isRequirementsEnabled()) {
            tabOne.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(tabOne);
        }

        if (OrderController.getInstance().isPreOrderEnabled()) {
            TabLayout.Tab tabTwo = tabLayout.newTab();
            tabTwo.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(tabTwo);
        }
    }

    /**
     * Only records the pre-order tab selection with AnalyticsTracker.
     */
    private void startPlayback() {
        AnalyticsTracker.getInstance().onPreOrderTabSelected();
    }

    /**
     * Only records the requirements tab selection with AnalyticsTracker.
     */
    private void stopPlayback() {
        AnalyticsTracker.getInstance().onRequirementsTabSelected();
    }

    /**
     * offset puts the pre-order view at index 1 after the requirements view, or at 0 without it;
     * this view registers as the listener for both.
     */
    private void buildTabViews() {
        mViews.clear();
        boolean isRequirementsEnabled = OrderController.getInstance().isRequirementsEnabled();
        int offset = 0;
        if (isRequirementsEnabled) {
            final MenuSelectRequirementsListView menuSelectRequirementsLayoutView = new MenuSelectRequirementsListView(getContext());
            menuSelectRequirementsLayoutView.setListener(this);
            mViews.add(0, menuSelectRequirementsLayoutView);
            offset++;
        }

        if (OrderController.getInstance().isPreOrderEnabled()) {
            final MenuSelectPreOrderView menuSelectPreOrderLayoutView = new MenuSelectPreOrderView(getContext());
            menuSelectPreOrderLayoutView.setListener(this);
            mViews.add(offset, menuSelectPreOrderLayoutView);
        }
    }

    private static boolean onTabTouch(View v, MotionEvent event) {

        // поглощает все касания, табы не переключаются пользователем
        return true;
    }

    private void selectInitialTab() {
        final TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Out-of-range positions are ignored, and the container is left alone when it already holds
     * the wanted view.
     */
    private void showTabContent(int position) {
        if (position < 0 || position >= mViews.size()) {
            return;
        }
        switch (position) {
            case 1:
                if (containsView(R.id.requirements_container, mViews.get(1))) {
                    break;
                }

                replaceContent(R.id.requirements_container, mViews.get(1));
                break;

            default:
                if (containsView(R.id.requirements_container, mViews.get(0))) {
                    break;
                }

                replaceContent(R.id.requirements_container, mViews.get(0));
                break;
        }
    }

    /**
     * Logs the pre-order open event with an empty parameter bundle.
     */
    private void openPreOrder() {
        final Bundle params = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_pre_order_open", params);
    }

    private void openRequirements() {
        final CrewTypeManager env = CrewTypeManager.getInstance();
        final CrewType selectedCrewType = env.getSelectedCrewType();
        final List requirements = RequirementsManager.getInstance().getRequirementsForType(selectedCrewType, true, true);

        final Bundle params = new Bundle();
        // Reports "true" when the requirements lookup for the selected crew type returns a
        // non-empty list, otherwise "false".
        final String selected = requirements != null && !requirements.isEmpty() ? "true" : "false";
        params.putString("requirements_selected", selected);
        AnalyticsTracker.getInstance().logEvent("on_requirements_open", params);
    }

    /**
     * Sent on pre-order tab selection with both flags false.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onOptionsChanged(false, false);
        }
    }

    /**
     * Слушатель таб вью
     */
    public interface RequirementsMenuListener {

        void onSelectionUpdated();

        void setMainContainerDraggingState(final boolean isDragging);

        void onContentChanged();

        void onResetRequested();

        /**
         * Also forwarded from onOptionsChanged in the menu view with the caller's flags.
         */
        void onOptionsChanged(boolean responseNeeded, boolean calculationOptions);
    }
}
