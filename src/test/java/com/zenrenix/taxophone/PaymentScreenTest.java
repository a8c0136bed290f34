/*
 * Checks the payment methods screen against a backend stub started for each test. Each test first
 * sets the client's balance, company status or email on the stub, then signs in and opens the
 * screen through the main screen's drawer. Rows are found as a shown direct child of the list.
 * Helpers wait for the card-loading dialog to go and read the latest dialog's message, so
 * assertions run only once the screen's asynchronous work has settled. Results are checked both on
 * screen and in what the stub recorded, such as the payment type of a sent order or the invoices
 * asked for.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import payments.PaymentsController;
import backend.TaxiBackendStub;

/**
 * The payment methods screen, opened from the main screen's menu: the client's balances and the
 * ways to pay its profile allows, the way chosen for the next order, invoices and Google Pay.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {

    /**
     * The stub keys balances, company status, email, orders and invoices by this number.
     */
    private static final String PHONE = "+15550001111";

    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Sign-in is left to each test because several set the stub's balance or company data
        // first, which must come before signing in.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void menuOpensTheBalanceAndTheAllowedWaysToPay() throws Exception {
        // The balance is set before sign-in, and the row shows it with two decimals, as "Balance:
        // 1500.00".
        backend.setCashlessBalance(PHONE, 1500);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
            View list = screen.get().findViewById(R.id.payment_options_list_layout);
            // The amount is filled in asynchronously, so the wait lasts until its view is shown
            // and holds text.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                TextView amount = row(list, "Personal balance").findViewById(R.id.payment_balance_item_amount);
                return amount.isShown() && amount.getText().length() > 0;
            });
            TextView amount = row(list, "Personal balance").findViewById(R.id.payment_balance_item_amount);
            assertEquals("Balance: 1500.00", amount.getText().toString());
            assertTrue(row(list, "Cash").isShown());
        }
    }

    @Test
    public void theBalanceOpensInDetail() throws Exception {
        // The detail intent is taken after the stub's balance has gone from 1500 to 1750, so a
        // detail page showing 1750.00 has loaded the account itself rather than reusing the list's
        // figure.
        Intent detail = personalBalanceOpenedInDetail();
        assertEquals(BalanceDetailActivity.class.getName(), detail.getComponent().getClassName());
        try (ActivityController<BalanceDetailActivity> screen = Robolectric.buildActivity(BalanceDetailActivity.class, detail).setup()) {
            View page = screen.get().findViewById(R.id.balance_detail_pager);
            // Polls the pager until all three texts are shown.
            TestSupport.waitForTexts(page, "Personal balance", "Client 1001", "1750.00");
        }
    }

    @Test
    public void theBalanceInDetailStaysWhenThePhoneIsTurnedOffline() throws Exception {
        Intent detail = personalBalanceOpenedInDetail();
        try (ActivityController<BalanceDetailActivity> screen = Robolectric.buildActivity(BalanceDetailActivity.class, detail).setup()) {
            TestSupport.waitForTexts(screen.get().findViewById(R.id.balance_detail_pager), "Personal balance", "Client 1001", "1750.00");
            // The service can't be reached when the phone is turned: the screen, made anew, can't
            // load the accounts again, and the system brings the page back.
            TestSupport.networkLost(screen.get());
            backend.stop();
            // recreate destroys and rebuilds the activity as a configuration change does, passing
            // its saved state to the new instance.
            screen.recreate();
            TestSupport.waitForTexts(screen.get().findViewById(R.id.balance_detail_pager), "Personal balance", "Client 1001", "1750.00");
        }
    }

    @Test
    public void theWayChosenOnTheScreenGoesWithTheOrder() throws Exception {
        backend.setCashlessBalance(PHONE, 1500);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            // "Personal balance", then Back: the main screen, stopped under the payment screen as
            // Android stops it, starts again.
            try (ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
                main.pause().stop();
                View list = screen.get().findViewById(R.id.payment_options_list_layout);
                // With no choice made yet, the coordinator's current type is "cash".
                assertEquals("cash", PaymentCoordinator.getInstance().getPaymentOptions().getCurrentPaymentType());
                TestSupport.tap(row(list, "Personal balance"));
                // Back must finish the payment screen; its pause and the main screen's restart and
                // resume then follow the order Android uses when the top activity goes.
                TestSupport.pressBack(screen.get());
                assertTrue(screen.get().isFinishing());
                screen.pause();
                main.restart().resume();
                // Ten idle steps let work posted by the restarted main screen run before the type
                // is read.
                for (int i = 0; i < 10; i++) {
                    TestSupport.idleStep();
                }
            }
            // Tapping Personal balance has made the current type "cashless", and the next order
            // sent carries it to the stub.
            assertEquals("cashless", PaymentCoordinator.getInstance().getPaymentOptions().getCurrentPaymentType());
            Intent orderScreen = TestSupport.orderFromMainScreen(main.get());
            try (ActivityController<SelectCrewActivity> order = TestSupport.sendOrder(orderScreen)) {
                assertEquals("cashless", backend.paymentOf(OrderController.getInstance().getActiveOrder().getOrderId()));
            }
        }
    }

    @Test
    public void theBonusesSectionShowsTheBonusesAndItsBackAndDoneReturnWithTheChoiceForTheOrder() throws Exception {
        TestSupport.signIn(backend, PHONE);
        // Lakeside's Lake Cabs takes bonuses; the client holds 150.
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen(2)) {
            try (ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
                PaymentOptionsActivity activity = screen.get();
                View list = activity.findViewById(R.id.payment_options_list_layout);
                // screen_container holds whichever section the screen shows, here the bonuses
                // section in place of the list.
                View shown = activity.findViewById(R.id.screen_container);
                // The section shows the bonuses held; its own "‹ Back" and Done lines return to the
                // payment methods, Done with 140 chosen.
                TestSupport.tap(row(list, "Bonuses"));
                assertTrue(TestSupport.viewWithText(shown, "Bonuses available: 150.00").isShown());
                // Back from the section brings the payment methods back, and with them the cards'
                // loading dialog, so the list is waited for before the next tap.
                TestSupport.tap(TestSupport.viewWithText(shown, activity.getString(R.string.bonus_view_back)));
                waitForCards(activity);
                TestSupport.tap(row(list, "Bonuses"));
                // spendBonuses from OrderEditCancelTest enters 140 in the section and returns the
                // section view, whose Done button is found by the
                // fragment_referral_code_checked_button text.
                View section = OrderEditCancelTest.spendBonuses(activity, "140");
                TestSupport.tap(TestSupport.viewWithText(section, activity.getString(R.string.fragment_referral_code_checked_button)));
                // After Done the list is shown again, seen by its Cash row.
                assertTrue(row(list, "Cash").isShown());
            }
            MainActivity form = main.get();
            // A route and its cost come first, before the form's own payment menu item is used.
            TestSupport.fillRoute(form, "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
            TestSupport.waitForCost(form);
            TestSupport.tap(form.findViewById(R.id.main_menu_open_payment));
            View payments = form.findViewById(R.id.payment_options_list_layout);
            // On the form the payment list sits inside the main screen, and its Bonuses row
            // appears only after a wait.
            TestSupport.waitUntilShown(payments, "Bonuses");
            TestSupport.tap(TestSupport.viewWithText(payments, "Bonuses"));
            // The form's bonus step shows the switch on and the 140.
            View window = form.getWindow().getDecorView();
            TestSupport.waitUntilShown(window, form.getString(R.string.bonus_view_use));
            CompoundButton use = (CompoundButton) TestSupport.viewWithText(window, form.getString(R.string.bonus_view_use));
            assertTrue(use.isChecked());
            assertTrue(TestSupport.viewWithText((View) use.getParent(), "140").isShown());
        }
    }

    @Test
    public void aCompanyAsksForAnInvoiceFromItsAccount() throws Exception {
        // A company client with an email and a cashless balance gets a Company account row whose
        // add-funds button opens the invoice form.
        backend.setCompanyClient(PHONE, true);
        backend.setCashlessBalance(PHONE, 300);
        backend.setEmail(PHONE, "accounts@example.com");
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
            View list = screen.get().findViewById(R.id.payment_options_list_layout);
            TestSupport.tap(row(list, "Company account").findViewById(R.id.payment_balance_item_add_funds));
            TestSupport.idleStep();
            View invoice = screen.get().findViewById(R.id.invoice_amnt_container);
            assertTrue(invoice.isShown());
            // The form slides up to its place: its sum field and send button are on the screen.
            TextView sum = invoice.findViewById(R.id.amount_view_input);
            View send = invoice.findViewById(R.id.amount_view_action);
            // Each view must lie wholly inside its window, top and bottom.
            assertOnScreen(sum);
            assertOnScreen(send);
            // 2500 typed and sent comes back from the stub as the single invoice amount 2500.0.
            sum.setText("2500");
            TestSupport.tap(send);
            String sent = screen.get().getString(R.string.invoice_result_success_msg);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // Success is seen when the latest shown dialog's message equals
                // invoice_result_success_msg.
                return sent.equals(latestDialogMessage());
            });
            assertEquals(List.of(2500.0), backend.invoicesOf(PHONE));
        }
    }

    @Test
    public void withoutAnEmailNoInvoiceIsAskedFor() throws Exception {
        // Same company setup without setEmail: the add-funds tap shows the no-mail message instead
        // of the form, and the stub records no invoice.
        backend.setCompanyClient(PHONE, true);
        backend.setCashlessBalance(PHONE, 300);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
            View list = screen.get().findViewById(R.id.payment_options_list_layout);
            row(list, "Company account").findViewById(R.id.payment_balance_item_add_funds).performClick();
            TestSupport.idleStep();
            assertFalse(screen.get().findViewById(R.id.invoice_amnt_container).isShown());
            assertEquals(screen.get().getString(R.string.invoice_result_no_mail_msg), latestDialogMessage());
            assertTrue(backend.invoicesOf(PHONE).isEmpty());
        }
    }

    @Test
    public void googlePayIsNotOfferedWhileTheWalletIsNotReady() throws Exception {
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
            View list = screen.get().findViewById(R.id.payment_options_list_layout);
            assertTrue(row(list, "Cash").isShown());
            // viewWithText throws AssertionError when no view on the list shows the text, which is
            // how the missing Google Pay row is asserted.
            assertThrows(AssertionError.class, () -> TestSupport.viewWithText(list, "Google Pay"));
            assertFalse(PaymentsController.getInstance().isGooglePayAvailable());
        }
    }

    /** The drawer's payment methods item, and the screen it opens. */
    static ActivityController<PaymentOptionsActivity> openPaymentScreen(MainActivity main) {
        // Every child of the drawer's item layout is read as a TextView, and each one whose text
        // matches the payments title is clicked.
        LinearLayout items = main.findViewById(R.id.menu_drawer_items);
        String title = main.getString(R.string.nav_item_payments_methods);
        for (int i = 0; i < items.getChildCount(); i++) {
            View child = items.getChildAt(i);
            if (title.contentEquals(((TextView) child).getText())) {
                child.performClick();
            }
        }
        // Idling the main looper runs the click's work, so the started intent is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PaymentOptionsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the drawer started, and is returned only once its
        // cards have loaded.
        ActivityController<PaymentOptionsActivity> screen = Robolectric.buildActivity(PaymentOptionsActivity.class, intent).setup();
        waitForCards(screen.get());
        return screen;
    }

    /**
     * The client's balance is 1500 on the payment screen and 1750 by the tap on its amount: the
     * screen it asks for.
     */
    private Intent personalBalanceOpenedInDetail() throws Exception {
        backend.setCashlessBalance(PHONE, 1500);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> screen = openPaymentScreen(main.get())) {
            // The balance changes after the screen has loaded 1500, so only a fresh load can show
            // 1750.
            backend.setCashlessBalance(PHONE, 1750);
            View list = screen.get().findViewById(R.id.payment_options_list_layout);
            row(list, "Personal balance").findViewById(R.id.payment_balance_item_amount).performClick();
            // The amount's click starts the detail screen; its intent is returned after both
            // controllers close.
            return shadowOf(screen.get()).getNextStartedActivity();
        }
    }

    /**
     * The screen loads its cards and payment status behind a "Loading your cards…" dialog (again
     * when the payment methods come back) and builds its rows again as they come; it is used once
     * the dialog is gone.
     */
    private static void waitForCards(PaymentOptionsActivity screen) {
        String loading = screen.getString(R.string.payment_option_cards_load_msg);
        // The wait ends when the latest dialog's message is anything but the loading text,
        // including when no dialog shows and latestDialogMessage returns null.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return !loading.equals(latestDialogMessage());
        });
    }

    /** The whole view lies within its window. */
    private static void assertOnScreen(View view) {
        int[] at = new int[2];
        // The view's top lands in at[1]; for example a top of 1700 and a height of 120 in a 1776
        // root end at 1820 and fail with "1700+120 beyond 1776".
        view.getLocationInWindow(at);
        assertTrue(at[1] + "+" + view.getHeight() + " beyond " + view.getRootView().getHeight(),
                at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    /** The shown row of the payment list whose title is the text. */
    private static View row(View list, String title) {
        View row = TestSupport.viewWithText(list, title);
        // Climbs from the text's view to the list's direct child, so the whole row comes back and
        // its amount or add-funds views can be looked up inside it.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // A row that exists but is hidden fails here with its title in the message.
        assertTrue(title + " not shown", row.isShown());
        return row;
    }

    private static String latestDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, it is not showing, or it has no message view; otherwise
        // the message's text.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }
}
