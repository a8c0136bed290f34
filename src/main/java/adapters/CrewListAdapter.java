package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The rows of a crew list, one CrewInfoView (driver, car, rating, the driver's photo) a crew; a
 * tap on a row reports its position.
 */
public class CrewListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final CompositeDisposable photoLoads = new CompositeDisposable();
    private List crews = new ArrayList();
    private OnItemClickListener listener;

    public CrewListAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The crews listed, CrewInfo items.
     */
    public List getCrews() {
        return crews;
    }

    /**
     * Lists the crews; the caller tells the list to redraw. Null lists none.
     */
    public void setCrews(List crews) {
        this.crews = crews != null ? crews : new ArrayList();
    }

    /**
     * Cancels the driver photos still loading.
     */
    public void clearLoads() {
        photoLoads.clear();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CrewInfoView row = new CrewInfoView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setCompositeDisposable(photoLoads);
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CrewInfoView) holder.itemView).setAvailableCrew((CrewInfo) crews.get(position));
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) {
                listener.onItemClick(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return crews.size();
    }
}
