/*
 * Shows an order's route as an editable list of address rows (departure first, arrival last, stops
 * between) that can be removed by swipe or button, reordered by dragging a handle, and extended
 * with an add button. The mode field picks between a route for an order not yet created and one
 * for a created order; in created mode OrderController flags (cancel allowed, details visible,
 * destination required, combined enabled) decide which rows can move, be removed or show their
 * buttons. Each removal or move edits the addresses list in place, tells RecyclerView, calls
 * TrackListener when one is set and logs analytics. A press on a handle starts a drag through
 * DragStartListener, and the ItemTouchAdapter and ItemTouchViewHolder callbacks apply the move or
 * dismissal and highlight the dragged row.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;

import base.AdapterBase;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.DisplayType;

import touch.DragStartListener;
import drag.ItemTouchAdapter;
import drag.ItemTouchViewHolder;

import java.util.Collections;
import java.util.List;

import app.order.OrderController;

public class TrackListAdapter extends AdapterBase implements ItemTouchAdapter {

    /**
     * The caller's list, edited in place by removals and swaps, so the caller sees the new order;
     * null shows no rows.
     */
    private List<AddressBeforeCreating> addresses;
    /**
     * Read in the holder constructor as well as on bind, swipe and move; holders created before a
     * change keep the work mode they were built with.
     */
    private DisplayType mode = DisplayType.UNCREATED_ORDER;
    private Context context;
    private TrackListener listener;
    /**
     * Built by the first row that gets selected and then shared by all rows.
     */
    private Drawable selectedBackground;
    /**
     * onDragTouch calls startDrag on it on every press of a handle, so it has to be set before
     * rows can be touched.
     */
    private DragStartListener dragHelper;

    public TrackListAdapter(Context context) {
        this.context = context;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        // No notification is sent here; the rows change once the view is refreshed.
        this.addresses = addresses;
    }


    public void setMode(DisplayType mode) {
        // Set this before rows are created, since each holder picks its text work mode from it in
        // its constructor.
        this.mode = mode;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void setDragHelper(DragStartListener dragHelper) {
        this.dragHelper = dragHelper;
    }

    private void sendRemoveFromTrackEvent() {
        // The event is sent with an empty parameter bundle.
        Bundle params = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_stop_remove_from_track", params);
    }

    @Override
    public int getItemCount() {
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddress((TrackAddressViewHolder) holder, position);
    }

    @Override
    public TrackAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);
        return new TrackAddressViewHolder(view);
    }

    public void bindAddress(TrackAddressViewHolder holder, int position) {
        holder.bindTrackAddress(addresses.get(position), position);
    }

    /**
     * Swipe dismissal. In UNCREATED_ORDER any row goes, the departure included. In CREATED_ORDER
     * with position 0 and cancelling not allowed, neither branch runs, so the list stays as it is
     * and nothing is notified. In any other mode the swipe is ignored.
     */
    @Override
    public void onItemDismiss(int position) {
        if (mode == DisplayType.UNCREATED_ORDER) {
            addresses.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                sendRemoveFromTrackEvent();
            }
            // Logged whether or not a listener is set, unlike the event sent above.
            AnalyticsTracker.getInstance().logStopRemoved();
        } else if (mode == DisplayType.CREATED_ORDER && (position > 0 || hasActiveOrder())) {
            // In a created order the departure address may only be removed when allowed
            addresses.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                listener.onOrderEdited();
            }
            AnalyticsTracker.getInstance().logStopRemoved();
        }
    }

    /**
     * Moves an item by adjacent swaps so the rows in between shift by one. Example: moving from 1
     * to 3 in [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B]. In a created order, a move from
     * or to position 0 only happens when cancelling is allowed.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (mode == DisplayType.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(addresses, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(addresses, i, i - 1);
                }
            }
            AnalyticsTracker.getInstance().logStopMoved();
            // Sent after the list is updated, so RecyclerView animates a change the data already
            // has.
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackChanged();
                Bundle params = new Bundle();
                AnalyticsTracker.getInstance().logEvent("on_stop_move_from_track", params);
            }
        } else if (mode == DisplayType.CREATED_ORDER && ((fromPosition != 0 && toPosition != 0) || hasActiveOrder())) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(addresses, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(addresses, i, i - 1);
                }
            }
            AnalyticsTracker.getInstance().logStopMoved();
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackChanged();
            }
        }
    }

    /**
     * True when OrderController allows cancelling; used as the gate for moving, removing or
     * editing the departure row of a created order.
     */
    public boolean hasActiveOrder() {
        return OrderController.getInstance().isCancelOrderAllowed();
    }

    public interface TrackListener {

        /**
         * Called after every removal or move applied by this adapter.
         */
        void onTrackChanged();

        /**
         * Called from the add button of the last row.
         */
        void onAddAddress();

        /**
         * Called only for created orders, after a swipe or button removal.
         */
        void onOrderEdited();

    }

    class TrackAddressViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        private final CompoundSimpleTextView addressText;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        /**
         * Work mode is fixed here from the mode at creation time; in other modes it is left unset.
         */
        public TrackAddressViewHolder(View view) {
            super(view);
            addressText = view.findViewById(R.id.address_item);
            addressText.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            if (mode == DisplayType.CREATED_ORDER) {
                addressText.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
            } else if (mode == DisplayType.UNCREATED_ORDER) {
                addressText.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
            }

            actionButton = view.findViewById(R.id.action_button);
            rootView = view.findViewById(R.id.root);
            backgroundView = view.findViewById(R.id.background);
        }

        void bindTrackAddress(AddressBeforeCreating address, int position) {
            // A null address leaves the row exactly as it was last bound, listeners included.
            if (address != null) {
                bindAddressType(address, position);
                updateActionButton(position);
                updateDraggableView(address, position);
                setItemClickListener(rootView, position);
                updateInteractable(position);
                // Runs last, after all the setters above have changed the text view.
                addressText.refreshViews();
            }
        }

        /**
         * Loaded from application resources with alpha 30 of 255 so the highlight is faint; null
         * when the drawable can't be loaded, and onItemSelected then leaves the background alone.
         */
        private Drawable createSelectedBackground() {
            Drawable background = ResourcesCompat.getDrawable(
                    TaxophoneApplication.instance().getResources(),
                    R.drawable.track_address_selected_background, null
            );
            if (background != null) {
                background.setAlpha(30);
                return background;
            }
            return null;
        }

        private void setActionEnabled(boolean enabled) {
            actionButton.setEnabled(enabled);
            // A disabled button is dimmed to 30% opacity.
            actionButton.setAlpha(enabled ? 1F : .3F);
        }

        private boolean isAfterFirst(int position) {
            return position > 0;
        }

        /**
         * Removable only when the index is in range, is not the departure, and the address is not
         * empty. Example: for [A, B, empty], position 1 is removable and position 2 is not.
         */
        private boolean isRemovableAddress(int position) {
            if (addresses == null) {
                return false;
            }
            if (position < 0 || position >= addresses.size()) {
                return false;
            }
            AddressBeforeCreating address = addresses.get(position);
            return position > 0
                    && address != null
                    && !address.isEmptyAddress();
        }

        /**
         * Sets the button's visibility, enabled state and click action for one row. Every row
         * gets its click listener: the last row adds an address, the middle rows remove theirs and
         * the departure's removes nothing.
         */
        private void updateActionButton(int position) {
            boolean isOrderDetailEnable = OrderController.getInstance().isOrderDetailsVisible();
            boolean isRequiredAddressesEnable = OrderController.getInstance().isDestinationRequired();

            if (mode == DisplayType.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (mode == DisplayType.CREATED_ORDER) {
                // Hides the last row's button in a created order when details are hidden, a
                // destination is required and the last address is still empty.
                if (!isOrderDetailEnable && isRequiredAddressesEnable
                        && addresses != null
                        && addresses.get(addresses.size() - 1).isEmptyAddress()
                        && position == addresses.size() - 1) {

                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);

                } else if (OrderController.getInstance().isCombinedEnabled()) {

                    // Enabled only for removable rows; the departure's button is INVISIBLE, so it
                    // keeps its space in the layout while staying unseen.
                    setActionEnabled(isRemovableAddress(position));
                    actionButton.setVisibility(isAfterFirst(position) ? View.VISIBLE : View.INVISIBLE);

                } else {
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                }
            }
            // The listener is chosen by position alone, apart from the visibility set above: the
            // last row adds, a middle row removes its own address.
            if (position > 0) {
                if (position == addresses.size() - 1) {
                    actionButton.setOnClickListener(createAddClickListener());
                } else {
                    actionButton.setOnClickListener(createRemoveClickListener(position));
                }
            } else {
                // A recycled row would keep its last listener otherwise.
                actionButton.setOnClickListener(createRemoveClickListener(position));
            }
        }

        private void bindAddressType(AddressBeforeCreating address, int position) {
            addressText.setInitialAddress(address);

            // Checked before the last-row case, so in a one-address list the only row is the
            // departure.
            if (position == 0) {
                addressText.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                actionButton.setImageDrawable(
                        BitmapUtils.getDrawableWithTwoColors(
                                context,
                                R.drawable.ic_remove_addr,
                                R.color.auth_view_toolbar_action_color,
                                R.color.favorite_search_back_color));
            } else if (position == addresses.size() - 1) {
                addressText.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageDrawable(
                        BitmapUtils.getDrawableWithTwoColors(
                                context,
                                R.drawable.icon_add,
                                R.color.accent,
                                R.color.accent_darken)
                );
            } else {
                addressText.setAddressType(AddressPresentationView.AddressType.STOP);
                // The stop index is the list position, so the first stop after the departure is 1.
                addressText.setStopIndex(position);
                actionButton.setImageDrawable(
                        BitmapUtils.getDrawableWithTwoColors(
                                context,
                                R.drawable.ic_remove_addr,
                                R.color.auth_view_toolbar_action_color,
                                R.color.favorite_search_back_color));
            }
        }

        private View.OnClickListener createAddClickListener() {
            return this::onAddClick;
        }

        private View.OnClickListener createRemoveClickListener(int position) {
            // Keeps the position of this bind; onRemoveClick rebinds every row, so each row then
            // gets a listener for its new position.
            return v -> onRemoveClick(position, v);
        }


        private void updateInteractable(int position) {
            // Locks the departure row of a created order while cancelling is not allowed.
            if (position == 0 && mode == DisplayType.CREATED_ORDER && !OrderController.getInstance().isCancelOrderAllowed()) {
                addressText.disableInteraction();
            } else {
                addressText.setInteractable(true);
            }
        }

        /**
         * Example for a created order: two addresses, last one empty, details hidden, destination
         * required, cancel allowed: the last row's handle is hidden and disabled.
         */
        private void updateDraggableView(AddressBeforeCreating address, int position) {
            boolean isOrderDetailEnable = OrderController.getInstance().isOrderDetailsVisible();
            boolean isRequiredAddressesEnable = OrderController.getInstance().isDestinationRequired();
            if (mode == DisplayType.UNCREATED_ORDER) {
                addressText.getDraggableView().setEnabled(true);
                addressText.getDraggableView().setVisibility(View.VISIBLE);
            } else if (mode == DisplayType.CREATED_ORDER) {
                if (!isOrderDetailEnable && isRequiredAddressesEnable
                        && addresses != null
                        && addresses.get(addresses.size() - 1).isEmptyAddress()
                        && position == addresses.size() - 1
                        && hasActiveOrder() && addresses.size() == 2) {

                    addressText.getDraggableView().setEnabled(false);
                    addressText.getDraggableView().setVisibility(View.GONE);

                } else if (position == 0) {
                    // A lone departure has nothing to swap places with.
                    if (addresses != null && addresses.size() == 1) {
                        addressText.getDraggableView().setEnabled(false);
                        addressText.getDraggableView().setVisibility(View.GONE);
                    } else if (addresses != null && !addresses.get(addresses.size() - 1).isEmptyAddress()) {
                        addressText.getDraggableView().setEnabled(hasActiveOrder());
                        addressText.getDraggableView().setVisibility(hasActiveOrder() ? View.VISIBLE : View.GONE);
                    } else {
                        addressText.getDraggableView().setEnabled(false);
                        addressText.getDraggableView().setVisibility(View.GONE);
                    }

                } else {
                    // Other rows can be dragged only once the last address is filled.
                    if (addresses != null && !addresses.get(addresses.size() - 1).isEmptyAddress()) {
                        addressText.getDraggableView().setEnabled(true);
                        addressText.getDraggableView().setVisibility(View.VISIBLE);
                    } else {
                        addressText.getDraggableView().setEnabled(false);
                        addressText.getDraggableView().setVisibility(View.GONE);
                    }
                }
            }
            // Set on every bind in every mode, including when the handle is hidden.
            addressText.getDraggableView().setOnTouchListener((v, event) -> onDragTouch(v, event));
        }

        private void onAddClick(View v) {
            if (listener != null) {
                listener.onAddAddress();
            }
        }

        private void onRemoveClick(int position, View v) {
            // Skips the departure and positions past the end of the current list.
            if (position <= 0 || position >= addresses.size()) {
                return;
            }
            addresses.remove(position);
            // A full refresh, not notifyItemRemoved, so every row rebinds its icon, type and the
            // position held by its click listener.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onTrackChanged();
                if (mode == DisplayType.CREATED_ORDER) {
                    listener.onOrderEdited();
                }
            }
            sendRemoveFromTrackEvent();
            AnalyticsTracker.getInstance().logStopRemoved();
        }

        private boolean onDragTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Starts the drag on the first touch of the handle; returning false leaves the
                // event to the view's own handling.
                dragHelper.startDrag(this);
            }
            return false;
        }


        @Override
        public void onItemClear() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // After 250 ms every row is rebound so icons, types and the positions held by
            // listeners match the order left by the drag; the Handler posts to the looper of the
            // thread that calls this.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @Override
        public void onItemSelected() {
            // Built once and reused by every row that is selected later.
            if (selectedBackground == null) {
                selectedBackground = createSelectedBackground();
            }
            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }
    }
}
