/*
 * Shows an auction of crew offers as list rows, each with crew details, reject and accept buttons,
 * an arc that sweeps toward the offer timeout, and a countdown timer. The adapter holds the offer
 * list, a listener and one CompositeDisposable shared by all rows. Binding goes onBindViewHolder →
 * bindItem → the holder's bind, which fills crew info, wires the buttons, starts the arc animation
 * and then starts the timer. Crew info views and timers register their work in the shared
 * container, and stopAnimations disposes all of it at once. Row actions reach the listener as
 * positions.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.select_crew.ArcView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.TimerTextView;

import utils.DateFormatUtils;

import time.TimeProvider;

import base.AdapterBase;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.List;

public class AuctionDriversAdapter extends AdapterBase {
    private List<CrewInfo> items;
    private AuctionActionListener listener;
    /**
     * Shared by every row, so one call to stopAnimations cancels the timer disposables of all
     * bound rows together; clear() disposes them and leaves the container usable for later binds.
     */
    private final CompositeDisposable animationState = new CompositeDisposable();

    /**
     * Reject and accept report the holder's layout position at click time, while arc finished
     * reports the position captured when the row was bound, so the two can differ after rows move.
     */
    public interface AuctionActionListener {
        void onRejectRequested(int position);
        void onAcceptRequested(int position);
        void onArcFinished(int position);
    }

    public List<CrewInfo> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference as is; nothing here notifies the RecyclerView, so the
     * caller must trigger the refresh.
     */
    public void setItems(List<CrewInfo> items) {
        this.items = items;
    }

    public void setListener(AuctionActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (items != null){
            return items.size();
        }
        else return 0;
    }

    public void bindItem(AuctionDriverViewHolder itemHolder, int position){
        // A non-recyclable holder keeps its running arc animation and timer bound to this offer's
        // view instead of being reused for another offer.
        itemHolder.setIsRecyclable(false);
        itemHolder.bind(position);
        return;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int i) {
        // The cast holds because onCreateViewHolder creates only AuctionDriverViewHolder
        // instances.
        AuctionDriverViewHolder typedHolder = (AuctionDriverViewHolder) itemHolder;
        bindItem(typedHolder, i);
    }

    @Override
    public AuctionDriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_auction_drivers, parent, false);
        return new AuctionDriverViewHolder(itemView);
    }

    public void stopAnimations(){
        // Disposes only what was added to the shared container, the timer disposables and whatever
        // the crew info views registered; the arc animations are not added to it.
        animationState.clear();
    }

    public class AuctionDriverViewHolder extends RecyclerView.ViewHolder {

        private final CrewInfoView crewInfoView;
        private final ArcView arcView;
        private final Button rejectButton;
        private final Button acceptButton;
        private final TimerTextView timerView;


        public AuctionDriverViewHolder(View arcCrewCardHolderView) {
            super(arcCrewCardHolderView);
            crewInfoView = arcCrewCardHolderView.findViewById(R.id.auction_crews_info_view);
            rejectButton = arcCrewCardHolderView.findViewById(R.id.auction_crew_rejected);
            acceptButton = arcCrewCardHolderView.findViewById(R.id.auction_crew_accepted);
            arcView = arcCrewCardHolderView.findViewById(R.id.auction_process);
            timerView = arcCrewCardHolderView.findViewById(R.id.auction_process_value);
        }

        /**
         * Parses the timeout, corrects it to the local clock through TimeProvider, and subtracts
         * now. Example: corrected timeout 10:00:30 and now 10:00:10 give 20000 ms; an offer
         * already past its timeout gives 0, not a negative duration.
         */
        private long getRemainingMillis(CrewInfo offer) {
            Date timeoutDate = DateFormatUtils.parseDate(offer.getTimeout());
            Date localTimeout = TimeProvider.getInstance().correctTime(timeoutDate);
            Date nowLocal = new Date();
            long diff = localTimeout.getTime() - nowLocal.getTime();
            return Math.max(0, diff);
        }

        /**
         * Maps the elapsed share of the offer window to degrees. Example: offer 10:00:00, timeout
         * 10:01:00 (60000 ms), now 10:00:15 (15000 ms elapsed) gives 90. Because of abs, a now
         * before the offer time also counts as elapsed. The clamp keeps the result in 0..360, and
         * a zero-length window with a nonzero elapsed time gives an infinite value that the clamp
         * turns into 360.
         */
        private float getArcSweep(CrewInfo offer) {
            String offerTimeStr = offer.getOfferTime();
            String timeoutStr = offer.getTimeout();

            Date offerTimeDate = DateFormatUtils.parseDate(offerTimeStr);
            Date timeoutDate = DateFormatUtils.parseDate(timeoutStr);

            Date offerTimeLocal = TimeProvider.getInstance().correctTime(offerTimeDate);
            Date timeoutLocal = TimeProvider.getInstance().correctTime(timeoutDate);

            Date nowLocal = new Date();

            long totalDurationMillis = Math.abs(timeoutLocal.getTime() - offerTimeLocal.getTime());
            long elapsedMillis = Math.abs(nowLocal.getTime() - offerTimeLocal.getTime());

            float elapsedSweep = 360f * (float) elapsedMillis / (float) totalDurationMillis;

            return Math.max(0f, Math.min(elapsedSweep, 360f));
        }

        private void onRejectClicked(View view){
            // Without a listener, clicks do nothing.
            if ((listener != null)){
                listener.onRejectRequested(this.getLayoutPosition());
            }
        }

        private void onAcceptClicked(View view){
            if (listener != null){
                listener.onAcceptRequested(this.getLayoutPosition());
            }
        }

        private void startArcAnimation(int position, CrewInfo offer){
            // The arc starts pre-filled with the elapsed sweep. The animation gets 360 and a
            // duration equal to the remaining time, so it ends when the offer times out. An
            // expired offer gets a zero duration.
            arcView.setStartAngle(270.0F);
            arcView.setArcAngle(getArcSweep(offer));
            Animation animation = new ArcView.ArcAnimation(arcView, 360.0F);
            animation.setDuration(getRemainingMillis(offer));
            ArcView.AnimationEndListener animationEndListener = new ArcView.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    if (listener != null) {
                        // Uses the position from bind time, not the current layout position.
                        listener.onArcFinished(position);
                    }
                }
            };
            animation.setAnimationListener(animationEndListener);
            arcView.startAnimation(animation);
        }

        private void bindButtons() {
            rejectButton.setText(R.string.auction_drivers_reject_btn);
            // The click listeners are replaced on every bind, so a row never keeps a handler from
            // an earlier binding.
            rejectButton.setOnClickListener((View view) -> onRejectClicked(view));
            acceptButton.setText(R.string.auction_drivers_accept_btn);
            acceptButton.setOnClickListener((View view) -> onAcceptClicked(view));
        }

        private void bindCrewInfo(CrewInfo offer) {
            // Passes the shared container to the crew info view so its work is disposed together
            // with the timers.
            crewInfoView.setCompositeDisposable(animationState);
            crewInfoView.setAvailableCrew(offer);
            crewInfoView.setAuctionMode(true);
        }

        /**
         * Computes remaining seconds as truncated total seconds minus truncated elapsed seconds.
         * Example: total 60000 ms → 60 s and elapsed 15500 ms → 15 s give 45. Unlike
         * getRemainingMillis, this is not clamped, so 70 s elapsed of 60 gives -10.
         */
        private void bindTimer(CrewInfo offer){
            String offerTimeStr = offer.getOfferTime();
            String timeoutStr = offer.getTimeout();

            Date offerTimeDate = DateFormatUtils.parseDate(offerTimeStr);
            Date timeoutDate = DateFormatUtils.parseDate(timeoutStr);

            Date offerTimeLocal = TimeProvider.getInstance().correctTime(offerTimeDate);
            Date timeoutLocal = TimeProvider.getInstance().correctTime(timeoutDate);

            Date nowLocal = new Date();

            long totalDurationMillis = Math.abs(timeoutLocal.getTime() - offerTimeLocal.getTime());
            long elapsedMillis = Math.abs(nowLocal.getTime() - offerTimeLocal.getTime());

            long totalSeconds = totalDurationMillis / 1000;
            long elapsedSeconds = elapsedMillis / 1000;

            long actualDuration = totalSeconds - elapsedSeconds;

            timerView.setActualDuration(actualDuration);
            // The disposable is read after setActualDuration and is added only when non-null, so
            // stopAnimations can dispose the timer.
            Disposable timerDisposable = timerView.getDisposable();
            timerView.setVisibility(View.VISIBLE);
            if (timerDisposable != null) {
                animationState.add(timerDisposable);
            }
        }

        void bind(int position) {
            // Ignores positions outside the current list, for example after the list was replaced
            // or set to null.
            if (items == null || position < 0 || position >= items.size()) return;

            CrewInfo offer = items.get(position);
            // A null entry leaves the row's views as they were inflated.
            if (offer != null) {
                bindCrewInfo(offer);
                bindButtons();
                startArcAnimation(position, offer);
                bindTimer(offer);
            }
        }
    }
}
