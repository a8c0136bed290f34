/*
 * Shows one page of the orders history at a time inside this frame and sends taps on those pages
 * to the presenter. The list, detail, feedback and comment pages are built in the constructor; the
 * track, chat map and chat pages are created on their first show and then reused. Each show method
 * fills its page and hands it to showPage, which swaps it in as the only child. bind must run
 * before showFeedback, since the star views it marks are added in bind.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;


import historyview.MapTrackView;
import payment.checkout.PaymentCoordinator;
import historyview.OrderChatView;
import historyview.OrderCommentView;
import historyview.OrderTrackView;
import historyview.OrdersHistoryListView;
import pe.OrdersHistoryScreen;

/**
 * The body of the orders history: one page at a time (the list, an order's detail, its track,
 * chat, the driver's place from the chat, the rating and the comment).
 */
public class OrdersView extends FrameLayout {

    /**
     * Number of star views bind adds; they report ratings 1 to STARS.
     */
    private static final int STARS = 5;

    private final OrdersHistoryListView listView;
    private final View detailView;
    private final View feedbackView;
    private final OrderCommentView commentView;
    private MapTrackView trackView;
    private OrderTrackView chatMapView;
    private OrderChatView chatView;
    private OrdersHistoryPresenter presenter;

    public OrdersView(Context context) {
        super(context);
        listView = new OrdersHistoryListView(context);
        // Inflated with this frame as parent only for its layout params; it is not attached until
        // showPage adds it.
        detailView = LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, false);
        feedbackView = LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, false);
        commentView = new OrderCommentView(context);
    }

    /**
     * Hands the pages' taps to the presenter.
     */
    void bind(OrdersHistoryPresenter presenter) {
        this.presenter = presenter;
        // The list reports a tapped index as an Object, cast to Integer here; any other type would
        // throw ClassCastException.
        listView.setupOrdersAdapter(index -> presenter.openOrder((Integer) index));
        listView.setupStateFilterTabs(index -> presenter.selectStateTab((Integer) index));
        listView.setListener(presenter::loadOrders);
        detailView.findViewById(R.id.orders_history_detail_track)
                .setOnClickListener(v -> presenter.openScreen(OrdersHistoryScreen.ORDER_TRACK));
        detailView.findViewById(R.id.orders_history_detail_rate)
                .setOnClickListener(v -> presenter.openScreen(OrdersHistoryScreen.ORDER_FEEDBACK));
        detailView.findViewById(R.id.orders_history_detail_repeat).setOnClickListener(v -> presenter.repeatOrder());
        detailView.findViewById(R.id.orders_history_detail_options).setOnClickListener(v -> presenter.showOptions());
        LinearLayout stars = feedbackView.findViewById(R.id.orders_history_feedback_stars);
        // Clearing first means a second bind replaces the stars instead of adding another five.
        stars.removeAllViews();
        for (int i = 1; i <= STARS; i++) {
            // A per-iteration copy, so star i always reports rating i to the presenter, not the
            // loop's final value.
            int value = i;
            TextView star = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.orders_history_star, stars, false);
            star.setText(String.valueOf(i));
            star.setOnClickListener(v -> presenter.selectRating(value));
            stars.addView(star);
        }
        feedbackView.findViewById(R.id.orders_history_feedback_comment)
                .setOnClickListener(v -> presenter.openScreen(OrdersHistoryScreen.ORDER_COMMENT));
        feedbackView.findViewById(R.id.orders_history_feedback_send).setOnClickListener(v -> presenter.sendFeedback());
    }

    public OrdersHistoryListView getListView() {
        return listView;
    }

    public OrderCommentView getCommentView() {
        return commentView;
    }

    void showList() {
        showPage(listView);
    }

    /**
     * The order's route, cost, distance, time and crew, and its rating or the offer to rate it.
     */
    void showDetail(OrdersHistoryItem item, boolean canRate) {
        setText(R.id.orders_history_detail_route, routeText(item));
        OrderDetails details = item.getHistoryItemDetails();
        // With no details both the cost and the trip lines get null, which setText hides.
        setText(R.id.orders_history_detail_cost, details != null
                ? getContext().getString(R.string.orders_history_cost,
                PaymentCoordinator.getInstance().formatSum(details.getBill())) : null);
        // Distance is divided as a double and time as an int: 12500 and 150 are passed on as 12.5
        // and 2.
        setText(R.id.orders_history_detail_trip, details != null
                ? getContext().getString(R.string.orders_history_trip, details.getTripDistance() / 1000.0,
                details.getTripTime() / 60) : null);
        setText(R.id.orders_history_detail_crew, item.getCrewInfo() != null ? item.getCrewInfo().getMarkModelNumber() : null);
        setText(R.id.orders_history_detail_rating, item.getFeedback() != null
                ? getContext().getString(R.string.orders_history_rating, item.getFeedback().getRating()) : null);
        // The track button shows only for a non-null, non-empty track; rating depends solely on
        // canRate.
        detailView.findViewById(R.id.orders_history_detail_rate).setVisibility(canRate ? VISIBLE : GONE);
        detailView.findViewById(R.id.orders_history_detail_track).setVisibility(
                item.getOrderTrack() != null && !item.getOrderTrack().isEmpty() ? VISIBLE : GONE);
        showPage(detailView);
    }

    void showTrack() {
        // Created once and kept, so later calls reuse the same map view.
        if (trackView == null) {
            trackView = new MapTrackView(getContext());
        }
        showPage(trackView);
    }

    void showChatMap() {
        if (chatMapView == null) {
            chatMapView = new OrderTrackView(getContext());
        }
        showPage(chatMapView);
    }

    void showChat(OrdersHistoryItem item) {
        if (chatView == null) {
            chatView = new OrderChatView(getContext());
        }
        // The chat view is reused across orders, so the item is set again on every show.
        chatView.setHistoryItem(item);
        showPage(chatView);
    }

    /**
     * The stars, the chosen ones marked.
     */
    void showFeedback(int rating) {
        LinearLayout stars = feedbackView.findViewById(R.id.orders_history_feedback_stars);
        for (int i = 0; i < stars.getChildCount(); i++) {
            // Children are zero-based while ratings start at 1: rating 3 selects children 0, 1 and
            // 2, and rating 0 selects none.
            stars.getChildAt(i).setSelected(i < rating);
        }
        // Sending stays disabled until some star has been chosen.
        feedbackView.findViewById(R.id.orders_history_feedback_send).setEnabled(rating > 0);
        showPage(feedbackView);
    }

    void showComment(OrdersHistoryItem item) {
        commentView.setHistoryItem(item);
        showPage(commentView);
    }

    private void showPage(View page) {
        // Re-showing the current page is a no-op, so it is not detached and re-added; its contents
        // are still updated by the caller beforehand.
        if (page.getParent() == this) {
            return;
        }
        removeAllViews();
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only looks in the detail page, so ids must belong to it; null or empty text hides the view,
     * any other shows it.
     */
    private void setText(int id, CharSequence text) {
        TextView view = detailView.findViewById(id);
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Each titled address goes on its own line, departure, then stops, then arrival, and untitled
     * ones are skipped: departure A, a stop without title and arrival C give "A\nC". With no
     * departure title the text starts with a line break.
     */
    private static String routeText(OrdersHistoryItem item) {
        StringBuilder text = new StringBuilder();
        AddressAfterCreating departure = item.getDepartureAddress();
        if (departure != null && departure.getTitle() != null) {
            text.append(departure.getTitle());
        }
        for (AddressAfterCreating stop : item.getStopsAddress()) {
            if (stop != null && stop.getTitle() != null) {
                text.append('\n').append(stop.getTitle());
            }
        }
        AddressAfterCreating arrival = item.getArrivalAddress();
        if (arrival != null && arrival.getTitle() != null) {
            text.append('\n').append(arrival.getTitle());
        }
        return text.toString();
    }
}
