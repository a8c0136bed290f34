/*
 * A RecyclerView adapter that shows special-transport items as rows with a crew type name, a
 * Glide-loaded image, an availability status, a time range, a remove button and a divider.
 * setItems replaces the backing list and refreshes the view; onCreateViewHolder inflates rows and
 * TechViewHolder.bind fills them by position. The cars bundle from JaldaToController, through its
 * manual-select flag, decides whether the remove button and time text appear and whether clicks do
 * anything. Times are shifted into the uncreated order's departure timezone taken from
 * OrderController. Remove and time-edit clicks go to a TechListener set through setListener, which
 * may be absent.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.utils.BitmapUtils;

import base.AdapterBase;
import formatting.DateFormatUtils;
import reporting.ErrorReporter;
import app.order.OrderController;
import time.TimeProvider;
import app.jaldato.JaldaToController;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;


public class TransportListAdapter extends AdapterBase {

    /**
     * Assigned once in the static block at the end: the start label, a space and argument 1, a
     * newline, then the finish label, a space and argument 2. Because that block reads application
     * resources, the application instance must exist before this class loads.
     */
    private final static String timeFormat;

    /**
     * Used for tinted drawables in the holder's bind helpers; bind itself passes the application
     * context to Glide and to the time-click handler.
     */
    private final Context context;
    /**
     * Owned by the adapter; setItems copies the caller's elements in, so later changes to the
     * caller's list do not reach this one.
     */
    private final List<TransportItem> items = new ArrayList<>();
    /**
     * May be null; every click handler checks it before calling.
     */
    private TechListener listener;

    public TransportListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Hides the row's progress bar when a load fails or succeeds. Returning false from both
     * callbacks lets Glide go on as usual: the error drawable on failure, the bitmap set into the
     * target on success.
     */
    private RequestListener<Bitmap> createImageListener(
            ProgressBar progressBar) {
        return new RequestListener<Bitmap>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                    boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                    boolean isFirstResource) {
                // A failure while hiding the bar is sent to ErrorReporter instead of being thrown
                // into the Glide callback.
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception error) {
                    ErrorReporter.getInstance().report(error);
                }

                return false;
            }
        };
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only TechViewHolder instances.
        bindViewHolder((TechViewHolder) holder, position);
    }

    public void bindViewHolder(TechViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public TechViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false so that RecyclerView attaches the row itself while the parent
        // still supplies its layout params.
        var item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_spec_transport, viewGroup, false);
        return new TechViewHolder(item);
    }

    public class TechViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar loadWaitBar;
        private final ImageView techIcon;
        private final ImageView statusIcon;
        private final TextView statusText;
        private final ImageButton removeButton;
        private final TextView nameText;
        private final View divider;
        private final TextView timeStatus;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        /**
         * Each child view is looked up once here and reused on every rebind of this holder.
         */
        TechViewHolder(View view) {
            super(view);

            loadWaitBar = view.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = view.findViewById(R.id.tech_icon);
            statusIcon = view.findViewById(R.id.tech_status_icon);
            statusText = view.findViewById(R.id.tech_status);
            removeButton = view.findViewById(R.id.remove_tech);
            nameText = view.findViewById(R.id.tech_name);
            divider = view.findViewById(R.id.divider);
            timeStatus = view.findViewById(R.id.time_status);
            timeStatusClickable = view.findViewById(R.id.time_status_clickable);
            setTimeIcon = view.findViewById(R.id.set_time_icon);
        }

        /**
         * Converts to the departure timezone of the order being created; with no such order the
         * date is returned unchanged.
         */
        private Date toLocalTime(Date time) {

            var uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

            return uncreatedOrder != null
                    ? TimeProvider.getInstance().toTimeZone(time, uncreatedOrder.getDepartureTimezone()).getTime()
                    : time;
        }

        /**
         * The bundle and position are the ones captured at bind time; the item at that position is
         * handed to the listener only in manual-select mode.
         */
        private void onRemoveClick(CarsForOrderBundle bundle, int position, View view) {

            if (listener == null || bundle == null || !bundle.isCanUseManualSelectMode())
                return;

            var crew = items.get(position);
            listener.onTechRemoved(crew);
        }

        /**
         * Does nothing outside manual-select mode; otherwise flashes the time text and then
         * notifies the listener, if any.
         */
        private void onTimeClick(CarsForOrderBundle bundle, Context context, TransportItem crew, View view) {

            if (bundle == null || !bundle.isCanUseManualSelectMode())
                return;

            highlightTime(context);

            if (listener != null)
                listener.onTechTimeEdit(crew);
        }

        private void resetTimeColor(int color) {
            timeStatus.setTextColor(color);
        }

        private void bindSetTimeIcon() {
            var icon = BitmapUtils.getDrawableWithColor(context, R.drawable.ic_options_more,
                    R.color.accent);

            setTimeIcon.setImageDrawable(icon);
        }

        /**
         * Only a non-empty name is written to the view.
         */
        private void bindName(CrewType crewTypeJaldaTo) {

            if (!TextUtils.isEmpty(crewTypeJaldaTo.getName())) {
                nameText.setText(crewTypeJaldaTo.getName());
            }
        }

        /**
         * True selects the available icon and text with the default tint; false selects the
         * unavailable ones tinted with the heart color.
         */
        private void bindStatus(TransportItem crewTypeJaldaTo) {
            if (crewTypeJaldaTo.status) {

                statusIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(
                        context, R.drawable.ic_tech_available,
                        R.color.spec_tech_btn_default));

                statusText.setText(R.string.special_transport_create_order_tech_available);

            } else {

                statusIcon.setImageDrawable(
                        BitmapUtils.getDrawableWithColor(
                                context, R.drawable.ic_tech_unavailable,
                                R.color.enabled_heart_color));

                statusText.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindIcon(Context context, CrewType crew) {
            // Cleared first so that a recycled row does not show the previous item's image while
            // the new one loads.
            techIcon.setImageDrawable(null);

            if (!TextUtils.isEmpty(crew.getImgPath())) {
                loadWaitBar.setVisibility(View.VISIBLE);

                // The signature is built from the image path, so equal paths share cache entries.
                // ALL keeps both source and transformed data on disk, and the crew placeholder is
                // shown if loading fails.
                Glide.with(context)
                        .asBitmap()
                        .signature(new ImageCacheKey(crew))
                        .load(crew.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(CrewInfo.getImagePlaceholder(crew))
                        .listener(createImageListener(loadWaitBar))
                        .into(techIcon);
            } else {
                // With no path there is nothing to load, so the bar is hidden and the placeholder
                // is set straight away.
                loadWaitBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(CrewInfo.getImagePlaceholder(crew));
            }
        }

        private void bindRemoveButton(int position) {

            // The button shows only when a bundle exists and allows manual selection;
            // onRemoveClick checks the same flag again when clicked.
            var cars = JaldaToController.getInstance().getCars();

            removeButton.setVisibility(
                    cars != null && cars.isCanUseManualSelectMode()
                            ? View.VISIBLE
                            : View.GONE
            );

            removeButton.setOnClickListener(view -> onRemoveClick(cars, position, view));
        }

        private void bindTimeClick(TransportItem crew, Context context) {

            var cars = JaldaToController.getInstance().getCars();

            // The bundle read here is captured in the lambda, so a later click is judged by the
            // bundle current at bind time.
            timeStatusClickable.setOnClickListener(v -> onTimeClick(cars, context, crew, v));
        }

        /**
         * Chooses the time text by case: both ends known, neither known, or one known with the
         * other taken from the order's departure time.
         */
        private void bindTimeStatus(TransportItem crew) {

            var cars = JaldaToController.getInstance().getCars();

            // A null bundle does not hide the time; only a present bundle with manual selection
            // off does. The remove button, by contrast, hides when the bundle is null.
            if (cars != null && !cars.isCanUseManualSelectMode()) {

                timeStatus.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);

                // Cleared as well, so a recycled row keeps no old text while hidden.
                timeStatus.setText(null);
                return;
            }

            setTimeIcon.setVisibility(View.VISIBLE);
            timeStatus.setVisibility(View.VISIBLE);

            setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_default_v));

            var startTime = crew.startTime;
            var finishTime = crew.finishTime;

            // Both ends known: each is shifted to the departure timezone and put into timeFormat.
            if (startTime != null && finishTime != null) {
                timeStatus.setText(
                        String.format(
                                timeFormat,
                                DateFormatUtils.formatDate(toLocalTime(startTime)),
                                DateFormatUtils.formatDate(toLocalTime(finishTime))
                        ));

                return;
            }

            // Neither end known: a hint string is shown instead of times.
            if (startTime == null && finishTime == null) {
                timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                return;
            }

            // With only one end known, the other is derived from the order's departure time;
            // without an order, work type or departure time, the text is left empty.
            timeStatus.setText(null);
            var order = OrderController.getInstance().getUncreatedOrder();
            var workType = JaldaToController.getInstance().getWorkType();

            if (order == null || workType == null)
                return;

            var departureTime = order.getDepartureTimeInDateFormat();
            if (departureTime == null)
                return;

            if (crew.startTime != null) {

                // Without a finish time, the end is the departure time plus the work duration in hours
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(departureTime);
                // For example, departure 09:00 and a duration of 8 give an end of 17:00. The end
                // is counted from the departure time, not from the start time.
                calendar.add(Calendar.HOUR, workType.getDuration());

                Date date = calendar.getTime();

                timeStatus.setText(
                        String.format(
                                timeFormat,
                                DateFormatUtils.formatDate(toLocalTime(crew.startTime)),
                                DateFormatUtils.formatDate(toLocalTime(date))
                        ));

                return;
            }

            // Finish only: the departure time takes the place of the start.
            if (crew.finishTime != null) {
                timeStatus.setText(
                        String.format(
                                timeFormat,
                                DateFormatUtils.formatDate(toLocalTime(departureTime)),
                                DateFormatUtils.formatDate(toLocalTime(crew.finishTime))
                        ));
            }
        }

        /**
         * Sets the primary text color, then after 100 ms posts a reset to the secondary color
         * through the view's message queue.
         */
        private void highlightTime(Context context) {

            var colorHighlighted = ContextCompat.getColor(context, R.color.primary_text_color);
            var colorDefault = ContextCompat.getColor(context, R.color.secondary_text_color);

            timeStatus.setTextColor(colorHighlighted);

            timeStatus.postDelayed(() -> {
                resetTimeColor(colorDefault);
            }, 100);
        }

        private void bindDivider(int position) {
            // The last row's divider is INVISIBLE rather than GONE, so it keeps its space in the
            // layout; every other row shows its divider.
            if (items != null && items.size() > 0) {
                if (position != items.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Rows whose item or crew type is null are not bound. For the rest, the icon load, the
         * click handlers and the time text all use the application context.
         */
        void bind(int position) {
            TransportItem item = items.get(position);

            if (item != null) {
                Context context = TaxophoneApplication.instance();

                CrewType crewType = item.crewType;

                if (crewType != null) {
                    bindName(crewType);
                    bindIcon(context, crewType);
                    bindStatus(item);
                    bindTimeStatus(item);
                    bindRemoveButton(position);
                    bindDivider(position);
                    bindSetTimeIcon();
                    bindTimeClick(item, context);
                }
            }
        }
    }

    public void setItems(List<TransportItem> items) {
        // Null and empty input both clear the list; any other list replaces the contents. Either
        // way the whole view is redrawn.
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    public void setListener(TechListener listener) {
        this.listener = listener;
    }

    // Image cache signature derived from the image path; random when there is no path
    static class ImageCacheKey implements Key {

        /**
         * Used for equals, hashCode and the disk cache digest, so two keys match exactly when
         * their hashes are equal.
         */
        private final int hash;

        /**
         * A path gives a stable hash and so allows cache reuse across rows and loads; with no crew
         * type or no path, a random UUID's hash makes the key match nothing else.
         */
        ImageCacheKey(CrewType crewType) {
            if (crewType == null) {
                int randomHashcode = UUID.randomUUID().toString().hashCode();
                hash = randomHashcode;
            } else if (!TextUtils.isEmpty(crewType.getImgPath())) {
                int imagePathHash = crewType.getImgPath().hashCode();
                hash = imagePathHash;
            } else {
                int randomHashcode = UUID.randomUUID().toString().hashCode();
                hash = randomHashcode;
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Integer.SIZE is 32, so the array holds 32 bytes: the hash in big-endian order in the
            // first four, then zeros. All of them feed the digest.
            final byte[] hashBytes = ByteBuffer.allocate(Integer.SIZE).putInt(hash).array();
            messageDigest.update(hashBytes);
        }

        @Override
        public boolean equals(Object o) {
            // Kept consistent with hashCode so that Glide's memory cache compares keys by hash
            // alone.
            if (o instanceof ImageCacheKey) {
                var otherKey = (ImageCacheKey) o;
                return hash == otherKey.hash;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Implemented by the screen hosting the list; it receives the row's item on a time-edit or
     * remove click.
     */
    public interface TechListener {

        void onTechTimeEdit(TransportItem item);

        void onTechRemoved(TransportItem item);
    }

    static {
        // Runs once, when the class loads, and reads the label strings from the application
        // instance.
        Context context = TaxophoneApplication.instance();

        timeFormat =
                context.getString(R.string.sp_trans_time_group_start_time) + " %1$s" +
                        "\n" +
                        context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }
}
