package com.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;

import java.util.ArrayList;
import java.util.List;

import addressmodels.FavoriteAddress;
import analytics.AnalyticsTracker;
import app.map.presets.FavoriteAddressMapPreset;
import favorites.FavoriteEditListener;
import favorites.FavoriteList;
import fragments.BaseDialogFragment;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;

/**
 * The client's favourite addresses: each under the name the client gave it, or a note that there
 * are none. Adding one shows the map: the point under the pin is geocoded, and it is saved under
 * the name typed. The address search lists the favourites first.
 */
public class FavoriteActivity extends AppCompatActivity implements FavoriteView, FavoriteView.FavoriteListener,
        FavoriteEditListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private FavoriteList favoriteList = new FavoriteList();
    private FavoriteListener listener;
    private boolean changed;
    private ListView list;
    private TextView empty;
    private View progress;
    private View addButton;
    private View editor;
    private TextView addressView;
    private EditText nameInput;
    private AbstractOrderMapView mapView;

    public static void start(Context context) {
        Intent intent = new Intent(context, FavoriteActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        setTitle(R.string.favorite_title);

        list = findViewById(R.id.favorite_list);
        empty = findViewById(R.id.favorite_empty);
        progress = findViewById(R.id.favorite_progress);
        addButton = findViewById(R.id.favorite_add);
        editor = findViewById(R.id.favorite_editor);
        addressView = findViewById(R.id.favorite_address);
        nameInput = findViewById(R.id.favorite_name);
        setListener(this);
        addButton.setOnClickListener(view -> listener.onAddClick());
        findViewById(R.id.favorite_save).setOnClickListener(view ->
                listener.onItemSelected(null, nameInput.getText().toString().trim()));
        reload();
    }

    @Override
    public void onBackPressed() {
        if (editor.getVisibility() == View.VISIBLE) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A touch on the map lets the place it comes to rest at be geocoded: each geocode turns that
     * off, and the screens that host a geocoding map turn it on again at each touch, which also
     * marks the geocode's start, so an answer asked for before it is dropped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect map = new Rect();
        if (event.getAction() == MotionEvent.ACTION_DOWN && mapView != null && mapView.getGlobalVisibleRect(map)
                && map.contains((int) event.getRawX(), (int) event.getRawY())) {
            mapView.setCanGeocodeFromMapPosition(true);
            mapView.markGeocodeStartTime();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        if (mapView != null) {
            mapView.cleanup();
        }
        super.onDestroy();
    }

    // region FavoriteView

    @Override
    public void clearItems() {
        favoriteList.clear();
        refresh();
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * The favourites of the current taxi-service group, loaded again.
     */
    @Override
    public void reload() {
        showProgress();
        disposables.add(SavedAddressesProvider.getInstance().loadFavoriteAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFavoritesLoaded, error -> {
                    ErrorReporter.getInstance().report(error);
                    hideProgress();
                    refresh();
                }));
    }

    private void onFavoritesLoaded(List<HistoryAddress> addresses) {
        FavoriteList favorites = new FavoriteList();
        for (HistoryAddress address : addresses) {
            favorites.add(new FavoriteAddress(address));
        }
        hideProgress();
        setFavoriteList(favorites);
    }

    @Override
    public void setFavoriteList(FavoriteList favoriteList) {
        this.favoriteList = favoriteList;
        refresh();
    }

    /**
     * Each favourite shows its name over its address.
     */
    @Override
    public void refresh() {
        List<String> rows = new ArrayList<>();
        for (FavoriteAddress address : favoriteList) {
            rows.add(address.getName() + "\n" + address.getSubtitleForFavorite());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        if (isEmpty()) {
            showEmptyState();
        } else {
            showList();
        }
    }

    /**
     * The favourites get no launcher shortcuts: nothing opens a favourite from one.
     */
    @Override
    public void initShortcuts(ShortcutManager shortcutManager) {
    }

    /**
     * The map to pick a new favourite's point, or the list.
     */
    @Override
    public void setEditMode(boolean editing) {
        if (editing && mapView == null) {
            mapView = new FavoriteAddressMapPreset().createMap(this, null);
            if (mapView != null) {
                mapView.setFavoriteEditListener(this);
                mapView.setCanGeocodeFromMapPosition(true);
                ((ViewGroup) findViewById(R.id.favorite_map_container)).addView(mapView);
                // The pin's tip is its bottom edge: the map geocodes the point under it.
                View pin = findViewById(R.id.favorite_pin);
                pin.getViewTreeObserver().addOnGlobalLayoutListener(() -> mapView.setPinTopMargin(pin.getBottom()));
                mapView.subscribeOrderChanges();
            }
        }
        editor.setVisibility(editing ? View.VISIBLE : View.GONE);
        addButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        if (editing) {
            SavedAddressesProvider.getInstance().setSelectedAddress(null);
            addressView.setText(null);
            nameInput.setText(null);
            hideList();
        } else {
            onHideKeyboard(nameInput);
            refresh();
        }
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public AnalyticsTracker getPresenter() {
        return AnalyticsTracker.getInstance();
    }

    @Override
    public FavoriteList getFavoriteList() {
        return favoriteList;
    }

    @Override
    public boolean isEmpty() {
        return favoriteList.isEmpty();
    }

    @Override
    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isShortcutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    @Override
    public void showEmptyState() {
        hideList();
        empty.setVisibility(View.VISIBLE);
    }

    @Override
    public void showList() {
        empty.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideList() {
        list.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
    }

    // endregion

    // region FavoriteListener

    /**
     * The favourites screen.
     */
    @Override
    public Intent createIntent(long id) {
        return new Intent(this, FavoriteActivity.class);
    }

    /**
     * Nothing is called from the favourite addresses.
     */
    @Override
    public void call() {
    }

    @Override
    public void onAddClick() {
        setEditMode(true);
    }

    /**
     * The name the client gave the point picked on the map: the favourite is saved under it.
     * Without a name or a geocoded point nothing is saved.
     */
    @Override
    public void onItemSelected(BaseDialogFragment fragment, String text) {
        AddressBeforeCreating address = SavedAddressesProvider.getInstance().getSelectedAddress();
        if (text == null || text.isEmpty() || address == null || !address.withCoordinates()) {
            return;
        }
        disposables.add(SavedAddressesProvider.getInstance().saveFavorite(address, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    changed = true;
                    setEditMode(false);
                    reload();
                }, ErrorReporter.getInstance()::report));
    }

    @Override
    public void onShowKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    @Override
    public void onHideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // endregion

    /**
     * The point under the pin, geocoded: the address the favourite is saved with.
     */
    @Override
    public void onAddressChanged(AddressBeforeCreating address) {
        addressView.setText(address.getTitle());
    }
}
