/*
 * Shows a list of cities. The city that VtmGroupManager reports as selected gets the accent color
 * and an active checkbox, and every other city gets the plain style. setItems swaps the whole list
 * and redraws it. Each row registers its title, with its position, as the click target through the
 * base adapter.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.vtm.VtmGroupManager;
import base.AdapterBase;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends AdapterBase {
    private List<CityInfo> cities = new ArrayList<>();
    private final Context context;

    public CityListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCity((CityViewHolder) holder, position);
    }

    public void bindCity(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    public void setItems(List<CityInfo> cities) {
        // Keeps the caller's list itself rather than a copy, then redraws every row.
        this.cities = cities;
        notifyDataSetChanged();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView icon;

        CityViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_city_title);
            icon = itemView.findViewById(R.id.item_city_icon);
        }

        void bind(CityInfo item, int position) {
            title.setText(item.getName());
            // Re-queried on every bind, so a row reflects the selection at the moment it is drawn,
            // not when the list was set.
            if (isSameCity(item, VtmGroupManager.getInstance().findSelectedCity())) {
                title.setTextColor(ContextCompat.getColor(CityListAdapter.this.context, R.color.accent));
                icon.setImageDrawable(BitmapUtils.getDrawable(CityListAdapter.this.context, R.drawable.icon_checkbox_active));
            } else {
                title.setTextColor(ContextCompat.getColor(CityListAdapter.this.context, R.color.item_city_title_color));
                icon.setImageResource(R.drawable.icon_chek_inactive);
            }
            // The title, not the whole row, receives the click, keyed by adapter position.
            setItemClickListener(title, position);
        }

        private boolean isSameCity(CityInfo first, CityInfo second) {
            // True when both are non-null and either the row's own selected flag is set or the
            // names match ignoring case, e.g. row "paris" against selected "Paris". A row flagged
            // selected is highlighted even if its name differs. A null selected city leaves every
            // row plain.
            return first != null && second != null && (first.isSelected() || second.getName().equalsIgnoreCase(first.getName()));
        }
    }
}
