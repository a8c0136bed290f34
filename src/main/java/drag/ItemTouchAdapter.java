package drag;

/**
 * An adapter whose rows can be moved by dragging and removed by swiping.
 */
public interface ItemTouchAdapter {

    /**
     * A dragged row passed over another one: the row at fromPosition now stands at toPosition.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * The row at the position was swiped away.
     */
    void onItemDismiss(int position);
}
