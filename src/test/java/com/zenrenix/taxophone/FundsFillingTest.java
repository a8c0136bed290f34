/*
 * Drives the cashless balance screens against a backend that each test starts in setUp and stops
 * in tearDown. The two tests sign in with one phone number and zero its balance before anything
 * else. payInConfirmed carries a top-up to its end: it enters the sum, picks the linked card and
 * presses the action button. It then waits for the gateway page to be started for a result, opens
 * that page and hands its URL to confirmOnPage, which sends the page's form the way a browser
 * would. Last, it polls until the button shows the confirmed text. The second test reaches the
 * same helper from the insufficient-funds dialog of an order screen.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.order.OrderController;
import backend.TaxiBackendStub;
import payment.checkout.PaymentCoordinator;

/**
 * The client's cashless balance: topped up by a linked card through the gateway's confirmation
 * page, and an order above it refused with the insufficient funds dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FundsFillingTest {
    /**
     * The same number is used for sign-in, for setting the balance and for every backend lookup by
     * phone.
     */
    private static final String PHONE = "+15550007001";

    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void topUpByCardConfirmedOnTheGatewayPageShowsTheNewBalance() throws Exception {
        TestSupport.signIn(backend, PHONE);
        // payInConfirmed asserts a 0.0 balance before confirming, so the balance must start at
        // zero for that check and for the 500 expected afterwards.
        backend.setCashlessBalance(PHONE, 0);
        // The card is linked before the screen is built, so the screen's card list can show it.
        TestSupport.linkCard("4111111111111111");
        try (ActivityController<FundsFillingActivity> screen = Robolectric.buildActivity(FundsFillingActivity.class).setup()) {
            FundsFillingActivity activity = screen.get();
            Button pay = payInConfirmed(activity, "500");
            // 0 before the top-up plus the 500 paid in gives 500.
            assertEquals(500.0, backend.balanceOf(PHONE), 0.001);
            // Once the payment is confirmed, the same button closes the screen instead of paying.
            pay.performClick();
            assertTrue(activity.isFinishing());
        }
        // A new screen reads the balance from the backend. The text is polled rather than read
        // once, and matching "500" with contains keeps the check independent of how the sum is
        // formatted.
        try (ActivityController<FundsFillingActivity> again = Robolectric.buildActivity(FundsFillingActivity.class).setup()) {
            TextView balance = again.get().findViewById(R.id.funds_filling_balance);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return balance.getText().toString().contains("500");
            });
        }
    }

    @Test
    public void orderAboveTheBalanceIsRefusedAndAddFundsOpensTheTopUp() throws Exception {
        TestSupport.signIn(backend, PHONE);
        backend.setCashlessBalance(PHONE, 0);
        // Both controllers are closed by the try block in reverse order: the order screen first,
        // then the main screen.
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     Robolectric.buildActivity(SelectCrewActivity.class, TestSupport.orderFromMainScreen(main.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            TestSupport.idleStep();
            // The create-order button is found by its text inside the bottom container, not by an
            // id.
            TestSupport.viewWithText(activity.findViewById(R.id.select_crew_activity_bottom_container),
                    activity.getString(R.string.create_order_btn_text)).performClick();
            // The wait ends only on a showing dialog that has the positive button, so a dialog
            // without that button does not end it.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.order_positive_btn) != null;
            });
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // The expected message formats the selected car class's cost with the same formatter
            // the dialog is checked against.
            String cost = PaymentCoordinator.getInstance().formatSum(OrderController.getInstance().getSelectedCrewTypeCost());
            assertEquals(activity.getString(R.string.insufficient_funds_dialog_refil, cost),
                    ((TextView) dialog.findViewById(R.id.order_aborted_msg)).getText().toString());
            // The refusal happens before any order reaches the backend for this phone.
            assertEquals(0, backend.orderCount(PHONE));
            TextView addFunds = dialog.findViewById(R.id.order_positive_btn);
            assertEquals(activity.getString(R.string.add_funds_bnt_title), addFunds.getText().toString());
            addFunds.performClick();
            TestSupport.idleStep();
            // getNextStartedActivity takes the intents off the queue, so this is the first screen
            // started after the button press.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(FundsFillingActivity.class.getName(), next.getComponent().getClassName());
            // The top-up for the refused order: once confirmed, the new balance and the button closing the screen.
            TestSupport.linkCard("4111111111111111");
            try (ActivityController<FundsFillingActivity> topUp = Robolectric.buildActivity(FundsFillingActivity.class, next).setup()) {
                Button pay = payInConfirmed(topUp.get(), "250");
                assertEquals(250.0, backend.balanceOf(PHONE), 0.001);
                // The button stays shown; unlike the first test, it is not pressed here.
                assertTrue(pay.isShown());
            }
        }
    }

    /**
     * Pays the sum into the empty balance by the linked card and confirms it on the gateway's page
     * the screen opens; returns the screen's button once it offers to close the screen.
     */
    private Button payInConfirmed(FundsFillingActivity activity, String sum) throws IOException {
        android.view.ViewGroup cards = activity.findViewById(R.id.funds_filling_cards);
        // The card is tapped by its text, so the wait lasts until at least one card row has been
        // added.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return cards.getChildCount() > 0;
        });
        ((EditText) activity.findViewById(R.id.funds_filling_amount)).setText(sum);
        TestSupport.viewWithText(cards, "**** 1111").performClick();
        Button pay = activity.findViewById(R.id.funds_filling_action);
        assertTrue(pay.isEnabled());
        pay.performClick();

        // The gateway asks the client to confirm: its page opens, and the client confirms there.
        ShadowActivity.IntentForResult[] auth = new ShadowActivity.IntentForResult[1];
        // Each poll takes one started-for-result intent off the queue. Intents for other screens
        // are dropped until the payment page's intent turns up.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Screens the way here started (the top-up screen itself) are passed over.
            if (next != null && PaymentAuthActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                auth[0] = next;
            }
            return auth[0] != null;
        });
        // The test expects the page to be started with request code 351.
        assertEquals(351, auth[0].requestCode);
        try (ActivityController<PaymentAuthActivity> page = Robolectric.buildActivity(PaymentAuthActivity.class, auth[0].intent).setup()) {
            // The WebView is taken to be the first child of the content view, and the cast fails
            // if it is not.
            WebView web = (WebView) ((android.view.ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
            // Nothing is paid in before the client confirms.
            assertEquals(0.0, backend.balanceOf(PHONE), 0.001);
            // The URL the WebView last loaded is the gateway page that must be confirmed.
            confirmOnPage(shadowOf(web).getLastLoadedUrl());
        }

        // The app's poll sees the payment done; the button then closes the screen.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // The loop ends when the button's text matches the transfer-confirmed string.
            return activity.getString(R.string.transfer_confirmed_bnt_text).equals(pay.getText().toString());
        });
        return pay;
    }

    /** What the browser does on the confirmation page: reads its form and sends it. */
    private void confirmOnPage(String url) throws IOException {
        // The page is fetched over a plain HTTP connection, outside the WebView.
        String html = read((HttpURLConnection) new URL(url).openConnection());
        // The regex only matches a name="payment" attribute followed by a value attribute, in that
        // order and with double quotes.
        Matcher field = Pattern.compile("name=\"payment\" value=\"([^\"]+)\"").matcher(html);
        // The whole page is used as the failure message, so a missing field shows what the page
        // held.
        assertTrue(html, field.find());
        // The captured value is posted back to the same URL as the form's only field.
        TestSupport.postForm(url, "payment=" + field.group(1));
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // The stream is closed by try-with-resources, and its bytes are decoded as UTF-8 whatever
        // charset the response names.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
