package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import addressmodels.FavoriteAddress;
import menu.BaseMenuView;

/**
 * A field of the address menu showing one address of the order: the departure, the destination
 * or a stop. It shows the suggestion just picked if there is one, else the address set from the
 * order, else a placeholder naming the field. Setters only store; refreshViews redraws.
 */
public abstract class AddressPresentationView extends BaseMenuView {

    @Keep
    public enum AddressType {
        DEPARTURE, ARRIVAL, STOP, NONE
    }

    protected AddressType addressType = AddressType.NONE;
    protected FavoriteAddress address;
    protected SuggestedAddress selectedAddress;
    /**
     * The number shown for a stop, 1 for the first one.
     */
    protected int stopIndex;
    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;
    private String subtitle;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType != null ? addressType : AddressType.NONE;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    /**
     * The order's address; null shows the placeholder. A subtitle set by setSubtitle is dropped.
     */
    public void setAddress(FavoriteAddress address) {
        this.address = address;
        this.subtitle = null;
    }

    /**
     * A suggestion just picked, shown in place of the order's address; null shows the order's
     * address again. A subtitle set by setSubtitle is dropped.
     */
    public void setSelectedAddress(SuggestedAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
        this.subtitle = null;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * An interactable field can take the focus (an editable one, the keyboard); taps still reach
     * its click listener either way.
     */
    public void setInteractable(boolean interactable) {
        setFocusable(interactable);
    }

    /**
     * Replaces the subtitle shown under the address until another address is set.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        refreshViews();
    }

    /**
     * The address text the field shows (for an editable field, what is typed there); "" when it
     * shows none.
     */
    public String getAddressTitle() {
        String title = getShownTitle();
        return title != null ? title : "";
    }

    /**
     * Ends typing into the field. A field that cannot be edited has nothing to end.
     */
    public void finishEditing() {
    }

    /**
     * Drops what was typed and shows the stored address again. A field that cannot be edited has
     * nothing to drop.
     */
    public void cancelEditing() {
    }

    /**
     * Empties the field for a new address to be typed. A field that cannot be edited only forgets
     * its address.
     */
    public void prepareForInput() {
        setAddress(null);
        setSelectedAddress(null);
    }

    /**
     * The picked suggestion's name, else the favourite's name or the address title; null with
     * neither.
     */
    protected String getShownTitle() {
        if (selectedAddress != null) {
            return selectedAddress.getName();
        }
        if (address != null) {
            return address.isFavorite() ? address.getName() : address.getTitle();
        }
        return null;
    }

    protected String getShownSubtitle() {
        if (subtitle != null) {
            return subtitle;
        }
        if (selectedAddress != null) {
            return selectedAddress.getSubtitle() != null ? selectedAddress.getSubtitle() : selectedAddress.getCity();
        }
        if (address != null) {
            return address.isFavorite() ? address.getSubtitleForFavorite() : address.getSubtitle();
        }
        return null;
    }

    protected boolean hasShownAddress() {
        return !TextUtils.isEmpty(getShownTitle());
    }

    /**
     * What the field says while it holds no address: where from, where to, or which stop. In an
     * edited order an empty destination invites adding one.
     */
    protected String getPlaceholder() {
        switch (addressType) {
            case DEPARTURE:
                return getContext().getString(R.string.departure_address_lable);
            case STOP:
                return getContext().getString(R.string.stop_address_label, stopIndex);
            case ARRIVAL:
                return getContext().getString(workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT
                        ? R.string.add_destination_label : R.string.arrival_address_lable);
            default:
                return "";
        }
    }

    protected int getTypeIcon() {
        switch (addressType) {
            case DEPARTURE:
                return R.drawable.ic_departure;
            case STOP:
                return R.drawable.ic_stop;
            default:
                return R.drawable.ic_arrival;
        }
    }
}
