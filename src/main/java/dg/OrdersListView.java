package dg;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

import app.jaldato.JaldaToController;

/**
 * The orders of the bundle on the bundle screen: one row per order with its state and car, the
 * selected order's status line, the buttons for the crew's photos, for the order's details and
 * for finishing the order once the client is inside. In single-line mode only the selected
 * order's row shows.
 */
public class OrdersListView extends LinearLayout {

    /**
     * The screen with the list; it also takes the taps on the crew's photo buttons.
     */
    public interface Listener extends CrewInfoView.ImagesClickListener {
        void onOrderSelected(long orderId);

        /**
         * The state of the selected order, "" when none is selected.
         */
        String getCurrentOrderState();

        void onFinishOrderClick();

        void onOrderInfoClick();
    }

    private final TextView statusView;
    private final TextView moreView;
    private final LinearLayout itemsView;
    private final View finishButton;
    private final View driverPhotoButton;
    private final View carPhotoButton;

    private Listener listener;
    private CrewInfoView.ImagesClickListener imagesClickHandler;
    private List<JaldaToOrder> orders = new ArrayList<>();
    /** Ids and states of the orders the rows show, as "id:state". */
    private List<String> shownOrders = new ArrayList<>();
    private boolean singleLine;

    public OrdersListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_orders_list, this, true);
        statusView = findViewById(R.id.orders_list_status);
        moreView = findViewById(R.id.orders_list_more);
        itemsView = findViewById(R.id.orders_list_items);
        finishButton = findViewById(R.id.orders_list_finish);
        driverPhotoButton = findViewById(R.id.orders_list_driver_photo);
        carPhotoButton = findViewById(R.id.orders_list_car_photo);
        finishButton.setOnClickListener(view -> {
            if (listener != null) listener.onFinishOrderClick();
        });
        findViewById(R.id.orders_list_info).setOnClickListener(view -> {
            if (listener != null) listener.onOrderInfoClick();
        });
        driverPhotoButton.setOnClickListener(view -> {
            if (imagesClickHandler != null) imagesClickHandler.onDriverPhotoClick();
        });
        carPhotoButton.setOnClickListener(view -> {
            if (imagesClickHandler != null) imagesClickHandler.onCarPhotoClick();
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setImagesClickHandler(CrewInfoView.ImagesClickListener handler) {
        this.imagesClickHandler = handler;
    }

    /**
     * Keeps the orders; updateList or refresh shows them.
     */
    public void setOrders(List<JaldaToOrder> orders) {
        this.orders = orders != null ? new ArrayList<>(orders) : new ArrayList<>();
    }

    /**
     * True when the orders differ from the rows shown: other orders, or another state of one.
     */
    public boolean hasOrdersChanged(List<JaldaToOrder> orders) {
        return !signatureOf(orders).equals(shownOrders);
    }

    /**
     * Builds the rows anew from the orders.
     */
    public void updateList() {
        itemsView.removeAllViews();
        for (JaldaToOrder order : orders) {
            if (order == null) {
                continue;
            }
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_jalda_to_order, itemsView, false);
            row.setTag(order.getId());
            row.setOnClickListener(view -> selectOrder((Long) view.getTag()));
            itemsView.addView(row);
        }
        shownOrders = signatureOf(orders);
        refresh();
    }

    /**
     * Shows the rows' texts, the selected row, and the buttons that fit the selected order.
     */
    public void refresh() {
        if (!rowsMatchOrders()) {
            updateList();
            return;
        }
        JaldaToOrder selected = JaldaToController.getInstance().getCurrentOrder();
        for (int index = 0; index < itemsView.getChildCount(); index++) {
            TextView row = (TextView) itemsView.getChildAt(index);
            JaldaToOrder order = findOrder((Long) row.getTag());
            boolean isSelected = order != null && selected != null && order.getId() == selected.getId();
            row.setText(order != null ? describe(order) : null);
            row.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            row.setSelected(isSelected);
            row.setVisibility(!singleLine || isSelected ? VISIBLE : GONE);
        }
        shownOrders = signatureOf(orders);
        CrewInfo crew = selected != null ? selected.getCrewInfo() : null;
        driverPhotoButton.setVisibility(crew != null ? VISIBLE : GONE);
        carPhotoButton.setVisibility(crew != null ? VISIBLE : GONE);
        String state = listener != null ? listener.getCurrentOrderState() : "";
        finishButton.setVisibility(JaldaToOrder.STATE_CLIENT_INSIDE.equals(state) ? VISIBLE : GONE);
    }

    /**
     * Marks the order as selected and tells the listener. An id not in the list changes nothing.
     */
    public void selectOrder(long orderId) {
        if (findOrder(orderId) == null) {
            return;
        }
        if (listener != null) {
            listener.onOrderSelected(orderId);
        }
        refresh();
    }

    /**
     * With true only the selected order's row shows.
     */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    /**
     * Shows the mark that the bundle holds more orders than the one in view.
     */
    public void setMultipleOrders(boolean multipleOrders) {
        moreView.setVisibility(multipleOrders ? VISIBLE : GONE);
    }

    public void setStatusText(String text) {
        statusView.setText(text);
        statusView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    private String describe(JaldaToOrder order) {
        StringBuilder text = new StringBuilder(getContext().getString(R.string.special_transport_order_title, order.getId()));
        text.append(" · ").append(JaldaToOrder.getStatusString(order.getState()));
        CrewInfo crew = order.getCrewInfo();
        if (crew != null && !TextUtils.isEmpty(crew.getMarkModelNumber())) {
            text.append('\n').append(crew.getMarkModelNumber());
        }
        return text.toString();
    }

    private JaldaToOrder findOrder(Long orderId) {
        if (orderId == null) {
            return null;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && order.getId() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * The rows stand for the orders, one each and in their order.
     */
    private boolean rowsMatchOrders() {
        int index = 0;
        for (JaldaToOrder order : orders) {
            if (order == null) {
                continue;
            }
            if (index >= itemsView.getChildCount() || !Long.valueOf(order.getId()).equals(itemsView.getChildAt(index).getTag())) {
                return false;
            }
            index++;
        }
        return index == itemsView.getChildCount();
    }

    private static List<String> signatureOf(List<JaldaToOrder> orders) {
        List<String> signature = new ArrayList<>();
        if (orders != null) {
            for (JaldaToOrder order : orders) {
                if (order != null) {
                    signature.add(order.getId() + ":" + order.getState());
                }
            }
        }
        return signature;
    }
}
