/*
 * Builds a scrollable column of text rows that describes OrderController's active order, taking
 * each value from the editable UpdatedOrder copy when one exists and from the created order
 * otherwise. refreshViews throws every row away and builds them again, so it must be called after
 * any change to the order, the flags or addressesEditing. While addressesEditing is set, the route
 * row loses its value and a nested column of per-address rows appears under it. Only enabled rows
 * react to taps, and a tap reaches the listener only if one is set at that moment.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.List;

import app.markers.AddressType;
import app.order.OrderController;
import crewtypes.CrewTypeManager;
import io.reactivex.disposables.CompositeDisposable;
import menu.BaseMenuView;
import utils.DateFormatUtils;
import yf.SelectionStep;

/**
 * The details of a created order, one line per part: the route with each address, the tariff,
 * payment, options, comment, phone, time, flight number and the transporter. A tap on a part the
 * order's state lets the client change opens its edit through the listener.
 */
public class OrderDetailView extends BaseMenuView {

    /**
     * The rows of this view call the show...Step methods, onDetailChanged, onStartSelected,
     * onStopSelected, onEndSelectedFromTrack and onAddDestination.
     */
    public interface OrderDetailListener {
        void showAddressesStep();

        void showCrewGroupStep();

        void showPaymentsStep();

        void showTransporterStep();

        void showFlightNumberStep();

        void showPhoneStep();

        void showCommentStep();

        void showOrderTimeEditStep();

        void showRequirementsStep();

        void onAddressChanged();

        void onAddressesDone();

        void onAddDestination();

        void onStartSelected();

        void onStopSelected();

        void onEndSelectedFromTrack();

        void onDetailChanged();

        void showLoadProgress(boolean isVisible);

        void showOrderUpdateProgress(boolean isVisible);

        void onFinishWithRoute();

        void onMapSearchSelected();

        void onAddressSelected(AddressType type, String address);

        void onSelectionStepChanged(SelectionStep step);

        void onCitySelected(CityInfo info);
    }

    /**
     * scroll wraps rows; addressRows is not added in the constructor, because refreshViews adds it
     * into rows only while addresses are being edited.
     */
    private final ScrollView scroll;
    private final LinearLayout rows;
    private final LinearLayout addressRows;

    private OrderDetailListener listener;
    private CompositeDisposable disposables;
    private CrewInfoView.ImagesClickListener imagesClickHandler;
    /**
     * While true, the route row shows only its label and the single addresses are listed below it.
     */
    private boolean addressesEditing;

    public OrderDetailView(Context context) {
        this(context, null);
    }

    public OrderDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addressRows = new LinearLayout(context);
        addressRows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        addView(scroll);
    }

    public void setListener(OrderDetailListener listener) {
        this.listener = listener;
    }

    /**
     * The container the owner stops the detail's work with.
     */
    public void setDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    /**
     * A tap on the crew line of the detail opens the driver's photo through the handler.
     */
    public void setImagesClickHandler(CrewInfoView.ImagesClickListener handler) {
        this.imagesClickHandler = handler;
    }

    /**
     * Builds the lines again from the active order and its editable copy.
     */
    @Override
    public void refreshViews() {
        // Clearing rows first also detaches addressRows from it, so addressRows can be added again
        // below; adding a view that still has a parent would throw, and without clearing
        // addressRows its rows would pile up.
        rows.removeAllViews();
        addressRows.removeAllViews();
        OrderController controller = OrderController.getInstance();
        CreatedOrder order = controller.getActiveOrder();
        // With no active order the view stays empty.
        if (order == null) {
            return;
        }
        // edited may be null; every row below then falls back to the created order's value.
        UpdatedOrder edited = controller.getUpdatedOrder();
        String state = order.getState();
        boolean editable = controller.isOrderEditableFlag();

        // The crew row is always enabled, but a tap opens the photo only when both the listener
        // (checked in addRow) and the handler are set.
        if (order.getAssignedCrew() != null) {
            addRow(R.string.order_detail_crew, order.getAssignedCrew().getMarkModelNumber(), true, () -> {
                if (imagesClickHandler != null) {
                    imagesClickHandler.onDriverPhotoClick();
                }
            });
        }

        // Points can be edited only when the order is editable and its state is in the list of
        // states that allow it.
        boolean pointsEditable = editable && CreatedOrder.canUserEditOrderPoints().contains(state);
        // The tap first sets the flag and rebuilds, so the address rows exist before the owner
        // opens the addresses step.
        addRow(R.string.order_detail_route, addressesEditing ? null : routeText(order, edited), pointsEditable,
                () -> {
                    addressesEditing = true;
                    refreshViews();
                    listener.showAddressesStep();
                });
        if (addressesEditing) {
            // When an edited copy exists its list is used even if null, which gives no address
            // rows; routeText instead falls back to the order's list.
            bindAddressRows(edited != null ? edited.getAddresses() : order.getAddresses(), pointsEditable);
            rows.addView(addressRows);
        }

        // A null crew type leaves the tariff row with its label alone.
        CrewType crewType = CrewTypeManager.getInstance().getCrewType(
                edited != null ? edited.getUsedCrewType() : order.getCrewGroupId());
        // This row's enabled state depends on the controller alone, not on the editable flag.
        addRow(R.string.order_detail_tariff, crewType != null ? crewType.getName() : null,
                controller.canEditCrewTypeOrder(), () -> listener.showCrewGroupStep());
        // Card wins over cashless, and cash is shown when neither is set: card true and cashless
        // true gives the card text.
        addRow(R.string.order_detail_payment, paymentText(edited != null ? edited.isUseBankCard() : order.isUseBankCard(),
                edited != null ? edited.isUseCashless() : order.isUseCashless()),
                editable && CreatedOrder.canUserEditPayments().contains(state), () -> listener.showPaymentsStep());
        // The options row never has a value line.
        addRow(R.string.order_detail_options, null, editable, () -> listener.showRequirementsStep());
        if (controller.isCommentEnabled()) {
            addRow(R.string.order_detail_comment, edited != null ? edited.getComment() : order.getComment(),
                    editable, () -> listener.showCommentStep());
        }
        if (controller.isPhoneEditEnabled()) {
            addRow(R.string.order_detail_phone, edited != null ? edited.getPhoneToDial() : order.getPhoneToDial(),
                    editable, () -> listener.showPhoneStep());
        }
        // The time row exists only for prior orders.
        if (order.isPrior()) {
            addRow(R.string.order_detail_time, DateFormatUtils.formatOrderTime(order, true),
                    editable && controller.isPreOrderEnabled(), () -> listener.showOrderTimeEditStep());
        }
        if (controller.isFlightNumberAllowed()) {
            addRow(R.string.order_detail_flight_number, edited != null ? edited.getFlightNumber() : order.getFlightNumber(),
                    editable, () -> listener.showFlightNumberStep());
        }
        // Shown when a crew is assigned or a passenger is named; always enabled.
        if (order.getAssignedCrew() != null || !TextUtils.isEmpty(order.getPassenger())) {
            addRow(R.string.order_detail_transporter, order.getPassenger(), true, () -> listener.showTransporterStep());
        }
    }

    /**
     * Leaves the address editing and tells the listener that the detail changed.
     */
    public void resetAddressesEdit() {
        // The listener hears onDetailChanged even when no address editing was running.
        resetAddressesEditState();
        if (listener != null) {
            listener.onDetailChanged();
        }
    }

    /**
     * Folds the address lines back into the route line.
     */
    public void resetAddressesEditState() {
        // Skips the rebuild when the route is already folded.
        if (addressesEditing) {
            addressesEditing = false;
            refreshViews();
        }
    }

    /**
     * Scrolls back to the first line.
     */
    public void resetDetailsLayout() {
        scroll.scrollTo(0, 0);
    }

    /**
     * The listener stays set; without the handler a tap on the crew line does nothing, and a later
     * refreshViews builds the rows again.
     */
    public void release() {
        rows.removeAllViews();
        addressRows.removeAllViews();
        imagesClickHandler = null;
        disposables = null;
    }

    private void bindAddressRows(List<AddressAfterCreating> addresses, boolean editable) {
        // A null list gives no rows.
        int count = addresses != null ? addresses.size() : 0;
        for (int i = 0; i < count; i++) {
            AddressAfterCreating address = addresses.get(i);
            final boolean first = i == 0;
            // last needs at least two addresses, so a single address is labelled as the start: 3
            // addresses give from, stop, to; 2 give from, to; 1 gives from.
            final boolean last = i == count - 1 && count > 1;
            // The label and the callback below use the same first and last flags, so each row's
            // label matches what its tap opens.
            @StringRes int label = first ? R.string.order_detail_from : last ? R.string.order_detail_to : R.string.order_detail_stop;
            TextView row = createRow(label, address != null ? address.getTitle() : null, editable);
            if (editable) {
                row.setOnClickListener(v -> {
                    if (listener == null) {
                        return;
                    }
                    if (first) {
                        listener.onStartSelected();
                    } else if (last) {
                        listener.onEndSelectedFromTrack();
                    } else {
                        listener.onStopSelected();
                    }
                });
            }
            addressRows.addView(row);
        }
        // The add-stop row appears only for editable points while the controller reports that the
        // route needs a refresh.
        if (editable && OrderController.getInstance().isRouteRefreshNeeded()) {
            TextView add = createRow(R.string.order_detail_add_stop, null, true);
            add.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddDestination();
                }
            });
            addressRows.addView(add);
        }
    }

    /**
     * Disabled rows get no click listener and are drawn in the secondary colour by createRow.
     */
    private void addRow(@StringRes int label, String value, boolean enabled, Runnable onTap) {
        TextView row = createRow(label, value, enabled);
        if (enabled) {
            row.setOnClickListener(v -> {
                if (listener != null) {
                    onTap.run();
                }
            });
        }
        rows.addView(row);
    }

    private TextView createRow(@StringRes int label, String value, boolean enabled) {
        TextView row = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        String text = getContext().getString(label);
        // An empty or null value shows the label alone; otherwise the value goes on a second line
        // under it.
        row.setText(TextUtils.isEmpty(value) ? text : text + "\n" + value);
        row.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.dialog_text_primary : R.color.dialog_text_secondary));
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private String routeText(CreatedOrder order, UpdatedOrder edited) {
        // The edited list is used only when it is not null; otherwise the order's own list is
        // used.
        List<AddressAfterCreating> addresses = edited != null && edited.getAddresses() != null ? edited.getAddresses() : order.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (AddressAfterCreating address : addresses) {
            // Null addresses and empty titles are skipped: titles "A", "", "B" give "A → B". If
            // every entry is skipped the result is an empty string, which createRow also shows as
            // the label alone.
            if (address == null || TextUtils.isEmpty(address.getTitle())) {
                continue;
            }
            if (text.length() > 0) {
                text.append(" \u2192 ");
            }
            text.append(address.getTitle());
        }
        return text.toString();
    }

    /**
     * Maps the two payment flags to the text shown in the payment row.
     */
    private String paymentText(boolean bankCard, boolean cashless) {
        return getContext().getString(bankCard ? R.string.order_detail_payment_card
                : cashless ? R.string.order_detail_payment_cashless : R.string.order_detail_payment_cash);
    }
}
