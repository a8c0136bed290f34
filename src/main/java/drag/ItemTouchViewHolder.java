package drag;

/**
 * A row that shows when it is being dragged or swiped.
 */
public interface ItemTouchViewHolder {

    /**
     * The row was picked up for a drag or a swipe.
     */
    void onItemSelected();

    /**
     * The drag or swipe is over and the row is released.
     */
    void onItemClear();
}
