package base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Recycler adapter base that reports item clicks by position to one listener.
 */
public abstract class AdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * A click on the view reports the given position to the listener set at click time.
     */
    protected void setItemClickListener(View view, int position) {
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });
    }

    protected void setupItemView(View view, int position) {
        setItemClickListener(view, position);
    }
}
