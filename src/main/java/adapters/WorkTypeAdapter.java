/*
 * Lists work types as radio-style rows. The row equal to JaldaToController's current work type
 * gets the active icon, an accent title color and the regular typeface. Every other row gets the
 * inactive icon and the light typeface. Each row registers its container with the base adapter's
 * click handling by position.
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

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.jaldato.JaldaToController;
import base.AdapterBase;

import java.util.List;

public class WorkTypeAdapter extends AdapterBase {
    /**
     * Created once and shared by all rows, so binding does not build a typeface per row.
     */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Context context;
    /**
     * Raw list expected to hold WorkType values. While it is null the count is 0, so bind is never
     * reached.
     */
    private List workTypes;

    public WorkTypeAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return workTypes != null ? workTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWorkType((WorkTypeViewHolder) holder, position);
    }

    public void bindWorkType(WorkTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public WorkTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_work_type, parent, false);
        return new WorkTypeViewHolder(view);
    }

    public void setWorkTypes(List workTypes) {
        this.workTypes = workTypes;
    }

    class WorkTypeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup container;
        private final TextView title;
        private final ImageView icon;

        WorkTypeViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item_requirements_view);
            title = view.findViewById(R.id.item_requirements_title);
            // Long names wrap to at most four lines.
            title.setMaxLines(4);
            icon = view.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // Out-of-range positions and null entries leave the row as it was.
            if (position >= 0 && position < workTypes.size()) {
                WorkType item = (WorkType) workTypes.get(position);
                if (item != null) {
                    // Read at each bind, so the highlight follows the controller's current choice
                    // whenever rows are redrawn.
                    WorkType currentWorkType = JaldaToController.getInstance().getWorkType();

                    title.setText(item.getName());
                    // Uses WorkType's equals, so a different object equal to the current one is
                    // still highlighted.
                    if (item.equals(currentWorkType)) {
                        icon.setImageDrawable(BitmapUtils.getDrawable(WorkTypeAdapter.this.context, R.drawable.icon_radio_button_active));
                        title.setTextColor(ContextCompat.getColor(WorkTypeAdapter.this.context, R.color.toolbar_title_text_color));
                        title.setTypeface(regularTypeface);
                    } else {
                        icon.setImageResource(R.drawable.icon_chek_inactive);
                        title.setTextColor(ContextCompat.getColor(WorkTypeAdapter.this.context, R.color.order_history_text_color));
                        title.setTypeface(lightTypeface);
                    }
                    // The whole container, not just the title, receives the click.
                    setItemClickListener(container, position);
                }
            }
        }
    }
}
