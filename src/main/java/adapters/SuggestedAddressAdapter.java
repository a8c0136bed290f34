/*
 * Lists suggested addresses as AddressView rows and fades each row in the first time its position
 * is bound after a data change. setItems swaps the list, resets the fade marker and rebinds
 * everything. On detach a holder's animation is cleared and its alpha restored before the base
 * detach handling runs, and on attach the row's views are refreshed again.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import base.AdapterBase;

import com.zenrenix.taxophone.view.view.main_menu.AddressView;

import java.util.ArrayList;

import address.AddressDisplayingType;
import address.AddressItem;

public class SuggestedAddressAdapter extends AdapterBase {

    /**
     * Raw list read by casting each element to AddressItem in bindItem. It starts empty, but
     * setItems can put null here, which getItemCount reports as zero rows.
     */
    private ArrayList items = new ArrayList();

    /**
     * Highest position faded in so far; -1 lets position 0 fade after a reset. Example: binding 0,
     * 1, 2 fades each one, and scrolling back to 1 does not fade it again.
     */
    private int lastAnimatedPosition = -1;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public ArrayList getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SuggestionViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A row draws only while attached, so one bound before it was attached draws now.
        ((SuggestionViewHolder) holder).addressView.refreshViews();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Goes through recycleViewHolder, so the holder is reset before the base detach handling.
        recycleViewHolder((SuggestionViewHolder) holder);
    }

    public void bindItem(SuggestionViewHolder holder, int position) {
        holder.bindSuggestion(((AddressItem) items.get(position)), position);
        // Runs after binding, so the new content is what fades in.
        animateAppearance(holder.itemView, position);
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full parent width, height from the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        return new SuggestionViewHolder(view);
    }

    // Fades in only items that have not been shown since the last data change
    private void animateAppearance(View view, int position) {
        if (position > lastAnimatedPosition) {
            view.setAlpha(0);
            view.animate()
                    .alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350L)
                    .start();
            // Only ever grows until setItems, so each position fades at most once per list.
            lastAnimatedPosition = position;
        }
    }

    public void recycleViewHolder(SuggestionViewHolder holder) {
        // Stops an unfinished fade and forces full opacity, so a reused view never starts half
        // transparent.
        holder.resetState();
        super.onViewDetachedFromWindow(holder);
    }

    public void setItems(ArrayList items) {
        this.items = items;
        // Reset so every row of the new list fades in when first bound.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public class SuggestionViewHolder extends RecyclerView.ViewHolder {

        private final AddressView addressView;

        public SuggestionViewHolder(View view) {
            super(view);
            addressView = (AddressView) view;
        }

        public void bindSuggestion(AddressItem address, int holderPosition) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressDisplayingType.SUGGESTED);
            // The click listener gets the position of this bind.
            setItemClickListener(addressView, holderPosition);
            addressView.refreshViews();
        }

        void resetState() {
            addressView.clearAnimation();
            itemView.setAlpha(1.0F);
        }
    }

}
