/*
 * Runs the payment screen. It shows the payment methods view and can swap the bonus or promo view
 * into the same screen container. It also runs a slide-in invoice panel where the user enters an
 * amount and requests an invoice. onCreate builds the views and their listeners. onInvoiceRequest
 * makes the overlay views visible at zero alpha and hands them to InvoiceAnimator. The animator's
 * show and hide callbacks fade the views for 150 ms and then call setInvoiceVisible, which settles
 * the final state and clears the animating flag. An invoice request runs on the io scheduler, and
 * its result or error comes back on the main thread as a result dialog. Back presses step out in
 * order: invoice panel, then bonus or promo section, then the activity itself.
 */
package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.InvoiceAnimator;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AmountView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.PromoView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import app.dialog.PositionListener;
import utils.ScreenUtils;
import reporting.ErrorReporter;
import payment.checkout.PaymentCoordinator;
import requirements.RequirementsManager;
import screens.ScreenNames;
import settings.AppSettings;
import app.map.presets.ThemeUtils;
import topbar.BackgroundType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Serves as the listener for the payment container, bonus, promo, amount view, invoice animator
 * and result dialog at once, so the overrides below are callbacks from those components.
 */
public class PaymentOptionsActivity extends ConnectivityActivity implements MainMenuContainer.Listener,
        MenuBonusView.Listener,
        PromoView.Listener,
        InvoiceAnimator.Listener,
        AmountView.Listener,
		PositionListener.ResultDialogListener{

    /**
     * One animator drives the show, hide and drag of the invoice panel for the whole activity
     * lifetime.
     */
    private final InvoiceAnimator invoiceAnimator = new InvoiceAnimator(this);

    /**
     * Collects invoice request subscriptions so that onDestroy can dispose any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TopBarView topBarView;
    private MainMenuContainer paymentView;
    private PromoView promoView;
    private MenuBonusView bonusView;
    private AmountView invoiceView;
    private View amountBackground;
    private InterceptableFrameLayout invoiceContainer;
    private FrameLayout draggableContainer;
    private View waitProgressShadow;
    private ProgressBar waitProgressBar;
    private TextView waitProgressTitle;
    private TextView waitProgressMsg;

    /**
     * Records which view fills screen_container; onBackPressed reads it to decide whether back
     * returns to payment methods or leaves the screen.
     */
    private Section currentSection = Section.PAYMENT;

    /**
     * Set only by setInvoiceVisible, after an animation or fade has finished, so it lags behind
     * the panel while a transition runs.
     */
    private boolean invoiceVisible;
    /**
     * True from the start of a show or hide until setInvoiceVisible runs; onBackPressed ignores
     * back presses while it is set.
     */
    private boolean animating;
    /**
     * Holds a copy of the last ACTION_DOWN until the first move or the end of the gesture; it is
     * recycled before every replacement so copies do not pile up.
     */
    private MotionEvent lastTouchEvent;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, com.zenrenix.taxophone.view.activities.PaymentOptionsActivity.class));
    }

    /**
     * Forwards to the first child of the invoice container only, which is the AmountView added by
     * onInvoiceRequest; with no child the event is dropped.
     */
    private void dispatchTouchToChild(final MotionEvent event) {
        if (event == null || invoiceContainer.getChildCount() <= 0) return;
        final View child = invoiceContainer.getChildAt(0);
        if (child == null) return;
        child.dispatchTouchEvent(event);
    }

    private void dispatchTouchToContainer(final MotionEvent event) {
        if (event == null) return;
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * The two vertical positions swap with the flag. With true the first is the screen height and
     * the second is the invoice_request_top_margin dimension; with false the order is reversed.
     * The end callback then settles the panel to the same flag.
     */
    private InvoiceAnimator.Params createAnimationParams(final MotionEvent event, final boolean isInvoceVisible) {
        final int topMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);

        return new InvoiceAnimator.Params(
                amountBackground,
                invoiceContainer,
                invoiceView,
                draggableContainer,
                isInvoceVisible ? ScreenUtils.getScreenHeight() : topMargin,
                !isInvoceVisible ? ScreenUtils.getScreenHeight() : topMargin,
                event,
                createAnimationCallback(isInvoceVisible)
        );
    }

    /**
     * The returned listener calls setInvoiceVisible with the captured flag, so the show and hide
     * paths end in the same state method.
     */
    private AnimationCallbacks.AnimationEndListener createAnimationCallback(final boolean isInvoceVisible) {
        return () -> setInvoiceVisible(isInvoceVisible);
    }

    /**
     * Hides the four parts of the waiting overlay together; showWaitProgress is its exact
     * counterpart.
     */
    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.GONE);
        waitProgressTitle.setVisibility(View.GONE);
        waitProgressMsg.setVisibility(View.GONE);
    }

    private void initBonusView() {
        bonusView = new MenuBonusView(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
    }

    private void initPromoView() {
        promoView = new PromoView(this);
        promoView.setListener(this);
    }

    /**
     * Each listener returns true, so every gesture that starts on these views is consumed here and
     * not passed to views beneath.
     */
    private void setTouchListeners() {
        invoiceContainer.setOnTouchListener((view, event) -> onInvoiceTouch(view, event));
        amountBackground.setOnTouchListener((view, event) -> onAmountBackgroundTouch(view, event));
        draggableContainer.setOnTouchListener((view, event) -> onContainerTouch(view, event));
    }

    /**
     * Needs amountBackground and invoiceContainer, so it must run after initViews. The panel
     * starts hidden, and a tap on the dimmed background hides it again.
     */
    private void initInvoiceView() {
        invoiceView = new AmountView(this);
        invoiceView.setDisplayMode(AmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceView.setListener(this);
        invoiceView.setup();
        amountBackground.setVisibility(View.GONE);
        invoiceContainer.setVisibility(View.GONE);
        amountBackground.setOnClickListener(v -> onInvoiceClick(v));
        invoiceContainer.setInterceptable(true);
    }

    private void initPaymentView() {
        paymentView = new MainMenuContainer(this);
        paymentView.setListener(this);
    }

    /**
     * Texts are set once here; visibility is switched later by showWaitProgress and
     * hideWaitProgress.
     */
    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMsg = findViewById(R.id.wait_progress_transfer_progress_msg);

        waitProgressTitle.setText(R.string.work_in_progress_title);
        waitProgressMsg.setText(R.string.work_in_progress_msg);
    }

    /**
     * rootLayout is not declared in this class, so the assignment fills an inherited field. The
     * three content views are created in code, not taken from the layout.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.root_view);
        topBarView = findViewById(R.id.top_bar_view);
        amountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
        initPaymentView();
        initPromoView();
        initBonusView();
    }

    /**
     * Both a null and an empty email count as missing, which blocks invoice requests and
     * confirmations.
     */
    private boolean hasEmail() {
        return !TextUtils.isEmpty(ClientInfoManager.getInstance().getEmail());
    }

    private void onBackClick(final View view) {
        onBackPressed();
    }

    /**
     * Showing only restores full alpha, because visibility was already set by onInvoiceRequest.
     * Hiding clears the entered amount, empties the container and hides the views, so the next
     * request starts fresh. Both branches end any animation and make the container interceptable
     * again.
     */
    private void setInvoiceVisible(final boolean invoceVisible) {
        if (invoceVisible) {
            amountBackground.setAlpha(1f);
            invoiceContainer.setAlpha(1f);
            invoiceView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceVisible = true;
        } else {
            invoiceView.clearInput();
            clearContainer(invoiceContainer);
            amountBackground.setVisibility(View.GONE);
            invoiceContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            amountBackground.setAlpha(0f);
            invoiceContainer.setAlpha(0f);
            invoiceView.setAlpha(0f);
            invoiceVisible = false;
        }
        animating = false;
        invoiceContainer.setInterceptable(true);
    }

    // A press goes to the invoice view; once the finger moves, the gesture goes to the draggable container
    private boolean onInvoiceTouch(final View view, final MotionEvent event) {
        // The system recycles the incoming event after dispatch, so ACTION_DOWN is kept as a copy.
        // On the first move that copy is replayed to the draggable container, so the drag sees
        // where the press began. Up and cancel go to both targets so each can end the gesture.
        // Multi-touch actions such as ACTION_POINTER_DOWN match no case and are consumed without
        // being forwarded.
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (lastTouchEvent != null) lastTouchEvent.recycle();
                lastTouchEvent = MotionEvent.obtain(event);
                dispatchTouchToChild(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (lastTouchEvent != null) {
                    dispatchTouchToContainer(lastTouchEvent);
                    lastTouchEvent.recycle();
                    lastTouchEvent = null;
                }

                dispatchTouchToContainer(event);

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dispatchTouchToChild(event);
                dispatchTouchToContainer(event);
                if (lastTouchEvent != null) lastTouchEvent.recycle();
                lastTouchEvent = null;
                break;
        }

        return true;
    }

    /**
     * Touches on the dimmed background go straight to the drag handling, so the panel can be
     * dragged from outside its own bounds.
     */
    private boolean onAmountBackgroundTouch(final View view, final MotionEvent event) {
        dispatchTouchToContainer(event);
        return true;
    }

    /**
     * Every event is passed with hide-direction params, so a drag always has the screen bottom as
     * its target position.
     */
    private boolean onContainerTouch(final View view, final MotionEvent event) {
        invoiceAnimator.handleDrag(createAnimationParams(event, false), this);
        return true;
    }

    private void onInvoiceClick(final View view) {
        hideInvoice();
    }

    /**
     * Runs 150 ms after hideInvoiceAnimated starts its fades and settles the panel as hidden.
     */
    private void onInvoiceHidden() {
        createAnimationCallback(false).onAnimationEnd();
    }

    /**
     * paymentView becomes null in onDestroy, so the check keeps a late callback from failing.
     */
    private void onFundsFillingDone() {
        final MainMenuContainer container = paymentView;
        if (container != null) container.refreshBalance();
    }

    private void onFamilyDone() {
        final MainMenuContainer container = paymentView;
        if (container != null) container.refreshBalance();
    }

    /**
     * Runs 150 ms after showInvoiceAnimated starts its fades and settles the panel as visible.
     */
    private void onInvoiceShown() {
        createAnimationCallback(true).onAnimationEnd();
    }

    /**
     * The waiting overlay is removed before the dialog is shown, so the dialog is not hidden
     * behind it.
     */
    private void onInvoiceSuccess(final Boolean success) {
        hideWaitProgress();

        // The backend may answer false: the invoice was refused, and the error is shown.
        final PositionListener resultDialog = new PositionListener(success != null && success
                ? PositionListener.ResultType.REQUEST_SUCCESS : PositionListener.ResultType.REQUEST_ERROR);
        resultDialog.setListener(this);
        resultDialog.showDialog(getSupportFragmentManager(), null, this);

    }

    /**
     * Same dialog path as a false result, and the throwable is also sent to ErrorReporter.
     */
    private void onInvoiceError(final Throwable error) {
        hideWaitProgress();

        final PositionListener resultDialog = new PositionListener(PositionListener.ResultType.REQUEST_ERROR);
        resultDialog.setListener(this);
        resultDialog.showDialog(getSupportFragmentManager(), null, this);

        ErrorReporter.getInstance().report(error);
    }

    /**
     * The bonus data is refreshed before the view replaces the current content, then the section
     * and title are updated to match.
     */
    private void showBonus() {
        bonusView.refreshBonusView();
        replaceInContainer(R.id.screen_container, bonusView);
        currentSection = Section.BONUS;
        setTitleRes(R.string.activity_balance_bonus_title);
    }

    private void showPromo() {
        replaceInContainer(R.id.screen_container, promoView);
        currentSection = Section.PROMO;
        setTitleRes(R.string.link_to_payment_option_promo_title);
    }

    private void logBalanceOpen() {
        AnalyticsTracker.getInstance().logEvent("on_balance_open", new Bundle());
    }

    private void sendScreenOpened() {
        AnalyticsTracker.getInstance().trackScreen(this, ScreenNames.BALANCE, getClass(), new Bundle());
    }

    /**
     * The waiting overlay appears before the request starts. Work runs on the io scheduler and
     * both outcomes run on the main thread, where they touch views. The subscription is kept so
     * that destroying the activity disposes it.
     */
    private void requestInvoice(CreateInvoiceParam param) {
        showWaitProgress();

        final Disposable disposable = PaymentCoordinator.getInstance().createInvoiceSingle(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onInvoiceSuccess, this::onInvoiceError);

        disposables.add(disposable);
    }

    /**
     * updateView is called after each title change so the top bar redraws.
     */
    private void setTitleRes(final int resId) {
        topBarView.setTitle(getString(resId));
        topBarView.updateView();
    }

    private void showWaitProgress() {
        waitProgressShadow.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.VISIBLE);
        waitProgressTitle.setVisibility(View.VISIBLE);
        waitProgressMsg.setVisibility(View.VISIBLE);
    }

    /**
     * applyChanges follows the property setters. The top bar click goes through onBackPressed, so
     * it obeys the same order as the hardware back key.
     */
    private void setupTopBar() {
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisible(true, false);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.applyChanges();
        topBarView.setClickListener(v -> onBackClick(v));
    }

    @Override
    public void onInvoiceConfirm() {
        if (!hasEmail()) {
            final PositionListener resultDialog = new PositionListener(PositionListener.ResultType.NO_MAIL_ERROR);
            resultDialog.setListener(this);
            resultDialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }

        final double amount = invoiceView.getValue();
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null && amount > 0.d) {
            requestInvoice(new CreateInvoiceParam(clientInfo.getId(), amount));
        }
    }

    @Override
    public void onInvoiceReset() {
        invoiceView.clearInput();
    }

    @Override
    public void onInvoiceClosed() {

    }

    @Override
    public void onInvoiceAction(final boolean showAuth, final boolean isAuthNeeded) {
        if (invoiceView == null) return;

        if (isAuthNeeded) {
            AuthActivity.start(this, false);
        } else if (showAuth) {
            final double amount = invoiceView.getValue();
            final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            if (clientInfo != null && amount > 0.d) {
                requestInvoice(new CreateInvoiceParam(clientInfo.getId(), amount));
            }
        } else {
            hideInvoice();
            invoiceView.resetState();
        }
    }

    @Override
    public void onInvoiceRequest() {
        if (!hasEmail()) {
            final PositionListener resultDialog = new PositionListener(PositionListener.ResultType.NO_MAIL_ERROR);
            resultDialog.setListener(this);
            resultDialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }

        animating = true;

        invoiceContainer.setAlpha(0f);
        invoiceContainer.setVisibility(View.VISIBLE);
        amountBackground.setAlpha(0f);
        amountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceView.setAlpha(0f);
        invoiceView.setVisibility(View.VISIBLE);

        addToContainer(R.id.invoice_amnt_container, invoiceView);
        invoiceAnimator.show(createAnimationParams(null, true));
    }

    @Override
    public void onPaymentsLoaded() {

    }

    @Override
    public void onPaymentsRefresh() {

    }

    @Override
    public void onCardsChanged(boolean isUpdate) {

    }

    @Override
    public void onCardsLoaded() {

    }

    @Override
    public void onPromoStarted() {

    }

    @Override
    public void onPromoFinished() {

    }

    @Override
    public void onStateChanged(boolean isLoading, boolean afterError) {

    }

    @Override
    public void onBonusClick() {
        showBonus();
    }

    @Override
    public void onBonusBack() {
        onBackPressed();
    }

    @Override
    public void onBonusDone() {
        onBackPressed();
    }

    @Override
    public void onPromoClick() {
        showPromo();
    }

    @Override
    public void onFamilyOpen() {
        FamilyActivity.start(this, this::onFamilyDone);
    }

    @Override
    public void onFundsFillingOpen() {
        FundsFillingActivity.start(this, this::onFundsFillingDone);
    }

    @Override
    public void onSectionReset() {

    }

    /**
     * Clears the cached crew types and requirements by setting them to null in their managers.
     */
    @Override
    public void onSessionEnd() {
        CrewTypeManager.getInstance().setCrewTypes(null);
        RequirementsManager.getInstance().setRequirements(null);
        RequirementsManager.getInstance().setSelectedRequirements(null);
    }

    /**
     * Raising animating first makes back presses wait until the hide finishes.
     */
    public void hideInvoice() {
        animating = true;
        invoiceAnimator.hide(createAnimationParams(null, false));
    }

    @Override
    public void hideInvoiceAnimated() {
        final float startAlpha = 0f;
        if (amountBackground.getAlpha() > startAlpha) amountBackground.animate().alpha(startAlpha).setDuration(150).start();
        if (invoiceContainer.getAlpha() > startAlpha) invoiceContainer.animate().alpha(startAlpha).setDuration(150).start();
        if (invoiceView.getAlpha() > startAlpha) invoiceView.animate().alpha(startAlpha).setDuration(150).start();
        if (draggableContainer.getAlpha() > startAlpha) draggableContainer.animate().alpha(startAlpha).setDuration(150).start();

        new Handler().postDelayed(this::onInvoiceHidden, 150);
    }

    @Override
    public void showInvoiceAnimated() {
        final float endAlpha = 1f;
        if (amountBackground.getAlpha() < endAlpha) amountBackground.animate().alpha(endAlpha).setDuration(150).start();
        if (invoiceContainer.getAlpha() < endAlpha) invoiceContainer.animate().alpha(endAlpha).setDuration(150).start();
        if (invoiceView.getAlpha() < endAlpha) invoiceView.animate().alpha(endAlpha).setDuration(150).start();
        if (draggableContainer.getAlpha() < endAlpha) draggableContainer.animate().alpha(endAlpha).setDuration(150).start();

        new Handler().postDelayed(this::onInvoiceShown, 150);
    }

    /**
     * Uses addToContainer, while the bonus and promo views use replaceInContainer; onBackPressed
     * also calls restoreView after this when leaving those sections.
     */
    public void showPaymentMethods() {
        addToContainer(R.id.screen_container, paymentView);
        currentSection = Section.PAYMENT;
        setTitleRes(R.string.nav_item_payments_methods);
    }

    @Override
    public void openAddCard(String url) {
        AddCardActivity.start(this, url);
    }

    @Override
    public void onInvoiceDismissed() {
        // Hides only when the container is showing, so a dismiss with the panel already gone
        // starts no animation.
        if (invoiceContainer.getVisibility() == View.VISIBLE) hideInvoice();
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onBackPressed() {
        if (animating) return;

        if (invoiceVisible) hideInvoice();
        else if (currentSection != null && (currentSection == Section.BONUS|| currentSection == Section.PROMO)) {
            showPaymentMethods();
            restoreView(paymentView);
        } else super.onBackPressed();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			// Cards reload only for RESULT_OK with request code REQUEST_ADD_CARD.
			if (requestCode == AddCardActivity.REQUEST_ADD_CARD) {
				paymentView.reloadCards();
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }
        ThemeUtils.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        initViews();
        setupTopBar();
        showPaymentMethods();
        logBalanceOpen();
        initInvoiceView();
        setTouchListeners();
        initWaitProgress();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        if (paymentView != null) {
            paymentView.release();
            paymentView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paymentView != null) {
            paymentView.refreshBalance();
            paymentView.refreshPayments();
            final PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
            if(paymentCoordinator.hasCardsUpdate() || paymentCoordinator.hasPaymentsUpdate()){
                paymentView.reloadCards();
                paymentCoordinator.setCardsUpdate(false);
                paymentCoordinator.setPaymentsUpdate(false);
            }
        }
        sendScreenOpened();
    }
    /*
     * Enum section type
     * */
    private enum Section {
        /**
         * PAYMENT is the starting section; PROMO and BONUS are the two sections that back returns
         * from to PAYMENT.
         */
        PAYMENT, PROMO, BONUS
    }
}
