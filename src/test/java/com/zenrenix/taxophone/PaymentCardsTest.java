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

import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import api.ApiClient;
import backend.TaxiBackendStub;
import client.ClientInfoManager;
import settings.AppSettings;

/**
 * The client's bank cards on the payment list: linked on the gateway's page, deleted, chosen for
 * an order.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardsTest {
    private static final String PHONE = "+15550001234";
    private TaxiBackendStub backend;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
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
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return ClientInfoManager.getInstance().getClientInfo() != null;
        });
        ActivityController<PaymentOptionsActivity> screen = Robolectric.buildActivity(PaymentOptionsActivity.class).setup();
        TestSupport.idleStep();
        return screen;
    }

    /** The list's row that shows the text. */
    private static PaymentCardItemView row(Activity screen, String title) {
        View view = TestSupport.viewWithText(screen.findViewById(R.id.payment_options_list_layout), title);
        while (!(view instanceof PaymentCardItemView)) {
            view = (View) view.getParent();
        }
        return (PaymentCardItemView) view;
    }

    /** The client types the card's number on the gateway's page and sends the form, as a browser does. */
    private static void completeCardPage(String page, String number) throws Exception {
        String binding = page.substring(page.indexOf("binding=") + "binding=".length());
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("binding=" + URLEncoder.encode(binding, StandardCharsets.UTF_8) + "&number=" + number)
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** A card the client linked before: the binding begun with the app's call, completed on the gateway's page. */
    static void linkCard(String number) throws Exception {
        CardForGate gate = ApiClient.getInstance().registerCard(AppSettings.getInstance().getToken(),
                new CardForGate("", "", "", ""), false, false, "").body();
        completeCardPage(gate.getAuthorizationPath(), number);
    }

    /** Waits until the list shows a row with the title. */
    private static PaymentCardItemView waitForRow(Activity screen, String title) {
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

    @Test
    public void aCardLinkedOnTheGatewayPageIsListed() throws Exception {
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            PaymentOptionsActivity screen = payments.get();
            row(screen, screen.getString(R.string.select_payment_options_add_card)).performClick();
            ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                opened[0] = shadowOf(screen).getNextStartedActivityForResult();
                return opened[0] != null;
            });
            assertEquals(AddCardActivity.REQUEST_ADD_CARD, opened[0].requestCode);
            try (ActivityController<AddCardActivity> addCard =
                         Robolectric.buildActivity(AddCardActivity.class, opened[0].intent).setup()) {
                WebView page = (WebView) ((ViewGroup) addCard.get().findViewById(android.R.id.content)).getChildAt(0);
                String url = shadowOf(page).getLastLoadedUrl();
                assertTrue(url, url.startsWith(backend.getBaseUrl() + "gateway/card"));
                completeCardPage(url, "4111111111111111");
                addCard.get().onBackPressed();
                shadowOf(screen).receiveResult(opened[0].intent, shadowOf(addCard.get()).getResultCode(), null);
            }
            assertEquals(List.of("**** 1111"), backend.cardMasksOf(PHONE));
            waitForRow(screen, "**** 1111");
        }
    }

    @Test
    public void aDeletedCardLeavesTheListAndTheBackend() throws Exception {
        linkCard("5500000000000004");
        try (ActivityController<PaymentOptionsActivity> payments = paymentScreen()) {
            PaymentOptionsActivity screen = payments.get();
            waitForRow(screen, "**** 0004").findViewById(R.id.payment_card_item_remove).performClick();
            TestSupport.idleStep();
            AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.dialog_card_delete_msg),
                    ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
            confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    row(screen, "**** 0004");
                    return false;
                } catch (AssertionError gone) {
                    return true;
                }
            });
            assertEquals(List.of(), backend.cardMasksOf(PHONE));
        }
    }
}
