/*
 * Shows crew types as image cards with a title, and reports the crew type id when a card is
 * clicked. The constructor reads the card size and corner radius from resources once. Each bind
 * loads the image with Glide, cropped and rounded at that size, and switches a spinner and an
 * overlay view on its load callbacks. A nested DiffUtil callback compares two crew type lists,
 * taking the id as identity and the image path and name as content.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import reporting.ErrorReporter;

import base.AdapterBase;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import java.util.List;

public class CrewTypeAdapter extends AdapterBase {
    /**
     * A raw list whose elements are cast to CrewType when bound.
     */
    private List crewTypes;
    private final boolean showTitle;
    private final Context context;
    /**
     * Resource dimensions truncated to whole pixels. smallMargin is also the corner radius, and
     * cardWidth and cardHeight are the size Glide decodes to.
     */
    private final int smallMargin;
    private final int cardHeight;
    private final int cardWidth;
    /**
     * Gives DiffUtil an item's identity (same crew type id) and whether its content changed (image
     * path and name, ignoring case).
     */
    public static class CrewTypeDiffCallback extends DiffUtil.Callback {
        private final List<CrewType> oldItems;
        private final List<CrewType> newItems;

        /**
         * Takes raw lists and stores them in typed fields unchecked, so any non-CrewType element
         * fails at compare time.
         */
        public CrewTypeDiffCallback(List oldItems, List newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            // A null list is treated as empty on both sides.
            return oldItems != null ? oldItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // A null item on either side is never the same item; otherwise the id alone decides,
            // whatever the name or image.
            CrewType prev = oldItems != null ? oldItems.get(oldItemPosition) : null;
            CrewType current = newItems != null ? newItems.get(newItemPosition) : null;
            if ((prev == null) || (current == null)) return false;
            return prev.getCrewTypeId().equals(current.getCrewTypeId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // DiffUtil calls this only for pairs that areItemsTheSame accepted, so both lists and
            // both items are non-null here.
            CrewType prev = oldItems.get(oldItemPosition);
            CrewType current = newItems.get(newItemPosition);
            // crew types without an image have a null image path
            boolean sameImage = prev.getImgPath() == null
                    ? current.getImgPath() == null
                    : prev.getImgPath().equalsIgnoreCase(current.getImgPath());
            // Names differing only in case, such as "Comfort" and "comfort", count as unchanged
            // and do not rebind.
            return sameImage
                    && prev.getName().equalsIgnoreCase(current.getName());
        }

    }

    public List getCrewTypes() {
        return crewTypes;
    }

    public void setCrewTypes(List crewTypes) {
        // Stores the list reference; nothing here notifies the RecyclerView.
        this.crewTypes = crewTypes;
    }

    public CrewTypeAdapter(Context context) {
        showTitle = false;
        this.context = context;
        smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        cardHeight = (int) context.getResources().getDimension(R.dimen.partner_card_height);
        cardWidth = (int) context.getResources().getDimension(R.dimen.partner_card_width);
    }

    @Override
    public int getItemCount() {
        if (crewTypes != null){
            return crewTypes.size();
        }
        else return 0;
    }

    public void bindCrewType(CrewTypeViewHolder itemHolder, int position){
        // The raw element is cast here; the position comes from RecyclerView and is within
        // getItemCount.
        itemHolder.bind((CrewType) crewTypes.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        CrewTypeViewHolder holder = (CrewTypeViewHolder) itemHolder;
        bindCrewType(holder, position);
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_pre_screen_partners, parent, false);
        return new CrewTypeViewHolder(itemView);
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final View glass;
        private final ProgressBar loadWait;
        private final TextView title;
        private final View addressClickable;

        private CrewTypeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_partner_image);
            glass = itemView.findViewById(R.id.item_partner_image_glass);
            title = itemView.findViewById(R.id.item_partner_image_title);
            addressClickable = itemView.findViewById(R.id.pre_screen_address_clickable);
            loadWait = itemView.findViewById(R.id.image_load_wait_bar);
        }

        void bind(CrewType crewType) {
            bindPartner(crewType);
        }

        private void bindPartner(CrewType crewType) {
            // A null crew type leaves the holder showing whatever it showed before.
            if (crewType == null) return;

            // The crew type id is the payload of the card's click.
            CrewTypeAdapter.this.setItemClickListener(addressClickable, crewType.getCrewTypeId());
            loadImage(crewType);
            title.setText(crewType.getName());
        }

        private void loadImage(CrewType crewType) {
            // A null or empty path takes the clearing branch below, so no request is made.
            if (crewType.getImgPath() != null && (!crewType.getImgPath().isEmpty())){
                // The spinner stays visible until one of the listener callbacks hides it.
                loadWait.setVisibility(View.VISIBLE);
                // Glide applies the transformations in order, so the corners are rounded on the
                // already cropped image.
                RequestOptions requestOptions = new RequestOptions()
                        .transform(
                            new CenterCrop(),
                            new RoundedCorners(smallMargin));
                Glide.with(context)
                    .load(crewType.getImgPath())
                    .apply(requestOptions)
                    .override(cardWidth, cardHeight)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            loadWait.setVisibility(View.GONE);
                            glass.setVisibility(View.GONE);
                            // Returning false lets Glide continue its default handling of the
                            // failure for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Any exception from the visibility changes is reported instead of
                            // propagating out of the Glide callback.
                            try{
                                loadWait.setVisibility(View.GONE);
                                glass.setVisibility(View.VISIBLE);
                            }
                            catch (Exception e){
                                ErrorReporter.getInstance().logException(e);
                            }
                            // Returning false lets Glide put the loaded drawable into the
                            // ImageView itself.
                            return false;
                        }
                    })
                    .into(image);
            }
            else{
                // Clearing cancels any pending load for this view, so a late result for an earlier
                // crew type cannot land in a reused holder.
                Glide.with(context).clear(image);
                image.setImageDrawable(null);
                loadWait.setVisibility(View.GONE);
                glass.setVisibility(View.GONE);
            }
        }
    }
}
