package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import addressmodels.FavoriteAddress;

/**
 * An address field that shows an address without letting it be typed: the compact field of the
 * address menu (COMBO_ADDR, one line) or a row of the route list (TRACK_LIST, with a subtitle and
 * a drag handle).
 */
public class CompoundSimpleTextView extends AddressPresentationView {

    @Keep
    public enum DisplayMode {
        COMBO_ADDR, TRACK_LIST
    }

    private DisplayMode displayMode = DisplayMode.COMBO_ADDR;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView dragHandle;

    public CompoundSimpleTextView(Context context) {
        super(context);
        init();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        iconView = findViewById(R.id.compound_address_icon);
        titleView = findViewById(R.id.compound_address_title);
        subtitleView = findViewById(R.id.compound_address_subtitle);
        dragHandle = findViewById(R.id.compound_drag_handle);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Shows the order's address; an empty one shows the placeholder.
     */
    public void setInitialAddress(AddressBeforeCreating initialAddress) {
        setAddress(initialAddress != null && !initialAddress.isEmptyAddress() ? new FavoriteAddress(initialAddress) : null);
        setSelectedAddress(null);
    }

    /**
     * Locks the field: it cannot take the focus and is drawn faded.
     */
    public void disableInteraction() {
        setInteractable(false);
        setAlpha(0.5f);
    }

    @Override
    public void setInteractable(boolean interactable) {
        super.setInteractable(interactable);
        if (interactable) {
            setAlpha(1f);
        }
    }

    /**
     * The handle a route row is dragged by.
     */
    public View getDraggableView() {
        return dragHandle;
    }

    @Override
    public void refreshViews() {
        iconView.setImageResource(getTypeIcon());
        if (hasShownAddress()) {
            titleView.setText(getShownTitle());
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            titleView.setText(getPlaceholder());
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
        String subtitle = hasShownAddress() ? getShownSubtitle() : null;
        boolean showSubtitle = displayMode == DisplayMode.TRACK_LIST && !TextUtils.isEmpty(subtitle);
        subtitleView.setText(showSubtitle ? subtitle : null);
        subtitleView.setVisibility(showSubtitle ? VISIBLE : GONE);
        titleView.setSingleLine(displayMode == DisplayMode.COMBO_ADDR);
        if (displayMode == DisplayMode.COMBO_ADDR) {
            dragHandle.setVisibility(GONE);
        }
    }
}
