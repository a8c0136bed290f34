/*
 * Callback contract for map data: one call binds an address point into a top bar view, the other
 * shows a list of crew items with a click handler.
 */
package app.map.callbacks;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import mvp.AddressPoint;
import callbacks.ClickHandler;

import java.util.List;

public interface MapDataListener {
    void bindTopBar(TopBarView topBarView, AddressPoint addressPoint);

    void showCrewItems(List items, ClickHandler onItemClickListener);
}
