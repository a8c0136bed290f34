package touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user grabs a row's drag handle, so the list can start dragging that row.
 */
public interface DragStartListener {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
