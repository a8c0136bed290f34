/*
 * Shows the promo section of the balance screen and keeps it in step with the server. When
 * attached, it first fills the code and status lines from MapConfig's current state and then asks
 * for the promo status. A successful status redraws those lines and fetches the client's code
 * list, which fills promoCodes, the list the adapter shows. A tapped or typed code goes to the
 * server through checkCode, and an accepted answer runs loadStatus again, so the section refreshes
 * itself. Every subscription sits in one CompositeDisposable that is cleared on detach, so no
 * callback runs after the view leaves the window.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapters.PromoCodeAdapter;

import client.ClientInfoManager;
import config.MapConfig;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import settings.AppSettings;

/**
 * The promo section of the balance screen: the promo code or referral code in use and its state,
 * and the client's codes, one of which a tap applies, or a code typed in (the server checks it).
 * Each time it is shown it asks the server for the client's promo status and codes.
 */
public class PromoView extends LinearLayout {
    private final TextView codeView;
    private final TextView statusView;
    private final PromoCodeAdapter codesAdapter;
    /**
     * Handed to the adapter once in the constructor; afterwards it is only cleared and refilled in
     * place, each time followed by notifyDataSetChanged.
     */
    private final List<PromoCode> promoCodes = new ArrayList<>();
    /**
     * Cleared rather than disposed on detach, because a disposed CompositeDisposable would at once
     * dispose whatever a later re-attach adds.
     */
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
        RecyclerView codesList = findViewById(R.id.promo_view_codes);
        codesList.setLayoutManager(new LinearLayoutManager(context));
        codesAdapter = new PromoCodeAdapter(context);
        codesAdapter.setPromoCodes(promoCodes);
        codesAdapter.setOnItemClickListener(this::applyCode);
        codesList.setAdapter(codesAdapter);
        EditText input = findViewById(R.id.promo_view_input);
        // The listener returns applyTypedCode's result, which is always true, so every editor
        // action is consumed, including one on blank input.
        input.setOnEditorActionListener((view, actionId, event) -> applyTypedCode(view.getText().toString().trim()));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs before the request so the section shows the state already held while the status
        // loads.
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
        // Without client info, nothing is requested and onPromoStarted is not called, so the
        // listener never gets an unmatched onPromoFinished.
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
        // The loaded status value is ignored: showCodes reads MapConfig again, and the client is
        // fetched anew, with loadCodes returning if it is null.
        loadCodes(ClientInfoManager.getInstance().getClientInfo());
        if (listener != null) {
            listener.onPromoFinished();
        }
    }

    private void onStatusFailed(Throwable error) {
        // A failed status still ends with onPromoFinished, closing the started/finished pair; the
        // code list is not requested.
        ErrorReporter.getInstance().report(error);
        if (listener != null) {
            listener.onPromoFinished();
        }
    }

    private void loadCodes(ClientInfo client) {
        if (client == null) {
            return;
        }
        disposables.add(MapConfig.getInstance().loadPromoCodes(client.getId())
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::showPromoCodes, ErrorReporter.getInstance()::report));
    }

    private void showPromoCodes(JsonObject answer) {
        JsonElement codes = answer.get("codes");
        // The list is emptied even when the answer has no usable array. For example, {"codes":
        // null} gives a JsonNull, isJsonArray is false, and the list stays empty.
        promoCodes.clear();
        if (codes != null && codes.isJsonArray()) {
            promoCodes.addAll(new Gson().<List<PromoCode>>fromJson(codes, new TypeToken<List<PromoCode>>() { }.getType()));
        }
        codesAdapter.notifyDataSetChanged();
    }

    /**
     * The server checks the tapped code: an applied one shows as the code in use, a refused one
     * gets the server's reason.
     */
    private void applyCode(int position) {
        // Guards against a position from a stale row after the list was refilled.
        if (position < 0 || position >= promoCodes.size()) {
            return;
        }
        checkCode(promoCodes.get(position).getCode());
    }

    /**
     * A typed code waits in the settings, where the main screen's start looks for one, until the
     * server answers it.
     */
    private boolean applyTypedCode(String code) {
        if (!code.isEmpty()) {
            // Stored before the request and cleared only in onCodeChecked, so if the request fails
            // with an error, the code stays pending.
            AppSettings.getInstance().setPendingPromoCode(code);
            checkCode(code);
        }
        return true;
    }

    private void checkCode(String code) {
        disposables.add(MapConfig.getInstance().requestCode(code)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onCodeChecked, ErrorReporter.getInstance()::report));
    }

    private void onCodeChecked(CodeResponse response) {
        AppSettings.getInstance().clearPendingPromoCode();
        // A non-null kind counts as applied. The status is reloaded so showCodes shows the new
        // code. Otherwise the server's reason is shown, or a fixed text when descr is null or
        // empty.
        if (response.getKind() != null) {
            loadStatus();
        } else {
            statusView.setText(TextUtils.isEmpty(response.descr)
                    ? getContext().getString(R.string.promo_view_code_refused) : response.descr);
        }
    }

    /**
     * The applied promo code wins over the referral code; with neither, the section says so.
     */
    private void showCodes() {
        MapConfig config = MapConfig.getInstance();
        if (config.isPromoActive()) {
            String title = config.getPromoCodeTitle();
            // A non-empty title is preferred over the raw code. For example, a title "" and a code
            // "abc" display "ABC".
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
