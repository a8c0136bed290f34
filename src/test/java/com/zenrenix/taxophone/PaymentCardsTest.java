/*
 * Drives the client's card list end to end against a backend stub that is started and signed in
 * before each test. The payment screen is built only after the main screen has loaded the client's
 * info, and rows are found by their text and then climbed to their card item view. Linking goes
 * through the add-card row and the gateway page held by AddCardActivity, and its result is handed
 * back to the list by hand. Deletions and choices are checked both on the list and in what the
 * stub records. The main screen controller is shared state: paymentScreen or a test sets it, the
 * order tests read it, and tearDown closes it.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.PaymentCardItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import api.ApiClient;
import app.order.OrderController;
import backend.TaxiBackendStub;
import client.ClientInfoManager;
import payment.checkout.PaymentCoordinator;
import preferences.PreferenceStorage;

/**
 * The client's bank cards on the payment list: linked on the gateway's page, deleted, chosen for
 * an order.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {
    /**
     * The same number signs in and is the key that the stub's card and payment queries are read
     * by.
     */
    private static final String PHONE = "+15550001234";
    private TaxiBackendStub backend;
    /**
     * Null until paymentScreen or a test opens the main screen; tearDown closes it only when set,
     * and the order tests read the form from it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Sign-in happens before each test, so cards linked through TestSupport.linkCard and the
        // screens opened later belong to PHONE.
        TestSupport.signIn(backend, PHONE);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.close();
        }
        backend.stop();
    }

    /** The payment screen, opened once the main screen has the client's info. */
    private ActivityController<PaymentOptionsActivity> paymentScreen() {
        main = TestSupport.openMainScreen();
        // The wait keeps the payment screen from being built before ClientInfoManager holds the
        // client's info that the main screen loads.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return ClientInfoManager.getInstance().getClientInfo() != null;
        });
        ActivityController<PaymentOptionsActivity> screen = Robolectric.buildActivity(PaymentOptionsActivity.class).setup();
        // One idle step lets the screen's first posted work run before the caller looks at it.
        TestSupport.idleStep();
        return screen;
    }

    /** The list's row that shows the text. */
    private static PaymentCardItemView row(Activity screen, String title) {
        // Finds a view showing the text inside the list layout and climbs its parents to the
        // PaymentCardItemView, so a title such as "**** 1111" leads to the whole card row with its
        // click and remove button.
        View view = TestSupport.viewWithText(screen.findViewById(R.id.payment_options_list_layout), title);
        while (!(view instanceof PaymentCardItemView)) {
            view = (View) view.getParent();
        }
        return (PaymentCardItemView) view;
    }

    /** Waits until the list shows a row with the title. */
    private static PaymentCardItemView waitForRow(Activity screen, String title) {
        // A one-element array carries the row out of the lambda, which may only capture
        // effectively final locals.
        PaymentCardItemView[] found = new PaymentCardItemView[1];
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            try {
                found[0] = row(screen, title);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
        return found[0];
    }

    /** The list's add-card row, the gateway's page where the card's number is sent, and back with the page's result. */
    private void linkOnTheList(PaymentOptionsActivity screen, String number) throws Exception {
        // Tapping the add-card row starts AddCardActivity for a result; the loop below keeps
        // taking started-for-result entries until one is for that activity, since each call
        // returns the next entry and moves past it.
        row(screen, screen.getString(R.string.select_payment_options_add_card)).performClick();
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            // Screens the way here started (the main screen) are passed over.
            if (next != null && AddCardActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        // The list checks this request code when the result comes back, so it must be
        // AddCardActivity.REQUEST_ADD_CARD.
        assertEquals(AddCardActivity.REQUEST_ADD_CARD, opened[0].requestCode);
        try (ActivityController<AddCardActivity> addCard =
                     Robolectric.buildActivity(AddCardActivity.class, opened[0].intent).setup()) {
            // The activity's content view is a WebView, and its last loaded URL must be the stub's
            // card page under the backend's base URL.
            WebView page = (WebView) ((ViewGroup) addCard.get().findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(page).getLastLoadedUrl();
            assertTrue(url, url.startsWith(backend.getBaseUrl() + "gateway/card"));
            // Submits the number to the gateway page at that URL, as the client's form would.
            TestSupport.completeCardPage(url, number);
            // Back ends the add-card screen; its result code then goes to the list through
            // receiveResult, which matches the original intent to recover the request code, with
            // null result data.
            addCard.get().onBackPressed();
            shadowOf(screen).receiveResult(opened[0].intent, shadowOf(addCard.get()).getResultCode(), null);
        }
    }

    @Test
    public void cardsLinkedOneAfterTheOtherAreListed() throws Exception {
        // Both cards are linked on one open screen, so the list must rebuild after each result;
        // rows show four stars and the number's last four digits, e.g. 5500000000000004 shows as
        // "**** 0004".
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            PaymentOptionsActivity screen = payments.get();
            linkOnTheList(screen, "4111111111111111");
            waitForRow(screen, "**** 1111");
            linkOnTheList(screen, "5500000000000004");
            waitForRow(screen, "**** 0004");
            // The stub lists the masks in the order the cards were linked.
            assertEquals(List.of("**** 1111", "**** 0004"), backend.cardMasksOf(PHONE));
            // The list, no longer waiting for the cards ("Updating cards..."), shows both.
            row(screen, "**** 1111");
        }
    }

    @Test
    public void theAddCardRowTakesATapAgainAfterTheBindingFailed() throws Exception {
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            PaymentOptionsActivity screen = payments.get();
            // The cards loaded: their progress dialog closed.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The latest dialog is expected to exist here: the screen shows its loading dialog
                // before the first step ends.
                return !ShadowDialog.getLatestDialog().isShowing();
            });
            // The backend out of reach: the binding fails and says so.
            String url = PreferenceStorage.getString(ApiClient.BASE_URL_SETTING);
            // Port 1 on the loopback address makes requests fail while the setting points there.
            PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:1/");
            TestSupport.tap(waitForRow(screen, screen.getString(R.string.select_payment_options_add_card)));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The failure is recognised by the latest toast's text equalling that string
                // resource.
                return screen.getString(R.string.dialog_about_unable_to_cancel_order_title).equals(ShadowToast.getTextOfLatestToast());
            });
            // Restoring the address before the second tap lets it reach the stub; the test passes
            // only if the add-card row accepts this tap and starts AddCardActivity.
            PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, url);
            TestSupport.tap(waitForRow(screen, screen.getString(R.string.select_payment_options_add_card)));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
                return next != null && AddCardActivity.class.getName().equals(next.intent.getComponent().getClassName());
            });
        }
    }

    @Test
    public void aDeletedCardLeavesTheListAndTheBackend() throws Exception {
        // The card is linked through TestSupport before the screen opens, so it arrives with the
        // list's first load.
        TestSupport.linkCard("5500000000000004");
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            PaymentOptionsActivity screen = payments.get();
            waitForRow(screen, "**** 0004").findViewById(R.id.payment_card_item_remove).performClick();
            TestSupport.idleStep();
            // The remove button asks for confirmation in the latest dialog, an appcompat
            // AlertDialog whose message view is android.R.id.message.
            AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.dialog_card_delete_msg),
                    ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
            confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait ends once row throws, that is, when no view on the list shows the mask any
            // more.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    row(screen, "**** 0004");
                    return false;
                } catch (AssertionError gone) {
                    return true;
                }
            });
            // The stub no longer lists any card for the client.
            assertEquals(List.of(), backend.cardMasksOf(PHONE));
        }
    }

    @Test
    public void theCardChosenOnTheListPaysTheNextOrder() throws Exception {
        TestSupport.linkCard("4111111111111111");
        TestSupport.linkCard("5500000000000004");
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            // The payment screen closes right after the tap, so the choice must outlive it;
            // paymentScreen also opened main, which orderFromMainScreen reads next.
            waitForRow(payments.get(), "**** 0004").performClick();
        }
        try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            // The order just sent is the active one, and its id is the key to the stub's record of
            // the card that paid it.
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "**** 0004".equals(backend.cardPaymentOf(orderId));
            });
            // The payment waits for the client: the gateway's confirmation page opens in the app.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                ShadowActivity.IntentForResult next = shadowOf(screen.get()).getNextStartedActivityForResult();
                return next != null && PaymentAuthActivity.class.getName().equals(next.intent.getComponent().getClassName());
            });
            // getLastCardId is expected to hold the stub's payment page address for this order:
            // the base URL, then gateway/payment?payment=order- and the order id.
            assertEquals(backend.getBaseUrl() + "gateway/payment?payment=order-" + orderId,
                    PaymentCoordinator.getInstance().getLastCardId());
        }
    }

    @Test
    public void theFormsPaymentRowOpensTheListWhoseCardPaysTheOrder() throws Exception {
        TestSupport.linkCard("4111111111111111");
        TestSupport.linkCard("5500000000000004");
        // The main screen is opened directly here, and its own payment menu item shows the list
        // inside MainActivity, so rows are found in the main screen rather than in
        // PaymentOptionsActivity.
        main = TestSupport.openMainScreen();
        main.get().findViewById(R.id.main_menu_open_payment).performClick();
        TestSupport.idleStep();
        assertTrue(main.get().findViewById(R.id.payment_options_list_layout).isShown());
        waitForRow(main.get(), "**** 0004").performClick();
        try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "**** 0004".equals(backend.cardPaymentOf(orderId));
            });
        }
    }
}
