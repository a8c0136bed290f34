/*
 * Fills the page list inherited from MenuPagerAdapter with an optional main menu container and a
 * requirements menu, then serves those views directly as pager items. Entering the pages selects
 * the requirements menu's first tab, and leaving them selects its pre-order tab. That view is
 * looked for at index 1 when there are two pages, or at index 0 when there is only one.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import com.zenrenix.taxophone.view.view.main_menu.RequirementsMenuView;

import payment.checkout.PaymentCoordinator;
import menu.BaseMenuView;

public class MainMenuPagerAdapter extends MenuPagerAdapter {

    public MainMenuPagerAdapter(Context context
            , MainMenuContainer.Listener mainMenuListener
            , RequirementsMenuView.RequirementsMenuListener requirementsListener) {
        // Pages are built only while the inherited list is empty, after the base class layout
        // helpers run.
        if (pages.isEmpty()) {
            refreshPages();
            updatePageLayout();

            // When this payment check is true, the main menu container is inserted at the front,
            // shifting later pages right.
            if (PaymentCoordinator.getInstance().isNotCardsExcluded()) {
                MainMenuContainer mainMenuContainer = new MainMenuContainer(context);
                mainMenuContainer.setListener(mainMenuListener);
                pages.add(0, mainMenuContainer);
            }

            RequirementsMenuView requirementsMenuView = new RequirementsMenuView(context);
            requirementsMenuView.setListener(requirementsListener);
            // The requirements view goes in at leftPage, after any main menu container is already
            // in place.
            pages.add(leftPage, requirementsMenuView);
        }
    }

    @Override
    public void onEnterPages() {
        if (pages.isEmpty())
            return;
        // Two pages means the main menu container sits first, so the requirements view is expected
        // at index 1.
        if (pages.size() == 2) {
            Object view = pages.get(1);
            if (view instanceof RequirementsMenuView) {
                ((RequirementsMenuView) view).selectFirstTab();
            }
        } else if (pages.size() == 1) {
            if (pages.get(0) instanceof RequirementsMenuView) {
                ((RequirementsMenuView) pages.get(0)).selectFirstTab();
            }
        }
    }

    @Override
    public void onLeavePages() {
        if (pages.isEmpty())
            return;
        if (pages.size() == 2) {
            Object view = pages.get(1);
            if (view instanceof RequirementsMenuView) {
                ((RequirementsMenuView) view).selectPreOrderTab();
            }
        } else if (pages.size() == 1) {
            if (pages.get(0) instanceof RequirementsMenuView) {
                ((RequirementsMenuView) pages.get(0)).selectPreOrderTab();
            }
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
            } else {
                // Any position other than the current or left page falls back to the current
                // page's view.
                menuView = (BaseMenuView) pages.get(currentPage);
            }
        }
        container.addView(menuView);
        return menuView;
    }
}
