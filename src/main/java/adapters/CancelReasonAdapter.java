/*
 * Shows a list of order cancel reasons as rows, each with a title and an icon that mark whether
 * that reason is selected. The list comes in through setReasons and is read again on every bind;
 * nothing here sends a change notification, so the view only shows a new list or a new selection
 * once it is refreshed elsewhere. Colors and drawables are resolved from the context passed to the
 * constructor.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import base.AdapterBase;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

public class CancelReasonAdapter extends AdapterBase {

    private final Context context;

    /**
     * Null until setReasons is called; getItemCount treats null as zero rows, so nothing is bound
     * before then.
     */
    private List<OrderCancelReason> reasons;

    public CancelReasonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return reasons != null ? reasons.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReason((ReasonViewHolder) holder, position);
    }

    public void bindReason(ReasonViewHolder holder, int position) {
        // Position indexes the list directly, so it must be below reasons.size(); RecyclerView
        // only binds positions under getItemCount.
        holder.bindCancelReason(reasons.get(position), position);
    }

    @Override
    public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);

        return new ReasonViewHolder(view);
    }

    public void setReasons(List<OrderCancelReason> reasons) {
        // Keeps the caller's list itself, so later edits to that list show up on the next bind.
        this.reasons = reasons;
    }

    class ReasonViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup itemContainer;
        private final TextView titleView;
        private final ImageView iconView;

        ReasonViewHolder(View itemView) {
            super(itemView);
            itemContainer = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bindCancelReason(OrderCancelReason cancelReason, int position) {
            // Both branches set the icon, text color and typeface, so a recycled holder that last
            // showed a selected reason is fully restored to the inactive look.
            boolean selected = cancelReason.isSelected();
            titleView.setText(cancelReason.getName());
            if (selected) {
                iconView.setImageDrawable(
                        BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active)
                );
                titleView.setTextColor(
                        ContextCompat.getColor(context, R.color.custom_cancel_reason_color_selected)
                );
                titleView.setTypeface(null, Typeface.BOLD);
            } else {
                iconView.setImageResource(R.drawable.icon_chek_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.custom_cancel_reason_color));
                titleView.setTypeface(null, Typeface.NORMAL);
            }
            // Runs after styling on every bind, with the position of this bind.
            setupItemView(itemContainer, position);
        }
    }
}
