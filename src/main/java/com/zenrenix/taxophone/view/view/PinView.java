package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderController;

/**
 * The pin in the middle of the map that marks the point being picked. It rises while the map is
 * dragged and drops when the map stops, shows a progress while the point is geocoded, and a label
 * with the picked address or the waiting time. Its look follows the point being picked (see
 * setPoint).
 */
public class PinView extends FrameLayout {

    /**
     * What the pin picks: a point of the order being created, or of a created order being changed
     * (the label then shows the changed address).
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    public static final int POINT_DEPARTURE = 0;
    public static final int POINT_ARRIVAL = 1;
    public static final int POINT_STOP = 2;
    public static final int POINT_NO_LOCATION = 4;

    private static final long ANIMATION_DURATION_MS = 150L;

    private ImageView headView;
    private ImageView pencilView;
    private TextView labelView;
    private ProgressBar progressView;
    private LinearLayout pinLayout;

    private DisplayType displayType = DisplayType.CREATE_ORDER;
    private int point = POINT_DEPARTURE;
    private boolean active = true;
    private boolean raised;
    private boolean animating;
    private boolean loading;
    private boolean geocodeInProgress;
    private boolean routeReady;
    private boolean guestMode;
    private boolean showTime;
    private boolean showPencil;
    private boolean simpleMode;
    private String addressText;
    private UpdatedOrder updatedOrderWorkCopy;
    private AddressBeforeCreating addressForUpdatingOrder;
    private final List<Runnable> afterAnimation = new ArrayList<>();
    private final List<Runnable> whenShown = new ArrayList<>();

    public PinView(Context context) {
        super(context);
        init();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        pinLayout = new LinearLayout(getContext());
        pinLayout.setOrientation(LinearLayout.VERTICAL);
        pinLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(pinLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        labelView = new TextView(getContext());
        labelView.setVisibility(GONE);
        pinLayout.addView(labelView);

        FrameLayout headFrame = new FrameLayout(getContext());
        headView = new ImageView(getContext());
        headFrame.addView(headView, centered());
        progressView = new ProgressBar(getContext());
        progressView.setIndeterminate(true);
        progressView.setVisibility(GONE);
        headFrame.addView(progressView, centered());
        pencilView = new ImageView(getContext());
        pencilView.setImageResource(R.drawable.ic_pin_pencil);
        pencilView.setVisibility(GONE);
        headFrame.addView(pencilView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        pinLayout.addView(headFrame);
        refresh();
    }

    private static LayoutParams centered() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * The point being picked: 0 the departure, 1 the arrival, 2 a stop on the way, 4 no known
     * location (the pin then asks for one).
     */
    public void setPoint(int point) {
        this.point = point;
        refresh();
    }

    /**
     * Shows the current state: the head for the point, the label, the pencil and the progress.
     * The waiting time is shown, as "5 min", only with setNeedToShowTimeInPin, a ready route, no
     * guest and no simple mode.
     */
    public void refresh() {
        headView.setImageResource(headForPoint(point));
        String label = getLabelText();
        boolean showLabel = !simpleMode && !TextUtils.isEmpty(label);
        labelView.setText(label);
        labelView.setVisibility(showLabel ? VISIBLE : GONE);
        pencilView.setVisibility(showPencil && !simpleMode ? VISIBLE : GONE);
        progressView.setVisibility(loading ? VISIBLE : GONE);
        setAlpha(active ? 1.0F : 0.5F);
        setClickable(active);
    }

    private static int headForPoint(int point) {
        switch (point) {
            case POINT_ARRIVAL:
                return R.drawable.ic_pin_destination;
            case POINT_STOP:
                return R.drawable.ic_pin_stop;
            case POINT_NO_LOCATION:
                return R.drawable.ic_pin_no_location;
            default:
                return R.drawable.ic_pin_departure;
        }
    }

    private String getLabelText() {
        if (point == POINT_NO_LOCATION) {
            return getContext().getString(R.string.pin_location_unknown);
        }
        if (showTime && routeReady && !guestMode) {
            int waitingTime = OrderController.getInstance().getWaitingTime();
            if (waitingTime > 0) {
                return getContext().getString(R.string.pin_waiting_time, waitingTime);
            }
        }
        if (addressForUpdatingOrder != null) {
            return addressForUpdatingOrder.getTitle();
        }
        if (displayType == DisplayType.UPDATE_ORDER && updatedOrderWorkCopy != null) {
            AddressBeforeCreating edited = getEditedAddress(updatedOrderWorkCopy);
            if (edited != null) {
                return edited.getTitle();
            }
        }
        return addressText;
    }

    /**
     * The departure when the order's selected arrival index is -1, else that arrival.
     */
    private static AddressBeforeCreating getEditedAddress(UpdatedOrder order) {
        int index = order.getSelectedArrivalIndex();
        return index == -1 ? order.getDepartureAddress() : order.getDestinationAddressAtIndex(index);
    }

    /**
     * Raises the pin, as while the map is dragged. A raised pin stays up; onRaised runs once the
     * pin is up.
     */
    public void raise(boolean animate) {
        raise(animate, null);
    }

    public void raise(boolean animate, Runnable onRaised) {
        if (raised && !animating) {
            runIfSet(onRaised);
            return;
        }
        raised = true;
        float lift = -getResources().getDimension(R.dimen.pin_lift_height);
        moveHead(lift, animate, onRaised);
    }

    /**
     * Drops a raised pin back onto the point; onDropped runs once it has landed, at once when the
     * pin was not raised.
     */
    public void drop(Runnable onDropped) {
        if (!raised && !animating) {
            runIfSet(onDropped);
            return;
        }
        raised = false;
        moveHead(0.0F, true, onDropped);
    }

    public boolean isRaised() {
        return raised;
    }

    private void moveHead(float translationY, boolean animate, Runnable onEnd) {
        pinLayout.animate().cancel();
        if (!animate) {
            pinLayout.setTranslationY(translationY);
            animating = false;
            runIfSet(onEnd);
            runAfterAnimationCallbacks();
            return;
        }
        animating = true;
        ViewPropertyAnimator animator = pinLayout.animate().translationY(translationY).setDuration(ANIMATION_DURATION_MS);
        animator.withEndAction(() -> {
            animating = false;
            runIfSet(onEnd);
            runAfterAnimationCallbacks();
        });
        animator.start();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Ends a running rise or drop at once, at its end position; its end callbacks do not run.
     */
    public void stopAnimation() {
        pinLayout.animate().cancel();
        pinLayout.setTranslationY(raised ? -getResources().getDimension(R.dimen.pin_lift_height) : 0.0F);
        animating = false;
        runAfterAnimationCallbacks();
    }

    /**
     * Runs the action once no rise or drop is running; at once when none is.
     */
    public void runAfterAnimation(Runnable action) {
        if (action == null) {
            return;
        }
        if (animating) {
            afterAnimation.add(action);
        } else {
            action.run();
        }
    }

    private void runAfterAnimationCallbacks() {
        List<Runnable> actions = new ArrayList<>(afterAnimation);
        afterAnimation.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    /**
     * A short bounce that draws the eye to the pin.
     */
    public void highlight() {
        headView.animate().cancel();
        headView.animate().scaleX(1.2F).scaleY(1.2F).setDuration(ANIMATION_DURATION_MS)
                .withEndAction(() -> headView.animate().scaleX(1.0F).scaleY(1.0F).setDuration(ANIMATION_DURATION_MS).start())
                .start();
    }

    public void show() {
        show(false, null);
    }

    /**
     * Shows the pin, fading it in when animate is set; onShown runs once it is shown, after the
     * actions waiting in runWhenShown.
     */
    public void show(boolean animate, Runnable onShown) {
        setVisibility(VISIBLE);
        if (animate) {
            setAlpha(0.0F);
            animate().alpha(active ? 1.0F : 0.5F).setDuration(ANIMATION_DURATION_MS).withEndAction(() -> {
                runWhenShownCallbacks();
                runIfSet(onShown);
            }).start();
        } else {
            runWhenShownCallbacks();
            runIfSet(onShown);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isPinVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Runs the action once the pin is shown; at once when it is shown already.
     */
    public void runWhenShown(Runnable action) {
        if (action == null) {
            return;
        }
        if (isPinVisible()) {
            action.run();
        } else {
            whenShown.add(action);
        }
    }

    private void runWhenShownCallbacks() {
        List<Runnable> actions = new ArrayList<>(whenShown);
        whenShown.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    /**
     * Shows the progress while the picked point is resolved.
     */
    public void showProgress() {
        loading = true;
        refresh();
    }

    /**
     * Hides the progress; onStopped runs afterwards.
     */
    public void stopLoading(Runnable onStopped) {
        loading = false;
        refresh();
        runIfSet(onStopped);
    }

    /**
     * Busy while it shows a progress, moves, or its point is being geocoded.
     */
    public boolean isBusy() {
        return loading || animating || geocodeInProgress;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    public boolean isGeocodeInProgress() {
        return geocodeInProgress;
    }

    /**
     * Back to the idle pin: down on the point, no progress, no geocoding, no label.
     */
    public void reset() {
        pinLayout.animate().cancel();
        pinLayout.setTranslationY(0.0F);
        raised = false;
        animating = false;
        loading = false;
        geocodeInProgress = false;
        addressText = null;
        afterAnimation.clear();
        refresh();
    }

    /**
     * An inactive pin is drawn faded and takes no clicks.
     */
    public void setActive(boolean active) {
        this.active = active;
        refresh();
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
        refresh();
    }

    public void setRouteReady(boolean routeReady) {
        this.routeReady = routeReady;
        refresh();
    }

    /**
     * A guest (not signed in) sees no waiting time.
     */
    public void setGuestMode(boolean guestMode) {
        this.guestMode = guestMode;
        refresh();
    }

    public void setNeedToShowTimeInPin(boolean showTime) {
        this.showTime = showTime;
        refresh();
    }

    /**
     * The pencil tells that a tap on the pin edits the point.
     */
    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        refresh();
    }

    /**
     * A simple pin has no label and no pencil.
     */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
        refresh();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType != null ? displayType : DisplayType.CREATE_ORDER;
        refresh();
    }

    /**
     * The copy of the created order being changed; in UPDATE_ORDER mode the label shows its
     * edited address.
     */
    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * The address that is to replace the edited one; null when the change is done or dropped.
     */
    public void updateAddress(AddressBeforeCreating address) {
        this.addressForUpdatingOrder = address;
        refresh();
    }

    public boolean isUpdatingAddress() {
        return displayType == DisplayType.UPDATE_ORDER;
    }

    public AddressBeforeCreating getAddressForUpdatingOrder() {
        return addressForUpdatingOrder;
    }

    private static void runIfSet(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
