/*
 * Callbacks for a feedback screen. They carry state changes per FeedbackType, loaded chat links
 * with their click handler, messages, change notices, and top-bar updates paired with the client's
 * address.
 */
package app.feedbacks;

import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.ClickHandler;

import mvp.AddressPoint;

public interface FeedbacksListener {

    void onStateChanged(FeedbackType feedbackType, boolean isStateActive);

    void onChatsLoaded(ClickHandler openChatClickHandler, ChatsLinks additionChatInfo);

    void onMessage(String message);

    /**
     * An item was bound anew to its link.
     */
    void onFeedbackChanged();

    void onTopBarUpdated(TopBarView topBarView, AddressPoint clientAddress);

}
