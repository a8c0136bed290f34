package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import client.ClientInfoManager;
import config.MapConfig;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import reporting.ErrorReporter;
import schedulers.IoScheduler;

/**
 * The promo section of the balance screen: the promo code or referral code in use and its state.
 * Each time it is shown it asks the server for the client's promo status.
 */
public class PromoView extends LinearLayout {
    private final TextView codeView;
    private final TextView statusView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Listener listener;

    /**
     * Told when the promo status starts and stops loading.
     */
    public interface Listener {
        void onPromoStarted();

        void onPromoFinished();
    }

    public PromoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_promo, this, true);
        setOrientation(VERTICAL);
        codeView = findViewById(R.id.promo_view_code);
        statusView = findViewById(R.id.promo_view_status);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showCodes();
        loadStatus();
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void loadStatus() {
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null) {
            return;
        }
        if (listener != null) {
            listener.onPromoStarted();
        }
        MapConfig.getInstance().prepareLoad();
        disposables.add(MapConfig.getInstance().loadPromoStatus(client.getId())
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(status -> onStatusLoaded(), this::onStatusFailed));
    }

    private void onStatusLoaded() {
        showCodes();
        if (listener != null) {
            listener.onPromoFinished();
        }
    }

    private void onStatusFailed(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (listener != null) {
            listener.onPromoFinished();
        }
    }

    /**
     * The applied promo code wins over the referral code; with neither, the section says so.
     */
    private void showCodes() {
        MapConfig config = MapConfig.getInstance();
        if (config.isPromoActive()) {
            String title = config.getPromoCodeTitle();
            codeView.setText((TextUtils.isEmpty(title) ? config.getPromoCode() : title).toUpperCase());
            statusView.setText(R.string.link_to_payment_option_promo_used_subtitle_no_value);
        } else if (config.isReferralParticipant()) {
            codeView.setText(config.getSessionReferral().toUpperCase());
            statusView.setText(config.isReferralCompleted() ? R.string.promo_view_referral_completed
                    : R.string.link_to_payment_option_promo_used_subtitle_no_value);
        } else {
            codeView.setText(R.string.link_to_payment_option_promo_title);
            statusView.setText(R.string.menu_payment_item_subtitle);
        }
    }
}
