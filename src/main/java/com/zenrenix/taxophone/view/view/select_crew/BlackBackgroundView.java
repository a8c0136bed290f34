package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimmed layer shown under an overlay panel on the crew screen (the auction price panel),
 * holding the crews that answered the auction. A tap on the dim part closes the panel.
 */
public class BlackBackgroundView extends FrameLayout {

    public interface Listener {
        /**
         * The overlay panel over this background was closed by the user.
         */
        void onMainMenuClosed();
    }

    private final View blackBackground;
    private final LinearLayout offersList;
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
        offersList = new LinearLayout(context);
        offersList.setOrientation(LinearLayout.VERTICAL);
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
        offersList.removeAllViews();
        for (CrewInfo crew : offers) {
            if (acceptedCrew != null && crew.getId() != acceptedCrew.getId()) {
                continue;
            }
            CrewInfoView row = new CrewInfoView(getContext());
            row.setAuctionMode(true);
            row.setAvailableCrew(crew);
            offersList.addView(row);
        }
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
        offersList.removeAllViews();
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
