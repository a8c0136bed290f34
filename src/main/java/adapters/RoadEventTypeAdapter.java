/*
 * Shows road event types as icon-and-title cells, dimming every type except the one whose id
 * matches the create request currently held by DebugSettings. setTypes only swaps the list
 * reference, so the caller must trigger a refresh. Each bind reads the stored request again, so
 * the highlighting reflects its state at bind time.
 */
package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import java.util.List;

import debug.DebugSettings;

import base.AdapterBase;

public class RoadEventTypeAdapter extends AdapterBase {
  /**
   * Raw list whose elements bind casts to RoadEventType; it stays null until setTypes, and
   * getItemCount treats null as empty.
   */
  private List types;

  @Override
  public int getItemCount() {
    return types != null ? types.size() : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((RoadEventTypeViewHolder) holder, position);
  }

  public void bindItem(RoadEventTypeViewHolder holder, int position) {
    holder.bind(position);
  }

  @Override
  public RoadEventTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.list_item_road_events_types, parent, false);
    return new RoadEventTypeViewHolder(view);
  }

  public void setTypes(List types) {
    // No notify call is made here, so the view updates only once the caller notifies the adapter.
    this.types = types;
  }

  public class RoadEventTypeViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private ImageView iconView;
    private TextView titleView;

    public RoadEventTypeViewHolder(View view) {
      super(view);
      rootView = view.findViewById(R.id.root_view);
      iconView = view.findViewById(R.id.event_icon);
      titleView = view.findViewById(R.id.event_title);
    }

    // Puts each word of the title on its own line.
    private String formatTitle(String value) {
      // Null or empty titles come back unchanged; otherwise every single whitespace character is a
      // break, so "Road works" becomes "Road\nworks", and a double space leaves an empty line.
      if (!TextUtils.isEmpty(value)) {
        String[] split = value.split("\\s");
        value = TextUtils.join("\n", split);
      }
      return value;
    }

    void bind(int position) {
      if (position >= 0 && position < types.size()) {
        RoadEventCreateRequest last = DebugSettings.getInstance().getCreateRequest();
        RoadEventType roadEventType = (RoadEventType) types.get(position);
        if (roadEventType != null) {
          iconView.setImageResource(roadEventType.getIconResource());
          titleView.setText(formatTitle(roadEventType.getName()));
          setupItemView(rootView, position);
          // Items are drawn at 30% opacity unless a stored request exists and its type id equals
          // this type's id; the else branch restores full opacity because recycled holders keep
          // the alpha of their previous item.
          if (last == null || last.getTypeId() != roadEventType.getId()) {
            iconView.setAlpha(0.3f);
            titleView.setAlpha(0.3f);
          } else {
            iconView.setAlpha(1.0f);
            titleView.setAlpha(1.0f);
          }
        }
      }
    }
  }
}
