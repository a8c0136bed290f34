/*
 * Lists the stops of a route. The first and last rows get their own layouts and flag icons, and
 * every row between gets the middle layout and a generic stop icon. The row kind is the ordinal of
 * StopPosition. onCreateViewHolder maps it back to choose a layout, and the view holder reads it
 * again to pick its icon, so the ordinals and the numbers in bind must stay in step. Clicks on a
 * row report the stop's id rather than its position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.BitmapUtils;

import base.AdapterBase;

import java.util.ArrayList;
import java.util.List;

public class StopAdapter extends AdapterBase {
    private final Context context;
    /**
     * The adapter's own copy of the stops. setStops clears and refills it, so later changes to the
     * caller's list do not reach the adapter.
     */
    private final List<Stop> stops = new ArrayList<>();

    public StopAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first, so a one-stop list shows its only row as START, not END. With three stops
        // the kinds are START, MID, END, i.e. 0, 1, 2.
        if (position == 0)
            return StopPosition.START.ordinal();
        if (position == stops.size() - 1)
            return StopPosition.END.ordinal();
        return StopPosition.MID.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStop((StopViewHolder) holder, position);
    }

    public void bindStop(StopViewHolder holder, int position) {
        holder.bind(stops.get(position), position);
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // viewType is one of the ordinals returned by getItemViewType.
        StopPosition position = StopPosition.fromIndex(viewType);
        switch (position) {
            case START:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_first, parent, false);
                break;
            case MID:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_mid, parent, false);
                break;
            case END:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_stop_last, parent, false);
                break;
        }
        return new StopViewHolder(view);
    }

    public void setStops(List<Stop> stops) {
        this.stops.clear();
        this.stops.addAll(stops);
    }

    private enum StopPosition {
        START, MID, END;

        static StopPosition fromIndex(int index) {
            return StopPosition.resolve(index);
        }

        private static StopPosition resolve(int index) {
            // Maps 0 to START and 2 to END, matching their ordinals; every other value, including
            // 1, becomes MID.
            if (index == 0) {
                return START;
            } else if (index == 2) {
                return END;
            }
            return MID;
        }
    }

    class StopViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final ImageView icon;
        private final TextView name;
        private final ImageView detail;

        public StopViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.stop_root);
            icon = itemView.findViewById(R.id.stop_icon);
            name = itemView.findViewById(R.id.stop_name);
            detail = itemView.findViewById(R.id.stop_detail);
        }

        void bind(Stop stop, int position) {
            if (stop != null) {
                // 0 and 2 are the START and END ordinals. The flag icons clear the round
                // background that middle stops get.
                switch (getItemViewType()) {
                    case 0:
                        icon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_start_icon_flag));
                        icon.setBackground(null);
                        break;
                    case 2:
                        icon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_end_icon_flag));
                        icon.setBackground(null);
                        break;
                    default:
                        icon.setImageResource(R.drawable.stop_icon);
                        icon.setBackgroundResource(R.drawable.auth_view_user_icon_back);
                }
                detail.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_back));
                name.setText(stop.getName());

                // The listener receives the stop's id narrowed to int, not the adapter position.
                setItemClickListener(root, (int) stop.getId());
            }
        }
    }
}
