package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import api.ApiClient;
import app.order.OrderController;
import backend.TaxiBackendStub;
import preferences.PreferenceStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On the order screen: the call button dials the driver, or before a crew the dispatcher (or asks
 * the dispatcher to call back); the chat button opens the chat with the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCallsChatTest {
    private static final String PHONE = "+15550001234";
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn(backend, PHONE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Taps the call button; returns the number of the dialer the app opened, null when none. */
    private static String tapCall(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Screens started before the tap are not the call.
        }
        View call = activity.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back);
        assertTrue(call.isShown() && call.isEnabled());
        call.performClick();
        TestSupport.idleStep();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        if (dial == null) {
            return null;
        }
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData().getSchemeSpecificPart();
    }

    /** The chat button tapped; gives the chat's view of the id once it is shown. */
    private static View openChat(SelectCrewActivity activity, int shownId) {
        TestSupport.tap(activity.findViewById(R.id.chat_button_clickable));
        View view = activity.findViewById(shownId);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return view.isShown();
        });
        return view;
    }

    /** The location panel's "Send the location", once it can be tapped, sends the map's point into the order's chat. */
    private void sendTheLocation(SelectCrewActivity activity, long orderId) {
        TextView send = TestSupport.viewWithText(activity.getWindow().getDecorView(), "Send the location");
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return send.isShown() && send.isEnabled();
        });
        TestSupport.tap(send);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return backend.chatTexts(orderId).size() == 1;
        });
    }

    @Test
    public void callButtonDialsTheAssignedDriver() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            assertEquals("+1555100501", tapCall(activity));
        }
    }

    /** Waits until the call-back wait dialog counts down from the minute. */
    private static void waitForTheCallBackCountdown(FragmentActivity activity) {
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            DialogFragment wait = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("phone_call_back_wait_dialog");
            TextView message = wait != null && wait.getDialog() != null
                    ? wait.getDialog().findViewById(R.id.phone_call_back_msg) : null;
            return message != null && message.getText().toString().startsWith("You will be called back. Time left: 00:5");
        });
    }

    @Test
    public void withoutTheDriversPhoneTheCallGoesToTheDispatcherOrAsksForACallBack() throws Exception {
        backend.setDriverPhonesGiven(false);
        backend.setCallBackEnabled("city-taxi", true);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            // Without internet no call-back can be asked for: the dispatcher is dialled.
            assertEquals("+1555000100", tapCall(activity));
            assertEquals(0, backend.callBacksAskedBy(PHONE));

            TestSupport.goOnline(activity);
            assertNull(tapCall(activity));
            waitForTheCallBackCountdown(activity);
            assertEquals(1, backend.callBacksAskedBy(PHONE));
        }
    }

    @Test
    public void aServiceThatDoesNotCallBackHasTheDispatcherDialled() throws Exception {
        backend.setDriverPhonesGiven(false);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            TestSupport.goOnline(activity);
            assertEquals("+1555000100", tapCall(activity));
            assertEquals(0, backend.callBacksAskedBy(PHONE));
        }
    }

    @Test
    public void callBeforeTheChosenCrewComesAsksItsDriverToCallBack() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(main.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            // The choose line under the crews' first page sends the order to that crew.
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    TestSupport.viewWithText(sheet, activity.getString(R.string.swipe_pager_choose_crew)).performClick();
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return OrderController.getInstance().getActiveOrder() != null
                        && "new".equals(OrderController.getInstance().getActiveOrder().getState());
            });
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // The status view's call (its button stays hidden while the screen checks the chosen
            // crew): the driver is asked to call back, and the wait counts down.
            activity.onDriverCallClicked();
            waitForTheCallBackCountdown(activity);
            assertEquals(1, backend.driverCallsOf(orderId));
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, so the chat has room for both messages
    public void chatSendsTheMessageAndShowsTheDriversReply() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitForAlexAssigned(backend, activity);
            activity.findViewById(R.id.chat_button_clickable).performClick();
            TestSupport.idleStep();
            View chat = activity.findViewById(R.id.messages_recycler);
            assertNotNull(chat);
            TestSupport.viewWithText(activity.findViewById(R.id.top_bar_view), "Alex");

            // Blank text makes no message: the send button stays off and a tap sends nothing.
            EditText input = activity.findViewById(R.id.message_txt);
            View send = activity.findViewById(R.id.send_message);
            input.setText("   ");
            assertFalse(send.isEnabled());
            send.performClick();
            for (int i = 0; i < 5; i++) {
                TestSupport.idleStep();
            }
            assertTrue(backend.chatTexts(orderId).isEmpty());

            input.setText("Where are you?");
            assertTrue(send.isEnabled());
            send.performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.chatTexts(orderId).contains("Where are you?");
            });
            backend.advanceClock(5);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    TestSupport.viewWithText(chat, "Where are you?");
                    TestSupport.viewWithText(chat, "Got your message: Where are you?");
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            });

            // Back from the chat: the order's buttons are there again.
            activity.findViewById(R.id.top_bar_back_button).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return activity.findViewById(R.id.chat_button_clickable) != null
                        && activity.findViewById(R.id.chat_button_clickable).isShown();
            });
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, as the chat test above
    public void textTypedWhileAMessageGoesStaysForTheNextMessage() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitForAlexAssigned(backend, activity);
            View send = openChat(activity, R.id.send_message);
            View chat = activity.findViewById(R.id.messages_recycler);
            // Offline, the chat opened; then the network comes back (its screen's 2 s go by).
            TestSupport.networkBack(activity);
            TestSupport.aMomentsLook();
            TestSupport.aMomentsLook();
            EditText input = activity.findViewById(R.id.message_txt);
            input.setText("Where are you?");
            TestSupport.tap(send);
            // Typed on in the half second the message takes to go: the sent one shows, the new text stays.
            input.setText("I am at the gate");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.chatTexts(orderId).contains("Where are you?");
            });
            TestSupport.waitUntilShown(chat, "Where are you?");
            assertEquals("I am at the gate", input.getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, as the chat test above
    public void theNetworkBackWithTheChatOpenLeavesTheChatWithItsMessagesRefreshed() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            // Offline, the chat opened; then the network comes back (its screen's 2 s go by).
            View send = openChat(activity, R.id.send_message);
            View chat = activity.findViewById(R.id.messages_recycler);
            TestSupport.networkBack(activity);
            TestSupport.aMomentsLook();
            TestSupport.aMomentsLook();
            // The chat stays: a message sent from it, and the driver's answer, show in it.
            ((EditText) activity.findViewById(R.id.message_txt)).setText("Where are you?");
            TestSupport.tap(send);
            TestSupport.waitUntilShown(chat, "Where are you?");
            backend.advanceClock(5);
            TestSupport.waitUntilShown(chat, "Got your message: Where are you?");
        }
    }

    @Test
    public void theNetworkBackWithTheChatClosedAsksItsMessagesOnceWhenTheBackendRefusesThem() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            // Offline, the chat never opened; the network comes back.
            int asked = backend.chatMessagesAsked();
            TestSupport.networkBack(activity);
            // In 12 s the chat asks once: the backend's refusal is no lost connection to ask again for.
            for (int i = 0; i < 60; i++) {
                TestSupport.idleStep();
            }
            assertEquals(1, backend.chatMessagesAsked() - asked);
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, as the chat test above
    public void theOpenChatAsksForItsMessagesOnceAPeriodWhileTheNetworkIsLost() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            openChat(activity, R.id.send_message);
            // The network lost for 12 s: each call's connection is dropped unanswered, the chat's asks counted.
            TestSupport.networkLost(activity);
            AtomicInteger asked = new AtomicInteger();
            try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    while (true) {
                        try (Socket call = dropping.accept()) {
                            if (new BufferedReader(new InputStreamReader(call.getInputStream())).readLine().contains("chat/messages")) {
                                asked.incrementAndGet();
                            }
                        } catch (IOException closed) {
                            return;
                        }
                    }
                }).start();
                String url = PreferenceStorage.getString(ApiClient.BASE_URL_SETTING);
                PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:" + dropping.getLocalPort() + "/");
                for (int i = 0; i < 60; i++) {
                    TestSupport.idleStep();
                }
                PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, url);
            }
            // The chat's messages and its poll each ask at the loss, then once each 5 s period.
            assertTrue(asked.get() + " asks", asked.get() <= 6);
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, as the chat test above
    public void theLocationPanelOpenedJustAfterTheNetworkIsBackStaysAndSends() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitForAlexAssigned(backend, activity);
            // Offline, the chat opened; the network comes back and a second later the location is tapped.
            View location = openChat(activity, R.id.get_current_location);
            TestSupport.networkBack(activity);
            for (int i = 0; i < 5; i++) {
                TestSupport.idleStep();
            }
            TestSupport.tap(location);
            TestSupport.waitUntilShown(activity.getWindow().getDecorView(), "Send the location");
            // The screen's 2 s go by: the panel stays, and its "Send the location" sends.
            TestSupport.aMomentsLook();
            TestSupport.aMomentsLook();
            sendTheLocation(activity, orderId);
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, as the chat test above
    public void theLocationSentFromTheChatIsShownInTheChat() throws Exception {
        // Online, so no "No internet connection" bar lies over the chat's buttons.
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitForAlexAssigned(backend, activity);
            View location = openChat(activity, R.id.get_current_location);
            View chat = activity.findViewById(R.id.messages_recycler);
            // The chat's location button opens the map; its "Send the location" sends the map's point.
            TestSupport.tap(location);
            TestSupport.waitUntilShown(activity.getWindow().getDecorView(), "Send the location");
            sendTheLocation(activity, orderId);
            String coords = backend.chatTexts(orderId).get(0);
            assertTrue(coords, coords.matches("###\\{\"coords\":\\[-?[0-9.]+, ?-?[0-9.]+]}###"));
            // The chat shows the location sent, and Back leaves it for the order's buttons.
            TestSupport.waitUntilShown(chat, "Location: " + coords.replaceAll("[^0-9.,-]", "").replace(",", ", "));
            TestSupport.pressBack(activity);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return activity.findViewById(R.id.chat_button_clickable).isShown();
            });
        }
    }
}
