/*
 * Shows an order's route as a reorderable list of addresses, in one of two modes: an order not yet
 * created, or a created order being edited. refreshViews pulls addresses into a local copy and
 * hands it to the adapter. In uncreated mode they come from OrderController's uncreated order; in
 * created mode they come from the held UpdatedOrder. The adapter reports edits through
 * onTrackChanged, which writes the list back to the order for the current mode and emits false on
 * the order subject. Taps and drag starts are filtered by mode and by whether the adapter has an
 * active order, with the first row handled apart. setDisplayType must come before refreshViews,
 * since with no mode getWorkingAddresses returns null and refresh does nothing.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import adapters.TrackListAdapter;

import decoration.ItemSpacingDecoration;

import touch.DragStartListener;

import touch.TouchCallback;

import menu.BaseMenuView;

import app.order.OrderController;

import crewtypes.CrewTypeManager;

public class MenuTrackListView extends BaseMenuView implements TrackListAdapter.TrackListener, DragStartListener {

    /**
     * One static decoration built at class load from application resources and added to every
     * instance's recycler; the dimension is truncated to whole pixels by the int cast.
     */
    private static final ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration((int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.type_name_margin_top));

    private Listener listener;
    private DisplayType displayType;
    /**
     * Starts empty rather than null so getAddresses and isIntermediateIndex work before the first
     * refresh.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private TrackListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchHelper.Callback touchCallback;
    private UpdatedOrder updatedOrder;
    private String orderState;

    public MenuTrackListView(Context context) {
        super(context);
        initViews();
    }

    public MenuTrackListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, inflate returns this view itself, so the lookup below searches
        // this menu's own children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_list_view, this, true);

        adapter = new TrackListAdapter(getContext());
        adapter.setListener(this);
        adapter.setDragHelper(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        adapter.setOnItemClickListener(pos -> MenuTrackListView.this.onItemSelected(pos));
        // The callback is kept in a field so setDisplayType can pass later mode changes to it.
        touchCallback = new TouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void refreshViews() {
        List<AddressBeforeCreating> freshData = getWorkingAddresses();
        if (freshData == null)
            return;
        // Copied so that appending a placeholder destination never alters the order's own list.
        addresses = new ArrayList<>(freshData);
        // A created order with only a pickup point gets an empty destination slot
        if (displayType == DisplayType.CREATED_ORDER
                && addresses.size() == 1
                && OrderController.getInstance().isDestinationRequired()
                && !hasDeliveryCrewType()) {
            addresses.add(getEmptyDestAddress());
        }
        adapter.setAddresses(addresses);
        adapter.notifyDataSetChanged();
    }

    /**
     * With an UpdatedOrder, checks whether its used crew type (0 when unset) is a delivery type;
     * with none held, it only asks whether any delivery type exists at all.
     */
    private boolean hasDeliveryCrewType(){
        if (updatedOrder != null) {
            int crewType = 0;
            if (updatedOrder.getUsedCrewType() != 0) {
                crewType = updatedOrder.getUsedCrewType();
            }
            CrewType type = CrewTypeManager.getInstance().getCrewType(crewType);
            return (type != null && type.isDeliveryType());
        } else {
            return CrewTypeManager.getInstance().hasDeliveryTypes();
        }
    }

    @Override
    public void onTrackChanged() {
        // Reads the list last handed to the adapter. Uncreated mode also clears track info because
        // the route has changed; created mode writes back only if an UpdatedOrder is held.
        List<AddressBeforeCreating> freshData = getAddresses();
        if (displayType == DisplayType.UNCREATED_ORDER) {
            OrderController.getInstance().getUncreatedOrder().setAddresses(freshData);
            OrderController.getInstance().clearTrackInfo();
        } else if (displayType == DisplayType.CREATED_ORDER && updatedOrder != null)
            updatedOrder.setOrderAddresses(freshData);
        // Emitted after either branch, even when no order was written.
        OrderController.getInstance().getOrderSubject().onNext(false);
    }

    @Override
    public void onOrderEdited() {
        if (listener != null)
            listener.onMenuClosed();
    }

    @Override
    public void onAddAddress() {
        if (listener != null)
            listener.onRefresh();
    }

    /**
     * Returns true only when the back press was passed to the listener while the menu is open.
     */
    public boolean handleBackPress() {
        if (listener != null && isOpened()) {
            listener.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (displayType == DisplayType.UNCREATED_ORDER)
            itemTouchHelper.startDrag(viewHolder);
        else if (displayType == DisplayType.CREATED_ORDER) {
            // In created mode the first row cannot be dragged unless the adapter reports an active
            // order. If no mode is set, no row can be dragged.
            if (viewHolder.getLayoutPosition() == 0 && !adapter.hasActiveOrder())
                return;
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    private void onItemSelected(int selectedPos) {
        // Tapping the first row of a created order with no active order is ignored, matching the
        // drag rule.
        if (selectedPos == 0 && displayType == DisplayType.CREATED_ORDER && !adapter.hasActiveOrder())
            return;
        if (selectedPos == 0) {
            if (listener != null) {
                listener.onPrepareSelection();
                listener.onTrackCleared();
            }

            // With an active order, the arrival index is reset to -1 and onTrackCleared fires a
            // second time.
            if (displayType == DisplayType.CREATED_ORDER && adapter.hasActiveOrder()) {
                if (updatedOrder != null)
                    updatedOrder.setSelectedArrivalIndex(-1);
                if (listener != null)
                    listener.onTrackCleared();
            }
        } else {
            // Rows count the first address, so stored indexes are one less. Tapping row 2 stores
            // 1, either in the controller (uncreated mode) or as the arrival index (created mode).
            int selectedIndex = selectedPos;
            if (displayType == DisplayType.UNCREATED_ORDER) {
                selectedIndex--;
                OrderController.getInstance().setSelectedPosition(selectedIndex);
            } else if (displayType == DisplayType.CREATED_ORDER)
                setSelectedIndex(selectedPos);

            if (listener != null) {
                listener.onPrepareSelection();
                // The check uses the raw row, and created mode passes the raw row to the
                // controller. With four addresses, rows 1 and 2 count as intermediate and row 3 as
                // the end.
                if (isIntermediateIndex(selectedPos)) {
                    if (displayType == DisplayType.CREATED_ORDER) {
                        OrderController.getInstance().setSelectedPosition(selectedPos);
                    }
                    listener.onIntermediateSelected();
                } else
                    listener.onEndSelected();
            }
        }
    }

    /**
     * Creates an UpdatedOrder from the active order's id on first use. If there is no active order
     * and none is held, nothing is recorded.
     */
    private void setSelectedIndex(int selectedPos) {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (updatedOrder == null) {
            if (activeOrder != null) {
                updatedOrder = new UpdatedOrder(activeOrder.getOrderId());
                updatedOrder.setSelectedArrivalIndex(selectedPos - 1);
                OrderController.getInstance().setOrderUpdated(updatedOrder);
            }
        } else {
            updatedOrder.setSelectedArrivalIndex(selectedPos - 1);
            OrderController.getInstance().setOrderUpdated(updatedOrder);
        }
    }

    /**
     * True only for rows strictly between the first and last; a two-address list has none.
     */
    private boolean isIntermediateIndex(int index) {
        return addresses != null && !addresses.isEmpty()
                && index > 0 && index < addresses.size() - 1;
    }

    /**
     * Passes the mode to the adapter and the touch callback; the cast holds because initViews
     * always builds a TouchCallback.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        if (adapter != null)
            adapter.setMode(displayType);
        if (touchCallback != null)
            ((TouchCallback) touchCallback).setDisplayType(displayType);
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Blank placeholder row offered as a destination to fill in.
     */
    private AddressBeforeCreating getEmptyDestAddress() {
        AddressBeforeCreating address = new AddressBeforeCreating("");
        return address;
    }

    /**
     * Uncreated mode returns the order's own list, or null without an order. Created mode converts
     * each address, skipping null ones and those with a null or empty title. A null or empty
     * source returns null, so refresh keeps the old rows.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        if (displayType == DisplayType.UNCREATED_ORDER) {
            UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
            return (order != null) ? order.getAddresses() : null;
        } else if (displayType == DisplayType.CREATED_ORDER && updatedOrder != null) {
            List<AddressAfterCreating> addressesAfterCreating = updatedOrder.getAddresses();
            List<AddressBeforeCreating> beforeAddresses = new ArrayList<>();
            if (addressesAfterCreating == null || addressesAfterCreating.isEmpty())
                return null;
            for (AddressAfterCreating address : addressesAfterCreating) {
                if (address != null && address.getTitle() != null && !address.getTitle().isEmpty())
                    beforeAddresses.add(new AddressBeforeCreating(address));
            }
            return beforeAddresses;
        } else
            return null;

    }

    /**
     * Returns the live list the adapter was given, not a copy.
     */
    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getOrderState() {
        return orderState;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Chooses where addresses are read from and written back to, and which taps and drags are
     * accepted.
     */
    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Selection callbacks arrive with onPrepareSelection first, followed by one of onTrackCleared,
     * onIntermediateSelected or onEndSelected.
     */
    public interface Listener {

        void onPrepareSelection();

        void onEndSelected();

        void onIntermediateSelected();

        void onTrackCleared();

        void onRefresh();

        void onMenuClosed();

        void onBackPressed();
    }
}
