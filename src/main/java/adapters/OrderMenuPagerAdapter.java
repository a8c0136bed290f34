/*
 * Assembles up to three order menu pages: a requirements list, a main menu container and a
 * pre-order view. Each one depends on an OrderController or PaymentCoordinator flag. They are
 * served as pager items by matching the current, left and right page indexes from
 * MenuPagerAdapter. Leaving the pages asks the pre-order view to recheck its switch, unless the
 * order being composed departs now.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import payment.checkout.PaymentCoordinator;
import menu.BaseMenuView;
import app.order.OrderController;

public class OrderMenuPagerAdapter extends MenuPagerAdapter {

    public OrderMenuPagerAdapter(Context context
            , MainMenuContainer.Listener mainMenuListener
            , MenuSelectRequirementsListView.RequirementsListener requirementsListener
            , MenuSelectPreOrderView.Listener preOrderListener) {
        if (pages.isEmpty()) {
            refreshPages();
            updatePageLayout();
            // When this flag is true, the main menu container is added.
            boolean excludeCards = PaymentCoordinator.getInstance().isNotCardsExcluded();
            boolean enableRequirements = OrderController.getInstance().isRequirementsEnabled();
            boolean enablePreOrder = OrderController.getInstance().isPreOrderEnabled();


            // Insertion order matters, because each add at an index shifts the pages already at or
            // after it. The requirements list goes in first at 0, then the main menu at
            // currentPage, then the pre-order view at rightPage.
            if (enableRequirements) {
                MenuSelectRequirementsListView menuSelectRequirementsListView = new MenuSelectRequirementsListView(context);
                menuSelectRequirementsListView.setListener(requirementsListener);
                pages.add(0, menuSelectRequirementsListView);
            }

            if (excludeCards) {
                MainMenuContainer mainMenuContainer = new MainMenuContainer(context);
                mainMenuContainer.setListener(mainMenuListener);
                pages.add(currentPage, mainMenuContainer);
            }

            if (enablePreOrder) {
                MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
                menuSelectPreOrderView.setListener(preOrderListener);
                pages.add(rightPage, menuSelectPreOrderView);
            }
        }
    }

    @Override
    public void onEnterPages() {

    }

    @Override
    public void onLeavePages() {

        // An order set to depart now needs no pre-order switch check, so nothing happens.
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && uncreatedOrder.isDepartureTimeNow()) {
            return;
        }

        if (pages == null || pages.isEmpty())
            return;

        // Only the first pre-order view found is asked to recheck; the loop returns right after
        // it.
        for (Object view : pages)
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).delayEnsureSwitchChecked();
                return;
            }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseMenuView menuView;
        if (position == currentPage) {
            menuView = (BaseMenuView) pages.get(currentPage);
        } else {
            if (position == leftPage) {
                menuView = (BaseMenuView) pages.get(leftPage);
            } else if (position == rightPage) {
                menuView = (BaseMenuView) pages.get(rightPage);
            } else {
                // Positions matching none of the three indexes fall back to the current page's
                // view.
                menuView = (BaseMenuView) pages.get(currentPage);
            }
        }
        container.addView(menuView);
        return menuView;
    }
}
