/*
 * Keeps its own copy of the history items and binds each one to a row showing the order title from
 * HistoryOrderUtils and a route line. A tap on a row reports that row's current position to the
 * click listener.
 */
package qe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;

import app.orders.history.HistoryOrderUtils;

/**
 * The rows of the orders history: when each order was made and its route, from and to.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * The caller's items are copied into this list, so later changes to the caller's list do not
     * reach the rows.
     */
    private final List<OrdersHistoryItem> items = new ArrayList<>();
    private final HistoryOrderUtils utils = new HistoryOrderUtils();
    private OnItemClickListener listener;

    public void setItems(List<OrdersHistoryItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_orders_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        OrdersHistoryItem item = items.get(position);
        holder.title.setText(utils.getOrderTitle(item));
        holder.route.setText(routeText(item));
        // The listener and the index are read at tap time rather than at bind time. A listener set
        // after binding still gets the tap, and a row that has moved reports its new index.
        // NO_POSITION means the row is being removed, so it is ignored.
        holder.itemView.setOnClickListener(view -> {
            int index = holder.getAdapterPosition();
            if (listener != null && index != RecyclerView.NO_POSITION) {
                listener.onItemClick(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static String routeText(OrdersHistoryItem item) {
        AddressAfterCreating from = item.getDepartureAddress();
        AddressAfterCreating to = item.getArrivalAddress();
        // A missing title leaves its part out. From "Airport" with no arrival gives "Airport", and
        // no departure with arrival "Station" gives " → Station".
        String text = from != null && from.getTitle() != null ? from.getTitle() : "";
        if (to != null && to.getTitle() != null) {
            text += " → " + to.getTitle();
        }
        return text;
    }

    /**
     * Looks up the two text views once per row view, so binding does not search the layout again.
     */
    static class OrderHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView route;

        OrderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.orders_history_item_title);
            route = view.findViewById(R.id.orders_history_item_route);
        }
    }
}
