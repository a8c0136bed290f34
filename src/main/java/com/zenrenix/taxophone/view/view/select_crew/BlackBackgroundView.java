package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import adapters.AuctionDriversAdapter;
import time.TimeProvider;
import utils.DateFormatUtils;

/**
 * The dimmed layer shown under an overlay panel on the crew screen (the auction price panel),
 * holding the crews that answered the auction, one AuctionDriversAdapter row each. A tap on the
 * dim part closes the panel.
 */
public class BlackBackgroundView extends FrameLayout implements AuctionDriversAdapter.AuctionActionListener {

    public interface Listener {
        /**
         * The overlay panel over this background was closed by the user.
         */
        void onMainMenuClosed();

        /**
         * The client accepted the crew's offer.
         */
        void onOfferAccepted(CrewInfo crew);

        /**
         * The client turned the crew's offer down.
         */
        void onOfferRejected(CrewInfo crew);
    }

    private final View blackBackground;
    private final RecyclerView offersList;
    private final AuctionDriversAdapter adapter = new AuctionDriversAdapter();
    private final List<CrewInfo> offers = new ArrayList<>();
    private CrewInfo acceptedCrew;
    private Listener listener;
    private boolean activityPaused;

    public BlackBackgroundView(Context context) {
        this(context, null);
    }

    public BlackBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        blackBackground = new View(context);
        blackBackground.setBackgroundColor(Color.argb(166, 0, 0, 0));
        blackBackground.setVisibility(GONE);
        blackBackground.setOnClickListener(v -> close());
        addView(blackBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        offersList = new RecyclerView(context);
        offersList.setLayoutManager(new LinearLayoutManager(context));
        adapter.setListener(this);
        offersList.setAdapter(adapter);
        addView(offersList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The dim layer itself, faded in and out by the screen's overlay animations.
     */
    public View getBlackBackground() {
        return blackBackground;
    }

    /**
     * True while the dim layer is on screen.
     */
    public boolean isDisplayed() {
        return isAttachedToWindow() && getVisibility() == VISIBLE && blackBackground.getVisibility() == VISIBLE;
    }

    /**
     * Shows the crews that answered the auction, one row each.
     */
    public void setOffers(List<CrewInfo> crews) {
        offers.clear();
        if (crews != null) {
            offers.addAll(crews);
        }
        refresh();
    }

    /**
     * Rebuilds the rows from the offers; the accepted crew's row is kept alone once it is known.
     */
    public void refresh() {
        List<CrewInfo> rows = new ArrayList<>();
        for (CrewInfo crew : offers) {
            if (acceptedCrew == null || crew.getId() == acceptedCrew.getId()) {
                rows.add(crew);
            }
        }
        adapter.stopAnimations();
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * The offers listed now, the accepted one alone once it is known.
     */
    public List<CrewInfo> getOffers() {
        return adapter.getItems() != null ? new ArrayList<>(adapter.getItems()) : new ArrayList<>();
    }

    /**
     * Takes the crew's offer off the list.
     */
    public void removeOffer(CrewInfo crew) {
        for (int i = offers.size() - 1; i >= 0; i--) {
            if (offers.get(i).getId() == crew.getId()) {
                offers.remove(i);
            }
        }
        refresh();
    }

    @Override
    public void onAcceptRequested(int position) {
        CrewInfo crew = offerAt(position);
        if (crew != null && listener != null) {
            listener.onOfferAccepted(crew);
        }
    }

    @Override
    public void onRejectRequested(int position) {
        CrewInfo crew = offerAt(position);
        if (crew != null && listener != null) {
            listener.onOfferRejected(crew);
        }
    }

    /**
     * The offer's arc ended: past its timeout the offer leaves the list. A row bound again ends
     * its running arc early, which leaves the offer alone.
     */
    @Override
    public void onArcFinished(int position) {
        CrewInfo crew = offerAt(position);
        if (crew != null && crew != acceptedCrew && isRunOut(crew)) {
            removeOffer(crew);
        }
    }

    /**
     * The offer's timeout (server time) has passed on the device's clock; an offer without a
     * readable timeout counts as run out.
     */
    private static boolean isRunOut(CrewInfo offer) {
        Date timeout = DateFormatUtils.parseDate(offer.getTimeout());
        return timeout == null || !TimeProvider.getInstance().correctTime(timeout).after(new Date());
    }

    private CrewInfo offerAt(int position) {
        List<CrewInfo> rows = adapter.getItems();
        return rows != null && position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /**
     * Marks the crew with the id as accepted, leaving its row only. An unknown id clears it.
     */
    public void resetView(long crewId) {
        acceptedCrew = null;
        for (CrewInfo crew : offers) {
            if (crew.getId() == crewId) {
                acceptedCrew = crew;
                break;
            }
        }
        refresh();
    }

    /**
     * The crew whose offer was accepted, or null.
     */
    public CrewInfo getAcceptedCrew() {
        return acceptedCrew;
    }

    /**
     * While the screen is paused a tap on the dim layer does not close the panel.
     */
    public void setActivityPaused(boolean paused) {
        this.activityPaused = paused;
    }

    /**
     * Drops the offers and the listener when the screen goes away.
     */
    public void release() {
        offers.clear();
        acceptedCrew = null;
        adapter.stopAnimations();
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
        listener = null;
    }

    private void close() {
        if (activityPaused) {
            return;
        }
        blackBackground.setVisibility(GONE);
        if (listener != null) {
            listener.onMainMenuClosed();
        }
    }
}
