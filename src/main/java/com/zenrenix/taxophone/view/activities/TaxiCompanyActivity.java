/*
 * Shows a taxi company's details: name, phones, website, email, icon and a description, which is
 * rendered either as HTML in a WebView or as linked text. onCreate binds the views, resolves the
 * city and service from VtmGroupManager, and loads the company from the DistanceSettings cache or
 * the network. It then parses an optional departure address from the intent and sets the phone's
 * enabled state from the call-back wait timeout. The static launchedWithoutDeparture flag is set
 * by the start methods before the activity exists, and it decides whether the select button can
 * appear. The RxJava subscriptions for the company fetch, the call-back request and the timer all
 * go into one CompositeDisposable, which is disposed in onDestroy.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToController;

import analytics.AnalyticsTracker;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.EllipsizedTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import distance.DistanceSettings;

import helpers.ExternalLinkOpener;
import df.DeviceUtils;
import util.MessageFormatter;
import utils.PhoneDialer;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import app.vtm.VtmGroupManager;

import java.util.concurrent.TimeUnit;

import settings.AppSettings;

import options.FeatureOptions;

import location.LocationManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import schedulers.IoScheduler;

import reporting.ErrorReporter;

import io.reactivex.Completable;

import client.ClientInfoManager;

import mainthread.MainScheduler;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import app.map.presets.ThemeUtils;

import topbar.BackgroundType;

import app.order.OrderController;

import screens.ScreenNames;

public class TaxiCompanyActivity extends OrdersCounterActivity implements WebFragment.Callbacks{

    /**
     * Computed once when the class loads, so TaxophoneApplication.instance() must already exist by
     * then. getDimension returns pixels as a float, and the cast truncates it, so 48.7 px becomes
     * 48.
     */
    private static final int companyIconSize = (int)(TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie));

    /**
     * Static, so it outlives any one instance and the most recent start call wins. A copy
     * re-created by onConfigurationChanged still sees the value from its original launch.
     */
    private static boolean launchedWithoutDeparture;

    private EllipsizedTextView nameView;
    private TextView phoneView;
    private TextView websiteView;
    private TextView emailView;
    private TextView infoView;
    private WebView descriptionWebView;
    private ImageView iconView;
    private Button selectButton;
    private ProgressBar iconProgressBar;
    private View screenRoot;

    /**
     * Stays null until refreshCompany or onCompanyLoaded sets it. The click listeners that read it
     * are attached only in bindCompanyData, which runs after it is set.
     */
    private TaxiCompany taxiCompany;
    private CityInfo cityInfo;
    private VtmInfo vtmInfo;
    private AddressBeforeCreating departureAddress;
    /**
     * Evaluated during field initialisation, before onCreate. wrapDescriptionHtml later uses it as
     * a String.format pattern with the description as the argument.
     */
    private final String htmlTemplate = loadHtmlTemplate();

    /**
     * Collects every subscription made here so that onDestroy can cancel fetches, call-back
     * requests and timers together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onBackPressed() {

        // With the limited flag set by startWithDeparture, back opens SelectVtmActivity and
        // finishes this screen. The default back handling below still runs afterwards.
        if(VtmGroupManager.getInstance().isLimitedRequested()){
            SelectVtmActivity.startInitial(this);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);
        screenRoot = findViewById(R.id.screen_root);
        // The views must be bound before initCompanyData, because setupSelectButton touches
        // selectButton and bindCompanyData fills the text views. checkCallBackState comes last
        // because it changes phoneView.
        setupTopBar();
        bindViews();
        initCompanyData();
        departureAddress = parseDepartureAddress();
        checkCallBackState();
    }

    /**
     * If the manager reports it is initialised, the selected city and service are taken and the
     * flag is cleared, so later screens fall back to findCurrentVtm. Otherwise only vtmInfo is
     * filled and cityInfo stays null. The listener is attached even when the button is hidden.
     */
    private void setupSelectButton(){
        final VtmGroupManager manager = VtmGroupManager.getInstance();
        if(manager.isInitialized()) {
            cityInfo = manager.getSelectedCity();
            vtmInfo = manager.getSelectedVtm();
            manager.setInitialized(false);
        } else {
            vtmInfo = manager.findCurrentVtm();
        }
        boolean showSelectButton = isSelectable();
        // The button shows only when the screen was launched with a departure address and at least
        // one of city or service is known.
        showSelectButton = showSelectButton && (cityInfo != null || vtmInfo != null);
        selectButton.setVisibility(showSelectButton ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(view -> onSelectButtonClick(manager, view));
        setSelectButtonText();
    }

    private void setupTopBar(){
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setBackButtonVisible(true, false);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.setShouldShowTitle(true);
        topBar.updateLayout();
        topBar.setTitle(getString(R.string.nav_item_about_company));
        topBar.setClickListener(view -> onTopBarBackClick(view));
        // applyChanges comes after all the setters so the bar redraws once with the final
        // settings.
        topBar.applyChanges();
    }

    private void bindViews(){
        nameView = findViewById(R.id.taxi_company_name);
        phoneView = findViewById(R.id.taxi_company_phone);
        websiteView = findViewById(R.id.taxi_company_website);
        emailView = findViewById(R.id.taxi_company_email);
        infoView = findViewById(R.id.taxi_company_info);
        iconView = findViewById(R.id.taxi_company_icon);
        selectButton = findViewById(R.id.taxi_company_select_button);
        iconProgressBar = findViewById(R.id.vtm_icon_load_wait_bar);
        descriptionWebView = findViewById(R.id.taxi_company_view);
    }

    /**
     * Delivery or bus crew types force a fresh crew-type choice on the next screen. A departure
     * address with coordinates takes the early path: it stores the city and service with the
     * store/saved variants, saves settings, and hands the address JSON to applyAddress without
     * leaving for InitialActivity.
     */
    private void onSelectButtonClick(VtmGroupManager manager, View view){
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if(type != null && (type.isDeliveryType() || type.isBusType())) {
            CrewTypeManager.getInstance().setCrewTypeSelectionRequired(true);
        }
        if(departureAddress != null && departureAddress.withCoordinates()) {
            // Serialised before the selection calls, so the JSON reflects the address as parsed
            // from the intent.
            final String departureString = new Gson().toJson(departureAddress);
            if(cityInfo != null){
                VtmGroupManager.getInstance().selectCityAndStore(cityInfo);
            }
            if(vtmInfo != null){
                VtmGroupManager.getInstance().selectSavedVtm(vtmInfo);
            }
            AppSettings.getInstance().save();
            applyAddress(departureString);
            return;
        }

        // Confirmation is needed only when a current service exists, it differs from the chosen
        // one, and orders are open. Example: current A, chosen B, 2 orders → confirm first. Same
        // service or 0 orders → go straight on.
        if (manager.findCurrentVtm() != null
                && !manager.findCurrentVtm().equals(vtmInfo)
                && OrderController.getInstance().getOrdersCount() > 0) {
            runAfterConfirmation(this::proceedToInitial);
        } else {
            // Only this branch stops and resets location before moving on; the confirmed branch
            // leaves location untouched.
            LocationManager.getInstance().stopUpdates();
            LocationManager.getInstance().resetLocation();
            proceedToInitial();
        }
    }

    private void onTopBarBackClick(View view){
        onBackPressed();
    }

    /**
     * Required by WebFragment.Callbacks; this screen does nothing when a page loads or fails.
     */
    @Override
    public void onPageLoaded() {

    }

    @Override
    public void onPageError() {

    }

    private void initCompanyData(){
        setupSelectButton();
        refreshCompany();
    }

    private PhoneCallBackWaitDialog.Listener createCallBackListener(){
        return this::onCallBackTypeSelected;
    }

    /**
     * Returns null when there is no intent or no extra. Otherwise it parses the JSON that
     * startWithDeparture put under DEPARTURE_STRING, and Gson throws if that JSON is malformed.
     */
    private AddressBeforeCreating parseDepartureAddress(){

        final Intent intent = getIntent();
        if(intent == null){
            return null;
        }

        final String departureString = intent.getStringExtra("DEPARTURE_STRING");
        if(!TextUtils.isEmpty(departureString)) {
            return new Gson().fromJson(departureString, AddressBeforeCreating.class);
        }
        return null;
    }

    /**
     * Choosing the dispatcher option, when the start is not within a minute, re-enables the phone
     * at once. Any other choice leaves it disabled until the call-back timer fires.
     */
    private void onCallBackTypeSelected(PhoneCallBackWaitDialog.Type type){
        if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !VtmGroupManager.getInstance().isStartWithinMinute()){
            setPhoneEnabled(true);
        }
    }

    /**
     * A timeout of 1..60 seconds disables the phone until the timer fires. Null, zero or negative
     * values, and more than 60, enable it at once. Example: 30 keeps the phone disabled for 30 s.
     */
    private void checkCallBackState(){
        Long maxSecondsTimeout = getCallBackWaitSeconds();
        if (maxSecondsTimeout == null ||
                maxSecondsTimeout <= 0 || maxSecondsTimeout > 60){
            setPhoneEnabled(true);
        } else {
            setPhoneEnabled(false);
            // startCallBackTimer reads the same timeout again, so it takes its timer branch here.
            startCallBackTimer();
        }
    }

    private boolean isSelectable() {
        return !launchedWithoutDeparture;
    }

    /**
     * Both the feature option and DistanceSettings must allow a call back.
     */
    private boolean canCallBack(){
        if (FeatureOptions.getInstance().isCallBackEnabled()){
            return DistanceSettings.getInstance().isCallBackAvailable();
        }
        return false;
    }

    /**
     * Sends a call-back request for the client's id on the IO scheduler and handles the result on
     * the main thread. Success shows the wait dialog; failure goes to onCompanyLoadError, which
     * re-enables the phone that onPhoneClick disabled.
     */
    private void requestCompanyInfo(ClientInfo clientInfo){
        final Disposable disposable = DistanceSettings.getInstance().requestCallBack(clientInfo.getId())
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onCallBackRequested,
                        this::onCompanyLoadError);
        disposables.add(disposable);
    }

    /**
     * Uses selectCity/selectVtm rather than the store variants used in the departure path, then
     * saves settings. Finishing removes this screen from the back stack so InitialActivity
     * replaces it.
     */
    private void proceedToInitial() {
        if(cityInfo != null){
            VtmGroupManager.getInstance().selectCity(cityInfo);
        }
        if(vtmInfo != null){
            VtmGroupManager.getInstance().selectVtm(vtmInfo);
        }
        AppSettings.getInstance().save();
        // The cancelled flag is cleared only when limited mode will not be shown.
        if(!VtmGroupManager.getInstance().shouldShowLimitedMode()) {
            JaldaToController.getInstance().setCancelled(false);
        }
        InitialActivity.start(this);
        finish();
    }

    /**
     * Reached when a call-back request fails. The phone is re-enabled whether or not the screen is
     * visible, but the snackbar appears only while the screen is active.
     */
    private void onCompanyLoadError(Throwable throwable){
        setPhoneEnabled(true);
        if(isScreenActive()){
            showSnackbar(screenRoot, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorReporter.getInstance().report(throwable);
    }

    private void onCallBackRequested(){
        if(isScreenActive()){
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallBackListener());
        }
        // The timer starts even when the dialog is skipped, so the phone still becomes enabled
        // again.
        startCallBackTimer();
    }

    private void onCallBackTimeout(){
        VtmGroupManager.getInstance().clearStoredGeoData();
        setPhoneEnabled(true);
    }

    /**
     * An out-of-range timeout does at once what onCallBackTimeout does later: it clears stored geo
     * data and enables the phone. Example: 45 waits 45 s, then calls onCallBackTimeout on the main
     * thread.
     */
    private void startCallBackTimer(){
        Long maxSecondsTimeout = getCallBackWaitSeconds();
        if (maxSecondsTimeout == null ||
                maxSecondsTimeout <= 0 || maxSecondsTimeout > 60){
            VtmGroupManager.getInstance().clearStoredGeoData();
            setPhoneEnabled(true);
            return;
        }

        final Disposable disposable = Completable.timer(maxSecondsTimeout, TimeUnit.SECONDS)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onCallBackTimeout);
        disposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // Disposing before super keeps pending fetches and timers from touching views after
        // destruction. Anything added to the composite after this is disposed immediately.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openScreenOnResume();
    }

    private void openScreenOnResume(){
        // Runs on every resume, so returning from another app is tracked again.
        AnalyticsTracker.getInstance().trackScreen(this, ScreenNames.TAXI_COMPANY, this.getClass(), new Bundle());
    }

    /**
     * Static so refreshCompany can pass it as a method reference for fetch errors.
     */
    private static void logError(Throwable throwable){
        ErrorReporter.getInstance().report(throwable);
    }

    private void onCompanyLoaded(TaxiCompany company) {
        // A null company leaves the views as they were.
        if(company != null) {
            taxiCompany = company;
            bindCompanyData();
        }
    }

    /**
     * Does nothing when no service is known, so the company views keep their layout defaults.
     * shouldUpdateTaxiCompany picks between a network fetch and the cached copy. The map step runs
     * after observeOn, so it executes on the main thread.
     */
    private void refreshCompany(){
        if(vtmInfo != null){
            final DistanceSettings companySettings = DistanceSettings.getInstance();
            final TaxiCompanyTimestamped timestamped = companySettings.getTimestampedCompany(vtmInfo);
            if(DistanceSettings.shouldUpdateTaxiCompany(timestamped, vtmInfo)) {
                ErrorReporter.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");
                disposables.add(companySettings.fetchTaxiCompany(vtmInfo.getKey())
                        .subscribeOn(IoScheduler.get())
                        .observeOn(MainScheduler.get())
                        .map(TaxiCompanyTimestamped::getTaxiCompany)
                        .subscribe(this::onCompanyLoaded,
                                TaxiCompanyActivity::logError));
            } else {
                // The cached copy is marked as checked and bound only if it holds a company.
                companySettings.setCacheState(CacheableData.CacheDataType.CACHE_CHECKED, vtmInfo);
                final TaxiCompany company = timestamped.getTaxiCompany();
                if(company != null) {
                    taxiCompany = company;
                    bindCompanyData();
                }
            }
        }
    }

    private void bindCompanyData(){

        // Only the name comes from vtmInfo; the other fields come from taxiCompany.
        if(vtmInfo != null){
            nameView.setMaxLines(3);
            nameView.setText(vtmInfo.getCompanyName());
        }

        final String website = taxiCompany.getUrl();
        final String email = taxiCompany.getEmail();
        final String iconPath = taxiCompany.getIconPath();
        final String phone = getPhoneDisplayText();

        // Each empty value hides its view. The underline flag is OR-ed in so that existing paint
        // flags are kept.
        phoneView.setText(phone);
        phoneView.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        websiteView.setText(website);
        websiteView.setVisibility(TextUtils.isEmpty(website) ? View.GONE : View.VISIBLE);
        websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailView.setText(email);
        emailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        loadIcon(iconPath);
        // Must follow setText on phoneView, because bindPhone builds its clickable spans from the
        // text already shown.
        bindPhone();
        bindWebsiteClick();
        bindEmailClick();
        bindDescription();
    }

    /**
     * The client's dispatcher phone wins when it is non-empty. Otherwise the company phones are
     * formatted and joined one per line; for example, two numbers become "111" and "222" on
     * separate lines. Without a line.separator property the result is empty.
     */
    private String getPhoneText() {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if(clientInfo != null){
            String clientPhone = clientInfo.getDispatcherPhone();
            if(!clientPhone.isEmpty()){
                return clientPhone;
            }
        }

        String lineSeparator = System.getProperty("line.separator");
        if (lineSeparator == null){
            return "";
        }
        return TextUtils.join(lineSeparator, PhoneDialer.formatPhones(taxiCompany.getPhone()));
    }

    /**
     * With no phone to show and call back available, the call-back label appears in place of a
     * number, and bindPhone makes it tappable.
     */
    private String getPhoneDisplayText(){
        String phone = getPhoneText();
        if ((phone == null || phone.isEmpty()) && canCallBack()){
            return getString(R.string.about_company_call_back);
        }
        return phone;
    }

    /**
     * The icon is made INVISIBLE rather than GONE so it keeps its layout space while the progress
     * bar shows. The listener swaps them back. Disk caching is off, so each load fetches the image
     * again. An empty path shows the launcher icon with no progress bar.
     */
    private void loadIcon(String iconPath){
        if(!TextUtils.isEmpty(iconPath)){
            iconView.setVisibility(View.INVISIBLE);
            iconProgressBar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(iconPath)
                    .override(companyIconSize, companyIconSize)
                    .listener(createImageListener())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .error(R.drawable.ic_launcher)
                    .into(iconView);
        } else {
            iconView.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * Disabled means no focus, no clicks and 40% opacity. The click listener itself is kept.
     */
    private void setPhoneEnabled(boolean enabled){
        phoneView.setFocusable(enabled);
        phoneView.setClickable(enabled);
        phoneView.setEnabled(enabled);
        phoneView.setAlpha(enabled ? 1.0f : 0.4f);
    }

    private void bindPhone(){
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // In call-back mode the whole view is one tap target that requests a call back.
        if(canCallBack() && clientInfo != null){
            phoneView.setFocusable(true);
            phoneView.setClickable(true);
            phoneView.setOnClickListener(view -> onPhoneClick(clientInfo, view));
        } else {
            final String text = phoneView.getText().toString();
            if (TextUtils.isEmpty(text)){
                return;
            }
            SpannableString spannable = new SpannableString(text);
            final String separator = System.getProperty("line.separator");
            if (separator != null) {
                // Each line becomes its own span that dials that number. For example, "111\n222"
                // gets spans 0–3 and 4–7. indexOf finds the first match, so a repeated number is
                // spanned at its first position each time, and an unmatched piece falls back to
                // covering the whole text.
                for (String phoneNumber : text.split(separator)) {
                    final ClickableSpan span = new ClickableSpan() {

                        @Override
                        public void onClick(@NonNull View view) {
                            PhoneDialer.dial(TaxiCompanyActivity.this, phoneNumber);
                        }

                        @Override
                        public void updateDrawState(@NonNull final TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.vtm_ino_links_color));
                        }
                    };
                    int start = text.indexOf(phoneNumber);
                    if (start < 0) {
                        spannable.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannable.setSpan(span, start, start + phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // LinkMovementMethod is needed for the spans to receive taps.
                phoneView.setMovementMethod(LinkMovementMethod.getInstance());
                phoneView.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }
    }

    private void onPhoneClick(ClientInfo clientInfo, View view){
        // Nothing happens unless calling the driver is enabled. Online, the phone is disabled
        // while a call back is requested. Offline, the current service's dispatcher is dialled
        // directly.
        if(OrderController.getInstance().isCallDriverEnabled()){
            if(isNetworkAvailable()){
                setPhoneEnabled(false);
                requestCompanyInfo(clientInfo);
            } else {
                final VtmInfo currentVtm = VtmGroupManager.getInstance().findCurrentVtm();
                PhoneDialer.dial(this, DistanceSettings.getInstance().getDispatcherPhone(currentVtm));
            }
        }
    }

    private void bindWebsiteClick(){
        websiteView.setOnClickListener(this::onWebsiteClick);
    }

    private void onWebsiteClick(View view){
        String link = taxiCompany.getUrl();
        if (TextUtils.isEmpty(link)){
            return;
        }
        if (!link.startsWith("http")){
            link = "http://" + link;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e){
            // Shown when no app can open the link.
            showToast(R.string.activity_taxi_company_no_browser);
        }
    }

    private void bindEmailClick(){
        emailView.setOnClickListener(this::onEmailClick);
    }

    private void onEmailClick(View view){
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The recipient is added only when non-empty; the message/rfc822 type limits the chooser
        // to email-capable apps.
        if (!TextUtils.isEmpty(taxiCompany.getEmail())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{taxiCompany.getEmail()});
        }
        intent.setType("message/rfc822");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e){
            showToast(R.string.activity_taxi_company_no_email_client);
        }
    }

    /**
     * MessageFormatter.isHtml picks the renderer, and only the matching view is made visible. An
     * empty description hides both views.
     */
    private void bindDescription(){
        final String description = taxiCompany.getDescription();
        if(!TextUtils.isEmpty(description)) {
            if (MessageFormatter.isHtml(description)) {
                showHtmlDescription(description);
                descriptionWebView.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            } else {
                showTextDescription(description);
                infoView.setVisibility(View.VISIBLE);
                descriptionWebView.setVisibility(View.GONE);
            }
        } else {
            infoView.setVisibility(View.GONE);
            descriptionWebView.setVisibility(View.GONE);
        }
    }

    private void showHtmlDescription(String description){
        descriptionWebView.getSettings().setJavaScriptEnabled(true);
        descriptionWebView.getSettings().setDomStorageEnabled(true);
        descriptionWebView.getSettings().setBuiltInZoomControls(true);
        descriptionWebView.getSettings().setDisplayZoomControls(false);
        descriptionWebView.getSettings().setUseWideViewPort(true);
        descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A scale of 0 leaves the WebView's default scaling in place. Together with the wide
        // viewport and zoom, this lets wide HTML fit the screen. The null base URL means relative
        // links have no origin to resolve against.
        descriptionWebView.setInitialScale(0);
        descriptionWebView.setWebChromeClient(new WebChromeClient());
        descriptionWebView.setWebViewClient(createWebViewClient());
        descriptionWebView.loadDataWithBaseURL(null, wrapDescriptionHtml(description), "text/html", "utf-8", null);
    }

    private String loadHtmlTemplate(){
        return MessageFormatter.getHtmlTemplate();
    }

    /**
     * A description containing "<body>" is treated as a full document and only gets a style
     * prepended, with theme colours placed inside the img rule: dark theme gives background
     * #333333 and text #ffffff. Other text is inserted into htmlTemplate through String.format.
     */
    private String wrapDescriptionHtml(String description) {
        if (!TextUtils.isEmpty(description)) {
            if(description.contains("<body>")){
                String bgColor = DeviceUtils.isDarkTheme()?"#333333":"#ffffff";
                String textColor = DeviceUtils.isDarkTheme()?"#ffffff":"#333333";
                return "<style>img{display: inline;height: auto;max-width: 100%;background-color:"+bgColor+";color: "+textColor+";}</style>"+description;
            }
            return "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + String.format(htmlTemplate, description);
        }
        return "";
    }

    /**
     * Every non-empty URL returns true, so the WebView never navigates itself. Links are sent by
     * prefix to ExternalLinkOpener, and a URL matching no prefix (e.g. "ftp:") is dropped. A null
     * or empty URL returns false and is left to the WebView.
     */
    private WebViewClient createWebViewClient(){
        return new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url == null || url.isEmpty()){
                    return false;
                }
                final ErrorReporter errorReporter = ErrorReporter.getInstance();
                if (url.startsWith("tel:")) {
                    ExternalLinkOpener.openPhone(TaxiCompanyActivity.this, url);
                } else if (url.startsWith("mailto")) {
                    ExternalLinkOpener.openEmail(TaxiCompanyActivity.this, url);
                } else if (url.startsWith("callto:")) {
                    ExternalLinkOpener.openCallTo(TaxiCompanyActivity.this, url, errorReporter);
                } else if(url.startsWith("intent") || url.startsWith("market")){
                    ExternalLinkOpener.openIntent(TaxiCompanyActivity.this, url, errorReporter);
                } else if (url.startsWith("http")) {
                    ExternalLinkOpener.openLink(TaxiCompanyActivity.this, url, errorReporter);
                }
                return true;
            }
        };
    }

    /**
     * Both callbacks return false, so Glide still finishes on its own. On failure it applies the
     * ic_launcher error drawable; on success it sets the image with the crossfade. The callbacks
     * only restore the icon and progress bar visibility.
     */
    private RequestListener<Drawable> createImageListener(){
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                iconProgressBar.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxiCompanyActivity.this, R.drawable.ic_launcher));
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                try {
                    iconProgressBar.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
                return false;
            }
        };
    }

    private void showTextDescription(@NonNull String description){
        final int color = ContextCompat.getColor(this, R.color.hyperlink_highlight_color);
        // This colour shows briefly on a link while it is being tapped.
        infoView.setHighlightColor(color);
        infoView.setText(buildLinkedInfo(description), TextView.BufferType.SPANNABLE);
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Spannable buildLinkedInfo(@Nullable String description){
        if (description == null || description.isEmpty()) {
            return new SpannableString("");
        }
        SpannableString spannable = new SpannableString(description);
        for (String token : description.split("\\s")){
            if (token.trim().startsWith("https:")){
                ClickableSpan c = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // The application context is used to open the URL; if no browser is
                        // available, a snackbar is shown on this screen instead.
                        MessageFormatter.openUrl(getApplicationContext(), token.trim(), this::showNoBrowser);
                    }

                    @Override
                    public void updateDrawState(@NonNull final TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.hyperlink_color));
                    }

                    private void showNoBrowser(){
                        showSnackbar(screenRoot, R.string.activity_taxi_company_no_browser, false);
                    }
                };
                int start = description.indexOf(token.trim());
                spannable.setSpan(c, start, start + token.trim().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * The static flag and the limited-requested state are set before the intent is sent, so the
     * new activity sees them in onCreate. An empty departure string adds no extra, and
     * parseDepartureAddress then returns null.
     */
    public static void startWithDeparture(Context context, String departureString){

        launchedWithoutDeparture = false;
        VtmGroupManager.getInstance().setLimitedRequested(true);

        final Intent intent = new Intent(context, TaxiCompanyActivity.class);
        if (departureString != null && !departureString.isEmpty()) {
            final Bundle extras = new Bundle();
            extras.putString("DEPARTURE_STRING", departureString);
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * Hides the select button and clears the limited flag, so back falls through to the default
     * handling.
     */
    public static void startWithoutDeparture(Context context){
        launchedWithoutDeparture = true;
        VtmGroupManager.getInstance().setLimitedRequested(false);
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    /**
     * Opens the screen from the app menu: the current service's company, nothing to select.
     */
    public static void start(Context context){
        startWithoutDeparture(context);
    }

    private void setSelectButtonText(){
        // Guarded because this could run before bindViews assigns the button.
        if(selectButton != null) {
            selectButton.setText(R.string.activity_taxi_company_select_button);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final DarkMode selectedMode = AppSettings.getInstance().getDarkMode();
        // SYSTEM follows both night states. DARK reacts only to night and WHITE only to day; any
        // other combination changes no setting. Example: DARK while the system turns to day
        // changes no setting, yet still refreshes and recreates.
        if(selectedMode == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (selectedMode == DarkMode.DARK) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {

                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (selectedMode == DarkMode.WHITE) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {

                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }
        ThemeUtils.refresh();
        super.onConfigurationChanged(newConfig);
        // Recreating always rebuilds the screen through onCreate, and the old instance's
        // subscriptions are disposed in onDestroy.
        this.recreate();
    }
}
