package touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import drag.ItemTouchAdapter;
import drag.ItemTouchViewHolder;

/**
 * Lets the rows of a route list be dragged up and down and swiped away sideways. Drags start from
 * the row's handle (through ItemTouchHelper.startDrag), not from a long press. The adapter decides
 * which moves and removals it accepts; a swipe it refuses puts the row back in place. Without a
 * display type nothing can be moved.
 */
public class TouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private MenuTrackListView.DisplayType displayType;

    public TouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDisplayType(MenuTrackListView.DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return displayType != null;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (displayType == null) {
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        adapter.onItemMove(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.Adapter<?> listAdapter = viewHolder.getBindingAdapter();
        int countBefore = listAdapter != null ? listAdapter.getItemCount() : 0;
        adapter.onItemDismiss(position);
        // A removal the adapter refused leaves the count as it was: the swiped row is drawn again.
        if (listAdapter != null && listAdapter.getItemCount() == countBefore) {
            listAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
