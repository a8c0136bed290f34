/*
 * Serves as an abstract ViewPager adapter over a list of page views that subclasses fill, and
 * tracks left, current and right page indices. updatePageLayout sets those indices from the
 * combined, requirements and cards-offered flags. The resume and pause helpers act only on the
 * current page, and only when it is a MainMenuContainer. The other helpers reset a time picker on
 * one page or refresh every page. Subclasses supply onEnterPages and onLeavePages.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuItem;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.RequirementsMenuView;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuPagerAdapter extends PagerAdapter {
    /**
     * A raw list of page views. Every element is cast to View, and refreshPages also casts each
     * one to MainMenuItem, so pages must be both.
     */
    protected List pages = new ArrayList<>();
    public int leftPage;
    public int rightPage;
    public int currentPage;

    public abstract void onEnterPages();

    public abstract void onLeavePages();

    public void resumeCurrentPage(){
        if (pages != null){
            // The size check skips the resume when currentPage points past the list.
            if (pages.size() > currentPage){
                View item = (View) pages.get(currentPage);
                if (item instanceof MainMenuContainer){
                    ((MainMenuContainer) item).onLayoutReset();
                }
            }
        }
    }

    public void resumeCurrentPageIfReady(){
        if (pages == null) return ;
        if (pages.isEmpty()) return;
        // Resumes only while cards are offered, the only case with a main menu container page.
        if (!PaymentCoordinator.getInstance().isNotCardsExcluded()) return;
        View item = (View) pages.get(currentPage);
        if (item instanceof MainMenuContainer){
            ((MainMenuContainer) item).onLayoutReset();
        }
    }

    public void pauseCurrentPage(){
        if (pages == null) return;
        if (pages.isEmpty()) return;
        View item = (View) pages.get(currentPage);
        if (item instanceof MainMenuContainer){
            ((MainMenuContainer) item).pause();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object passed in is the page view itself, as isViewFromObject's identity check
        // requires.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        if (pages != null){
            return pages.size();
        }
        else return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page key objects are the views themselves, so identity is the match.
        return view == object;
    }

    public List getPages() {
        return pages;
    }

    public void updateMenuSelection(){
        if (pages == null) return;
        if (pages.isEmpty()) return;
        // Resets only the first page of either picker type and then stops, so a later page of the
        // other type is not reset.
        for (Object page: pages) {
            View view = (View) page;
            if (view instanceof MenuSelectPreOrderView){
                ((MenuSelectPreOrderView) view).resetPickerToNow();
                break;
            }
            if (view instanceof RequirementsMenuView){
                ((RequirementsMenuView) view).resetPreOrderPicker();
                break;
            }
        }
    }

    public void refreshPages(){
        if ((pages == null) || (pages.isEmpty())) return;
        for (Object page: pages) {
            // A page that is not a MainMenuItem makes this cast throw ClassCastException.
            MainMenuItem menuItem = (MainMenuItem) page;
            if (menuItem != null) {
                menuItem.refresh();
            }
        }
    }

    /* recalculates the left, current and right page indices from the enabled features */
    void updatePageLayout(){
        // Example: combined on, requirements on and cards offered gives left 0, current 1, right
        // 2. Combined off, requirements off and cards offered gives left 1, current 0, right 1.
        // Cards offered is the flag under which the adapters add the main menu container page.
        boolean cardsOffered = PaymentCoordinator.getInstance().isNotCardsExcluded();
        boolean isRequirementsOn = OrderController.getInstance().isRequirementsEnabled();
        if (OrderController.getInstance().isCombinedEnabled()){
            // Example: combined on, requirements off and cards not offered gives left 0, current
            // 0, right 0.
            leftPage = 0;
            currentPage = isRequirementsOn?1:0;
            if (cardsOffered){
                rightPage = isRequirementsOn?2:1;
            }
            else{
                rightPage = isRequirementsOn?1:0;
            }
        }
        else{
            currentPage = 0;
            leftPage = cardsOffered?1:0;
            if (cardsOffered){
                rightPage = isRequirementsOn?2:1;
            }
            else{
                rightPage = isRequirementsOn?1:0;
            }
        }
    }
}
