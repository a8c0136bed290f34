/*
 * Shows one address row of an order menu: the departure, an arrival or stop destination, or a
 * suggested address, with its title, subtitle, icon, entrance info and buttons to add, delete or
 * reverse addresses. Apart from a suggested address handed in from outside, it holds no address
 * data and reads the current order and crew type from the OrderController, CrewTypeManager and
 * JaldaToController singletons each time it updates. Callers set the row kind, destination index,
 * display type, suggested address and click listeners, then call refreshViews, which runs the
 * update methods in a fixed order and does nothing until the view is attached to a window. The
 * display type is applied only in onAttachedToWindow, so it must be set before the view is
 * attached.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.order.OrderController;
import app.jaldato.JaldaToController;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import df.DistanceCalculator;

import java.util.List;

import crewtypes.CrewTypeManager;

import menu.BaseMenuView;

import address.AddressItem;
import address.AddressDisplayingType;

public class AddressView extends BaseMenuView {

    /**
     * Index into the uncreated order's destination list that ARRIVAL and STOP rows read. Index 0
     * is the first destination, and the delete icon stays invisible for that row.
     */
    private int arrivalIndex = 0;

    /**
     * Row kind that chooses the branch in every update method. While it is null, those methods do
     * nothing and refreshViews only applies the solid background.
     */
    private AddressDisplayingType displayingType;

    /**
     * Read only by SUGGESTED rows, for both text and icon. While null, a suggested row keeps
     * whatever text and icon it showed before.
     */
    private AddressItem suggestedAddress;

    /**
     * LIST or USUAL. Decides where the title and subtitle end and the start margin of the icon,
     * but only when the view attaches to a window.
     */
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Shows how many destinations exist beyond the first, or a constant glyph when there are none.
     * updateDeleteButtonMargin reads its visibility, so it must be updated first.
     */
    private TextView addAddressButton;

    /**
     * Separate view that receives the add-address click. Its visibility is kept in step with
     * addAddressButton.
     */
    private View addAddressClickable;

    /**
     * Holds the departure address's additional info. Its width is set either to a fixed dimension
     * or to half of this view's width.
     */
    private TextView entranceNumber;

    private View departureTitleDivider;

    private View entranceSeparator;

    private ImageView deleteAddressIcon;

    private TextView addressTitle;

    private TextView addressSubtitle;

    /**
     * Single-line alternative to the title/subtitle pair. It shows a placeholder when there is no
     * address, a favorite's name when there is no favorite subtitle, or the title when the
     * subtitle is empty.
     */
    private TextView titleHolder;

    private TextView entranceLabel;

    private TextView stopsLabel;

    private View addressClickableArea;

    /**
     * getEntranceHint hides this area for non-delivery crews when neither entrance nor apartment
     * is enabled. No other code here changes its visibility.
     */
    private View entranceClickableArea;

    private ImageView addressIcon;

    private ImageView thereAndBackIcon;

    /**
     * Swapped with addressIcon by setLoadingIndicator.
     */
    private ProgressBar progressIcon;

    /**
     * The inflated ConstraintLayout address_view_group. Every ConstraintSet edit and both
     * background setters act on it.
     */
    private ConstraintLayout rootLayout;


    /**
     * Both constructors inflate the layout right after super, because every field is looked up
     * from that inflated content.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    /**
     * Returns false only for a DEPARTURE row whose departure address has non-empty additional
     * info. Every other row, or a missing departure address, counts as empty.
     */
    private boolean isAdditionalInfoEmpty() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null && displayingType == AddressDisplayingType.DEPARTURE) {
            return TextUtils.isEmpty(address.getAdditionalInfo());
        }
        return true;
    }

    /**
     * Picks the suggested row's icon by precedence. A favorite gets the accent-colored favorites
     * icon. Otherwise a known kind picks house, street or point, and any other non-null kind falls
     * back to the house icon. A null kind gets the history icon. Every branch switches to LARGE
     * size, which overrides the SMALL size that updateIconsAndDividers sets first.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            addressIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (suggestedAddress.isFavorite()) {
                setImageSize(ImageSize.LARGE);
                addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.icon_favorites, R.color.accent));
            } else if (suggestedAddress.getType() != null) {
                setImageSize(ImageSize.LARGE);
                if (suggestedAddress.getType().equals(AddressItem.AddressKind.HOUSE)) {
                    addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
                } else if (suggestedAddress.getType().equals(AddressItem.AddressKind.STREET)) {
                    addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
                } else if (suggestedAddress.getType().equals(AddressItem.AddressKind.POINT)) {
                    addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
                } else {
                    addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
                }
            } else {
                setImageSize(ImageSize.LARGE);
                addressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
            }
        }
    }

    /**
     * Read from OrderController on every call, so the result follows changes in order settings
     * without a cached copy.
     */
    private boolean isEntranceEnabled() {
        return OrderController.getInstance().isEntranceEnabled();
    }

    /**
     * Sets only the top padding of the add button. It depends on whether the API level is 33 or
     * higher and on whether stops exist. For example, on API 33 with no stops the padding is 0,
     * while on API 30 with no stops it is micro_margin.
     */
    private void updateAddAddressPadding() {
        if (Build.VERSION.SDK_INT > 32) {
            if (OrderController.getInstance().isStopsExist()) {
                addAddressButton.setPadding(0, (int) getResources().getDimension(R.dimen.nano_margin), 0, 0);
            } else {
                addAddressButton.setPadding(0, 0, 0, 0);
            }
        } else {
            if (OrderController.getInstance().isStopsExist()) {
                addAddressButton.setPadding(0, (int) getResources().getDimension(R.dimen.really_smallest_margin), 0, 0);
            } else {
                addAddressButton.setPadding(0, (int) getResources().getDimension(R.dimen.micro_margin), 0, 0);
            }
        }
    }

    /**
     * Derives the add button's label from the destination count minus one. With 3 destinations it
     * shows "2". With 1 destination the result is 0, and with 0 it is -1; both fall to the
     * constant glyph.
     */
    private void updateAddAddressButton() {
        // number of destinations beyond the first one
        int additionalDestinationsCount = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
        // Re-applies the layout's current constraints as they are and requests a layout pass
        // before the label changes.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.applyTo(rootLayout);
        requestLayout();
        if (additionalDestinationsCount >= 1) {
            addAddressButton.setText(String.valueOf(additionalDestinationsCount));
        } else {
            addAddressButton.setText("\uFF0B");
        }

        // The add controls appear only when a destination exists at this row's index. A row past
        // the end of the list gets null here and hides both of them.
        AddressBeforeCreating address = OrderController.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
        addAddressButton.setVisibility(address == null ? View.GONE : View.VISIBLE);
        addAddressClickable.setVisibility(address == null ? View.GONE : View.VISIBLE);
        updateThereAndBackVisibility();
    }

    /**
     * In LIST mode the title and subtitle stretch to the parent's end, inset by small_margin. In
     * USUAL mode they stop at the start of icons_barrier, so the trailing icons do not overlap the
     * text.
     */
    private void updateTitleConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        int normalMarginDimension = (int) getResources().getDimension(R.dimen.small_margin);
        if (displayType == DisplayType.LIST) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, normalMarginDimension);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, normalMarginDimension);
            constraintSet.applyTo(rootLayout);

        } else if (displayType == DisplayType.USUAL) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.applyTo(rootLayout);
        }
        requestLayout();
    }

    /**
     * Sets the delete icon's right margin in one of three cases. medium_margin is used when the
     * add button is gone, edit_address_buttons_margin when there are 2 or more destinations, and
     * delete_address_bnt_margin otherwise. updateAddControls calls this after
     * updateAddAddressButton so the visibility check sees the current state.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();

        if (addAddressButton.getVisibility() == View.GONE) {
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }

        deleteAddressIcon.setLayoutParams(layoutParams);
        deleteAddressIcon.requestLayout();
    }

    /**
     * With 2 or more destinations, the icon becomes the tinted edit pin, and the delete and add
     * views get normal_margin at the bottom while the there-and-back icon gets a wider end margin.
     * With fewer destinations, the delete selector is used, bottom margins return to 0 and the end
     * margin shrinks. Each branch resets every value the other one sets, so switching between them
     * leaves no leftover margins.
     */
    private void updateDeleteButton() {
        if (OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
            int deleteIconPaddingStopAddressDimension = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteAddressIcon.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteAddressIcon.setPadding(deleteIconPaddingStopAddressDimension,
                    deleteIconPaddingStopAddressDimension,
                    deleteIconPaddingStopAddressDimension,
                    deleteIconPaddingStopAddressDimension);

            int normalMarginDimension = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = normalMarginDimension;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addAddressParams.bottomMargin = normalMarginDimension;
            addAddressButton.setLayoutParams(addAddressParams);
            addAddressButton.requestLayout();

            ViewGroup.MarginLayoutParams thereBackIconParams = (ViewGroup.MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            thereBackIconParams.setMarginEnd((int) getResources().getDimension(R.dimen.extra_extra_large_margin));
            thereAndBackIcon.setLayoutParams(thereBackIconParams);
            thereAndBackIcon.requestLayout();

        } else {

            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int dimension = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(dimension, dimension, dimension, dimension);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            addAddressParams.bottomMargin = 0;
            addAddressButton.setLayoutParams(addAddressParams);
            addAddressButton.requestLayout();

            ViewGroup.MarginLayoutParams thereBackIconParams = (ViewGroup.MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            thereBackIconParams.setMarginEnd((int) getResources().getDimension(R.dimen.extra_medium_margin));
            thereAndBackIcon.setLayoutParams(thereBackIconParams);
            thereAndBackIcon.requestLayout();
        }

        // The first destination row (index 0) ends with the icon INVISIBLE, so it still takes its
        // space. Every later row shows the icon.
        if (arrivalIndex == 0) {
            if (OrderController.getInstance().getUncreatedOrder().getDestinationAddress() != null) {
                deleteAddressIcon.setVisibility(View.INVISIBLE);
            } else {
                deleteAddressIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            deleteAddressIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * USUAL rows indent the icon by octa_2_margin and LIST rows by small_margin. The step is
     * skipped if the icon has no layout params yet.
     */
    private void updateIconMargin() {
        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) addressIcon.getLayoutParams();
        if (imageParams != null) {
            if (displayType == DisplayType.USUAL) {
                imageParams.setMarginStart((int) getResources().getDimension(R.dimen.octa_2_margin));
            } else {
                imageParams.setMarginStart((int) getResources().getDimension(R.dimen.small_margin));
            }
            addressIcon.setLayoutParams(imageParams);
            addressIcon.requestLayout();
        }
    }

    /**
     * A delivery crew type replaces the departure placeholder with the delivery label. A null crew
     * type keeps the departure label.
     */
    private String getDepartureString() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        String departureString = getContext().getString(R.string.departure_address_lable);
        if (crewType != null && crewType.isDeliveryType()) {
            departureString = getContext().getString(R.string.delivery_addr_label);
        }
        return departureString;
    }

    /**
     * Chooses the entrance hint by precedence. For delivery crews, entrance plus apartment gives
     * the two labels on separate lines, entrance alone gives the entrance label, and neither gives
     * an empty string. For other crews, "entrance required" wins over the enabled flags, then
     * entrance, then apartment. When neither is enabled, the entrance area is hidden as a side
     * effect and an empty string is returned.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String entranceRequired = getContext().getString(R.string.address_editable_entrance_required);
        String apartment = getContext().getString(R.string.apartment_label);
        String entranceComment = getContext().getString(R.string.address_editable_entrance_comment);
        OrderController orderController = OrderController.getInstance();
        CrewType crewType =  CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isDeliveryType()) {
            if (orderController.isEntranceEnabled() && orderController.isApartmentEnabled()) {
                // Positional format joins the two labels with a newline, for example "entrance" on
                // the first line and "apartment" on the second.
                return String.format("%1$s\n%2$s", entrance, apartment);
            } else if (orderController.isEntranceEnabled()) {
                return entrance;
            } else if (!orderController.isEntranceEnabled() && !orderController.isApartmentEnabled()) {
                return "";
            } else {
                return entranceComment;
            }
        } else if (orderController.isEntranceRequired()) {
            return entranceRequired;
        } else if (orderController.isEntranceEnabled()) {
            return entrance;
        } else if (orderController.isApartmentEnabled()) {
            return apartment;
        } else if (!orderController.isEntranceEnabled() && !orderController.isApartmentEnabled()) {
            entranceClickableArea.setVisibility(View.GONE);
            return "";

        } else {
            return entranceComment;
        }
    }

    /**
     * DEPARTURE and SUGGESTED rows never show add or there-and-back controls. ARRIVAL and STOP
     * rows show them only when combined orders are enabled.
     */
    private void updateAddControls() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                case SUGGESTED:
                    addAddressButton.setVisibility(View.GONE);
                    addAddressClickable.setVisibility(View.GONE);
                    thereAndBackIcon.setVisibility(View.GONE);
                    break;
                case ARRIVAL:
                case STOP:
                    if (!OrderController.getInstance().isCombinedEnabled()) {
                        addAddressButton.setText(null);
                        addAddressButton.setVisibility(View.GONE);
                        addAddressClickable.setVisibility(View.GONE);
                        thereAndBackIcon.setVisibility(View.GONE);
                        // Returns early, so updateAddAddressPadding is skipped when combined
                        // orders are disabled. The button is gone in that case anyway.
                        return;
                    }

                    // Order matters: updateAddAddressButton sets the button's visibility, which
                    // updateDeleteButtonMargin then reads.
                    updateAddAddressButton();
                    updateDeleteButton();
                    updateDeleteButtonMargin();
                    updateThereAndBackVisibility();
                    break;
            }
            updateAddAddressPadding();
        }

    }

    /**
     * Each row kind fills either the title/subtitle pair or titleHolder, and hides the other with
     * INVISIBLE so its space is kept. There are three cases: a missing address shows a placeholder
     * in secondary color, a favorite shows its name (or its title when the name is empty), and any
     * other address is shown through an AddressItem.
     */
    private void updateTexts() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();

                    if (address == null || TextUtils.isEmpty(address.getTitle())) {
                        titleHolder.setText(getDepartureString());
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        // Posting the re-layout runs it after the current pass, so titleHolder is
                        // measured again with its new text and color.
                        titleHolder.post(this::refreshDepartureFallback);
                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);

                        return;
                    }

                    if (address.isFavorite()) {
                        // A favorite's custom name is shown when present. Otherwise its title is
                        // used. With an empty favorite subtitle, the name goes into titleHolder
                        // alone.
                        String addressName = !TextUtils.isEmpty(address.getName()) ? address.getName() : address.getTitle();
                        String subTitle = address.getSubtitleForFavorite();

                        if (TextUtils.isEmpty(subTitle)) {
                            addressTitle.setText(null);
                            addressSubtitle.setText(null);

                            addressTitle.setVisibility(View.INVISIBLE);
                            addressSubtitle.setVisibility(View.INVISIBLE);

                            titleHolder.setText(addressName);
                            titleHolder.setVisibility(View.VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        } else {
                            titleHolder.setText(null);
                            titleHolder.setVisibility(View.INVISIBLE);
                            addressTitle.setText(addressName);
                            addressTitle.setVisibility(View.VISIBLE);
                            addressSubtitle.setText(subTitle);
                            addressSubtitle.setVisibility(View.VISIBLE);
                        }

                        return;
                    }

                    // Wraps the address in an AddressItem, whose getTitle and getSubtitle feed the
                    // views below. Coordinate-only addresses get a localized label set on the item
                    // first.
                    AddressItem addressItem = new AddressItem(address);

                    if (addressItem.isOnlyCoordinates()) {
                        addressItem.setOnlyCoordinatesLabel(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    if (!TextUtils.isEmpty(addressItem.getSubtitle())) {
                        titleHolder.setVisibility(View.GONE);
                        titleHolder.setText(null);
                        addressTitle.setText(addressItem.getTitle());
                        addressSubtitle.setText(addressItem.getSubtitle());

                        addressTitle.setVisibility(View.VISIBLE);
                        addressSubtitle.setVisibility(View.VISIBLE);

                        addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else {
                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setText(addressItem.getTitle());
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        titleHolder.post(this::refreshDepartureTitle);
                    }
                    break;
                case STOP:
                case ARRIVAL:
                    // ARRIVAL and STOP rows read the destination at arrivalIndex. An index with no
                    // destination takes the placeholder branch.
                    AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);

                    if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getTitle())) {
                        titleHolder.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolder.post(this::refreshArrivalTitle);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);
                        return;
                    }
                    if (addressBeforeCreating.isFavorite()) {
                        String addressName = !TextUtils.isEmpty(addressBeforeCreating.getName()) ? addressBeforeCreating.getName() : addressBeforeCreating.getTitle();
                        String subTitle = addressBeforeCreating.getSubtitleForFavorite();

                        if (TextUtils.isEmpty(subTitle)) {
                            addressTitle.setText(null);
                            addressSubtitle.setText(null);

                            addressTitle.setVisibility(View.INVISIBLE);
                            addressSubtitle.setVisibility(View.INVISIBLE);

                            titleHolder.setText(addressName);
                            titleHolder.setVisibility(View.VISIBLE);
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        } else {
                            titleHolder.setText(null);
                            titleHolder.setVisibility(View.INVISIBLE);
                            addressTitle.setText(addressName);
                            addressTitle.setVisibility(View.VISIBLE);
                            addressSubtitle.setText(subTitle);
                            addressSubtitle.setVisibility(View.VISIBLE);
                        }

                        return;
                    }

                    AddressItem stopItem = new AddressItem(addressBeforeCreating);

                    if (stopItem.isOnlyCoordinates()) {
                        stopItem.setOnlyCoordinatesLabel(getResources().getString(R.string.address_view_only_coordinates));
                    }

                    if (!TextUtils.isEmpty(stopItem.getSubtitle())) {
                        titleHolder.setVisibility(View.GONE);
                        titleHolder.setText(null);
                        addressTitle.setText(stopItem.getTitle());
                        addressTitle.setVisibility(View.VISIBLE);
                        addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else {
                        addressTitle.setVisibility(View.INVISIBLE);
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setText(stopItem.getTitle());
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        titleHolder.post(this::refreshStopTitle);
                    }
                    // The subtitle is always set and made visible here, even when empty. In that
                    // case the title is carried by titleHolder instead.
                    addressSubtitle.setText(stopItem.getSubtitle());
                    addressSubtitle.setVisibility(View.VISIBLE);
                    break;
                case SUGGESTED:
                    // With no suggested address set, nothing here changes, so earlier texts
                    // remain.
                    if (suggestedAddress != null) {

                        if (suggestedAddress.isFavorite()) {
                            String addressName = !TextUtils.isEmpty(suggestedAddress.getName()) ? suggestedAddress.getName() : suggestedAddress.getTitle();
                            String subTitle = suggestedAddress.getSubtitleForFavorite();

                            if (TextUtils.isEmpty(subTitle)) {
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);

                                addressTitle.setVisibility(View.INVISIBLE);
                                addressSubtitle.setVisibility(View.INVISIBLE);

                                titleHolder.setText(addressName);
                                titleHolder.setVisibility(View.VISIBLE);
                                titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolder.setText(null);
                                titleHolder.setVisibility(View.INVISIBLE);
                                addressTitle.setText(addressName);
                                addressTitle.setVisibility(View.VISIBLE);
                                addressSubtitle.setText(subTitle);
                                addressSubtitle.setVisibility(View.VISIBLE);
                            }

                            return;
                        }

                        if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                            addressTitle.setVisibility(View.VISIBLE);
                            addressSubtitle.setVisibility(View.VISIBLE);
                            addressTitle.setText(suggestedAddress.getTitle());
                            addressSubtitle.setText(suggestedAddress.getSubtitle());
                            addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            // Only suggested rows set the subtitle color explicitly, to the
                            // primary text color.
                            addressSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolder.setText(null);
                            titleHolder.setVisibility(View.INVISIBLE);
                        } else {

                            addressTitle.setVisibility(View.INVISIBLE);
                            addressSubtitle.setVisibility(View.INVISIBLE);
                            titleHolder.setText(suggestedAddress.getTitle());
                            titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            titleHolder.setVisibility(View.VISIBLE);
                            titleHolder.post(this::refreshSuggestedTitle);

                        }
                    }
                    break;
            }
        }

    }

    /**
     * Sets the entrance field width and title constraints for the row kind. A departure row gets
     * the fixed entrance width when entrances are enabled, and half of the view width otherwise.
     * STOP rows are left as they are.
     */
    private void updateLayoutForType() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    if (isEntranceEnabled()) {
                        setEntranceWidth();
                    } else {
                        limitTitleWidth();
                    }
                    break;
                case STOP:
                    break;
                case ARRIVAL:
                    // Without combined orders, an arrival row narrows the entrance field and
                    // stretches the title views to the parent's end.
                    if (!OrderController.getInstance().isCombinedEnabled()) {
                        limitTitleWidth();
                        resetTitleConstraints();
                        return;
                    }

                    UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                    int destinationsCount = uncreatedOrder.getDestinationAddressesCount();

                    // Only the last destination row adjusts its layout. With 3 destinations, only
                    // the row with index 2 does.
                    if (arrivalIndex == destinationsCount - 1) {
                        AddressBeforeCreating address = uncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);

                        if (address != null) {
                            setEntranceWidth();
                        } else {
                            limitTitleWidth();
                            resetTitleConstraints();
                        }
                    }
                    break;
                case SUGGESTED:
                    // limitTitleWidth uses getWidth(), which is 0 before the first layout pass, so
                    // a row refreshed before layout gets a zero-width entrance field.
                    limitTitleWidth();
                    break;
            }
        }
    }

    /**
     * Resets the icon to SMALL before choosing each row's icon and dividers. For SUGGESTED rows,
     * updateSuggestedIcon may then switch the size to LARGE.
     */
    private void updateIconsAndDividers() {
        if (displayingType != null) {
            setImageSize(ImageSize.SMALL);
            switch (displayingType) {
                case DEPARTURE:
                    // The departure hint appears only when there is no additional info and
                    // entrances are enabled. Otherwise entranceNumber carries the info and the
                    // label is cleared.
                    if (isAdditionalInfoEmpty()) {
                        if (isEntranceEnabled()) {
                            String entranceHint = getEntranceHint();
                            entranceLabel.setText(entranceHint);
                        } else {
                            entranceLabel.setText(null);
                        }
                    } else {
                        entranceLabel.setText(null);
                    }

                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure));
                    CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();
                    boolean isDeliveryCrew = (currentCrew != null && currentCrew.isDeliveryType());
                    boolean isPartner = (currentCrew != null && currentCrew.isPartnerType());

                    // Both dividers are hidden when a destination is not required, when
                    // JaldaToController has destinations enabled, or when the crew type is
                    // delivery or partner. Otherwise they are shown if entrances are enabled. If
                    // entrances are disabled, the separator is removed and small_margin is added
                    // above the title and below the subtitle.
                    if (!OrderController.getInstance().isDestinationRequired() || JaldaToController.getInstance().isDestinationsEnabled() || isDeliveryCrew || isPartner) {
                        departureTitleDivider.setVisibility(View.INVISIBLE);
                        entranceSeparator.setVisibility(View.INVISIBLE);
                    } else if (isEntranceEnabled()) {
                        departureTitleDivider.setVisibility(View.VISIBLE);
                        entranceSeparator.setVisibility(View.VISIBLE);
                    } else {
                        // These margin changes stay on the views, and no other branch here sets
                        // them back.
                        entranceSeparator.setVisibility(View.GONE);

                        ViewGroup.MarginLayoutParams subtitleParams = (ViewGroup.MarginLayoutParams) addressSubtitle.getLayoutParams();
                        subtitleParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressSubtitle.setLayoutParams(subtitleParams);

                        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) addressTitle.getLayoutParams();
                        titleParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressTitle.setLayoutParams(titleParams);
                    }

                    break;
                case STOP:
                    entranceLabel.setText(null);
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop));
                    entranceSeparator.setVisibility(View.GONE);
                    entranceSeparator.setVisibility(View.GONE);
                    break;
                case ARRIVAL:
                    entranceLabel.setText(null);
                    // Only arrival rows set the stops label text. Its visibility is decided
                    // separately in updateStopsLabel.
                    stopsLabel.setText(R.string.address_editable_stops);
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival));
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceSeparator.setVisibility(View.GONE);
                    break;
                case SUGGESTED:
                    entranceLabel.setText(null);
                    updateSuggestedIcon();
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceSeparator.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Only a DEPARTURE row with a departure address shows additional info. Every other case clears
     * the text, so a reused view never shows stale info.
     */
    private void updateAdditionalInfo() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null && displayingType == AddressDisplayingType.DEPARTURE) {
            String additionalInfo = address.getAdditionalInfo();
            if (!TextUtils.isEmpty(additionalInfo)) {
                entranceNumber.setText(additionalInfo);
            } else {
                entranceNumber.setText(null);
            }
        } else {
            entranceNumber.setText(null);
        }
    }

    /**
     * Reads the departure address whatever the row kind. The entrance label's top margin is 0 when
     * the additional info is null or empty, and normal_margin when there is some, which pushes the
     * hint below the info text.
     */
    private void updateEntranceLabelMargin() {
        AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getDepartureAddress();

        if (addressBeforeCreating == null || addressBeforeCreating.getAdditionalInfo() == null || addressBeforeCreating.getAdditionalInfo().isEmpty()) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = 0;
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
        } else {
            if (addressBeforeCreating.getAdditionalInfo() == null || addressBeforeCreating.getAdditionalInfo().isEmpty())
                return;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            entranceLabel.setLayoutParams(layoutParams);
            entranceLabel.requestLayout();
        }
    }

    /**
     * A departure row first shows both entrance views, then falls through to the SUGGESTED check,
     * which hides them when entrances are disabled. A SUGGESTED row on its own only hides them.
     * STOP and ARRIVAL rows end with both views INVISIBLE, which keeps their space.
     */
    private void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    entranceNumber.setVisibility(View.VISIBLE);
                    entranceLabel.setVisibility(View.VISIBLE);
                    // falls through: entrance fields are hidden when entrances are disabled
                case SUGGESTED:
                    if (!isEntranceEnabled()) {
                        entranceNumber.setVisibility(View.GONE);
                        entranceLabel.setVisibility(View.GONE);
                    }
                    break;
                case STOP:
                case ARRIVAL:
                    if (!isEntranceEnabled()) {
                        entranceNumber.setVisibility(View.INVISIBLE);
                        entranceLabel.setVisibility(View.INVISIBLE);
                        return;
                    }
                    entranceNumber.setVisibility(View.INVISIBLE);
                    entranceLabel.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }


    /**
     * The stops label is visible only when a destination is required and the order has at least 2
     * destinations. For example, a count of 1 leaves it gone.
     */
    private void updateStopsLabel() {
        if (!OrderController.getInstance().isDestinationRequired()) {
            stopsLabel.setVisibility(View.GONE);
            return;
        }

        int destinationsCount = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount();
        stopsLabel.setVisibility(destinationsCount >= 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the entrance field to half of this view's current width. Before layout, getWidth() is
     * 0, which gives width 0.
     */
    private void limitTitleWidth() {
        entranceNumber.setWidth(getWidth() / 2);
    }

    /**
     * Ties the end of the clickable area, title, title holder and subtitle to the parent's end
     * with no margin, so they stretch over the space the icons would otherwise take.
     */
    private void resetTitleConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        set.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * Inflates the layout with attachToRoot true, so its views become children of this view. This
     * must run before any other method, because all view fields are assigned here. The add button
     * and its clickable area share an accent background at 0.75f, and the there-and-back icon is
     * tinted with two accent shades.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_address_view, this, true);

        rootLayout = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);
        addressTitle = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        addressSubtitle = findViewById(R.id.address_subtitle);
        entranceNumber = findViewById(R.id.entrance_number);
        addressIcon = findViewById(R.id.address_icon);
        departureTitleDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabel = findViewById(R.id.entrance_label);
        stopsLabel = findViewById(R.id.stops_label);
        deleteAddressIcon = findViewById(R.id.icon_delete_address);
        progressIcon = findViewById(R.id.progress_icon);
        addAddressButton = findViewById(R.id.add_address);
        addAddressButton.setBackground(BitmapUtils.getColoredBackground(getContext(), R.color.accent, 0.75f));
        addAddressClickable = findViewById(R.id.add_address_clickable);
        thereAndBackIcon = findViewById(R.id.there_and_back);
        addAddressClickable.setBackground(BitmapUtils.getColoredBackground(getContext(), R.color.accent, 0.75f));
        thereAndBackIcon.setImageDrawable(BitmapUtils.getDrawableWithTwoColors(getContext(), R.drawable.ic_there_and_back, R.color.accent, R.color.accent_darken));
    }

    /**
     * Makes the icon square at the size's dimension. SMALL also adds really_smallest_margin
     * padding on every side, and the other sizes clear the padding. Nothing changes if the icon
     * has no layout params yet.
     */
    private void setImageSize(ImageSize imageSize) {
        ViewGroup.LayoutParams layoutParams = addressIcon.getLayoutParams();
        if (layoutParams != null) {
            int newSizePx;
            switch (imageSize) {
                case SMALL:
                    newSizePx = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int smallIconPadding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    addressIcon.setPadding(smallIconPadding, smallIconPadding, smallIconPadding, smallIconPadding);

                    break;
                case LARGE:
                    newSizePx = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                    break;
                default:
                    newSizePx = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                    break;
            }

            layoutParams.height = newSizePx;
            layoutParams.width = newSizePx;
            addressIcon.setLayoutParams(layoutParams);
            addressIcon.requestLayout();
        }
    }

    /**
     * Departure and first destination count as the same place when both have coordinates and
     * DistanceCalculator reports the same location. Without coordinates, they match when both
     * titles are equal. A missing order, a missing address or a missing title gives false.
     */
    private boolean areAddressesSame() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            AddressBeforeCreating departure = order.getDepartureAddress();
            AddressBeforeCreating destination = order.getDestinationAddress();
            if (departure != null && destination != null) {
                if (departure.withCoordinates() && destination.withCoordinates()) {
                    return DistanceCalculator.isSameLocation(departure.getLatitude(), departure.getLongitude(),
                            destination.getLatitude(), destination.getLongitude());
                } else if (departure.getTitle() != null && destination.getTitle() != null) {
                    return departure.getTitle().equals(destination.getTitle());
                }
            }
        }
        return false;
    }

    /**
     * Posted from updateTexts to re-measure titleHolder after its text changes. The refresh
     * methods below do the same for the other row kinds.
     */
    private void refreshDepartureTitle() {
        titleHolder.requestLayout();
    }

    private void refreshDepartureFallback() {
        titleHolder.requestLayout();
    }

    private void refreshStopTitle() {
        titleHolder.requestLayout();
    }

    private void refreshArrivalTitle() {
        titleHolder.requestLayout();
    }

    private void refreshSuggestedTitle() {
        titleHolder.requestLayout();
    }

    /**
     * Fixed-width alternative to limitTitleWidth, so the result does not depend on this view's
     * measured width.
     */
    private void setEntranceWidth() {
        entranceNumber.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id and uses it as the
     * background. refreshViews applies it to SUGGESTED rows only.
     */
    public void applySelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rootLayout.setBackgroundResource(outValue.resourceId);
    }

    public void applySolidBackground() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * Public so callers can update just this icon after the order changes, without a full refresh.
     */
    public void updateThereAndBackVisibility() {
        thereAndBackIcon.setVisibility(shouldShowThereAndBack() ? View.VISIBLE : View.GONE);
    }

    /**
     * Skipped entirely while the view is detached, so the caller must call it again once the view
     * is attached. Texts and icons are set first. updateAddControls may then hide the
     * there-and-back icon or run the delete-button updates. updateLayoutForType runs last and
     * reads the current width.
     */
    @Override
    public void refreshViews() {
        if (!isAttachedToWindow()) return;
        updateTexts();
        updateIconsAndDividers();
        updateEntranceVisibility();
        updateAdditionalInfo();
        updateEntranceLabelMargin();
        updateStopsLabel();
        updateAddControls();
        updateLayoutForType();

        if (displayingType == AddressDisplayingType.SUGGESTED) {
            applySelectableBackground();
        } else {
            applySolidBackground();
        }
    }

    /**
     * Always returns two entries. The second is null when entrances are disabled, so callers must
     * allow for a null element.
     */
    public View[] getDividers() {
        return new View[]{
                departureTitleDivider,
                isEntranceEnabled() ? entranceSeparator : null
        };
    }

    /**
     * The there-and-back icon is shown only when auto-accept is on, the order is not locked, the
     * row is ARRIVAL, the order has exactly 2 addresses, and areAddressesSame reports false. For
     * example, two addresses at one location give false, and a third address gives false as well.
     */
    public boolean shouldShowThereAndBack() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            boolean isAutoPerformEnabled = OrderController.getInstance().isAutoAcceptEnabled();
            boolean isAddressEditAllowed = !OrderController.getInstance().isOrderLocked();
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            return isAutoPerformEnabled && isAddressEditAllowed && displayingType == AddressDisplayingType.ARRIVAL && addresses != null && addresses.size() == 2 && !areAddressesSame();
        }
        return false;
    }

    /**
     * Applies the displayType-dependent icon margin and title constraints. Changing displayType
     * after attachment takes effect only on the next attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateIconMargin();
        updateTitleConstraints();
    }

    /**
     * Only stores the index. refreshViews must be called to show the row for it.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    public void setDeleteAddressClickListener(View.OnClickListener deleteAddressClickListener) {
        deleteAddressIcon.setOnClickListener(deleteAddressClickListener);
    }

    /**
     * Takes effect in onAttachedToWindow, not in refreshViews.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Only stores the kind. refreshViews must be called to update the views.
     */
    public void setDisplayingType(AddressDisplayingType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Uses INVISIBLE, not GONE, so swapping the spinner and the icon does not shift the rest of
     * the row.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressIcon.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.INVISIBLE);
        } else {
            progressIcon.setVisibility(View.INVISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener goes on the separate clickable view, not on the add button that shows the
     * count.
     */
    public void setOnAddAddressClickListener(View.OnClickListener listener) {
        addAddressClickable.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(View.OnClickListener onAddressClickListener) {
        addressClickableArea.setOnClickListener(onAddressClickListener);
    }

    public void setOnEntranceClickListener(View.OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    public void setOnThereAndBackClickHandler(View.OnClickListener listener) {
        thereAndBackIcon.setOnClickListener(listener);
    }

    /**
     * Read by updateTexts and updateSuggestedIcon for SUGGESTED rows on the next refreshViews.
     */
    public void setSuggestedDisplayingAddress(AddressItem addressItem) {
        this.suggestedAddress = addressItem;
    }

    /**
     * Sizes that setImageSize maps to icon dimensions. NORMAL uses the default icon size and no
     * padding.
     */
    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * Chooses the title end constraint and the icon start margin that are applied on attach.
     */
    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }
}
