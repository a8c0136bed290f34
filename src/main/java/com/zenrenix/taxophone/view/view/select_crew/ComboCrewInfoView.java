/*
 * Builds a layout in code: a state line above a row holding the driver photo and the car and
 * driver texts. The owner sets the order, the click handler and a disposable container, then calls
 * refreshViews. That call fills the texts through updateInfo and starts at most one background
 * photo load per driver. When the load succeeds, updateInfo runs again on the main thread to show
 * the photo. photoDriverId remembers whose load was started, and release cancels it and drops the
 * order and handler.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import menu.BaseMenuView;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * The crew of a created order: a line with the order's state, then the car and the driver with
 * the driver's photo. Taps on the photo or on the car go to the images click handler.
 */
public class ComboCrewInfoView extends BaseMenuView {

    private final TextView stateView;
    private final LinearLayout innerView;
    private final TextView carView;
    private final TextView driverView;
    private final ImageView photoView;

    private CreatedOrder order;
    private CompositeDisposable disposables;
    private Disposable photoLoad;
    /**
     * -1 means no load has started, so a crew whose driver id is -1 is treated as already loading
     * and never loads.
     */
    private long photoDriverId = -1;
    private CrewInfoView.ImagesClickListener imagesClickHandler;

    public ComboCrewInfoView(Context context) {
        this(context, null);
    }

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        // The vertical padding is half the horizontal padding.
        content.setPadding(padding, padding / 2, padding, padding / 2);

        stateView = new TextView(context);
        stateView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
        content.addView(stateView);

        innerView = new LinearLayout(context);
        innerView.setOrientation(LinearLayout.HORIZONTAL);
        innerView.setGravity(Gravity.CENTER_VERTICAL);
        int photoSize = getResources().getDimensionPixelSize(R.dimen.driver_photo_size);
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo stays hidden until showPhoto decodes a bitmap.
        photoView.setVisibility(GONE);
        // Taps do nothing until a handler is set. release nulls the handler, so later taps are
        // ignored as well.
        photoView.setOnClickListener(v -> {
            if (imagesClickHandler != null) {
                imagesClickHandler.onDriverPhotoClick();
            }
        });
        innerView.addView(photoView, new LinearLayout.LayoutParams(photoSize, photoSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding / 2, 0, 0, 0);
        carView = new TextView(context);
        carView.setTextSize(17);
        carView.setOnClickListener(v -> {
            if (imagesClickHandler != null) {
                imagesClickHandler.onCarPhotoClick();
            }
        });
        driverView = new TextView(context);
        texts.addView(carView);
        texts.addView(driverView);
        // A zero width with weight 1 gives the texts whatever width the photo leaves in the row.
        innerView.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(innerView);
        addView(content);
    }

    /**
     * The container the photo loads are kept in, so the owner can stop them all at once.
     */
    public void setDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setContent(CreatedOrder order) {
        this.order = order;
    }

    public void setImagesClickHandler(CrewInfoView.ImagesClickListener handler) {
        this.imagesClickHandler = handler;
    }

    /**
     * Shows the order's state and crew, and loads the driver's photo when it is not there yet.
     */
    @Override
    public void refreshViews() {
        updateInfo();
        loadPhoto();
    }

    /**
     * Refreshes the texts from the order, without loading anything.
     */
    public void updateInfo() {
        stateView.setText(stateText(order != null ? order.getState() : null));
        CrewInfo crew = order != null ? order.getAssignedCrew() : null;
        // With no crew, the texts and photo are cleared. driverView keeps the visibility it had
        // before.
        if (crew == null) {
            carView.setText(null);
            driverView.setText(null);
            showPhoto(null);
            return;
        }
        carView.setText(crew.getMarkModelNumber());
        String driver = crew.getDriverNameIfExists();
        driverView.setText(driver);
        // An empty driver name hides the line so no blank row is left.
        driverView.setVisibility(TextUtils.isEmpty(driver) ? GONE : VISIBLE);
        // The photo comes from the crew's base64 field, which stays null until a load fills it.
        showPhoto(crew.getDriverPhoto());
    }

    public boolean hasDriverPhotoView() {
        return photoView.getVisibility() == VISIBLE;
    }

    /**
     * The line with the order's state.
     */
    public View getStateView() {
        return stateView;
    }

    /**
     * The height of the crew part (car, driver, photo) without the state line.
     */
    public int getInnerHeight() {
        // A laid-out height is used directly. Before layout, the row is measured on the spot.
        if (innerView.getHeight() > 0) {
            return innerView.getHeight();
        }
        // AT_MOST at the known width lets the texts wrap as they will on screen. Without a width,
        // UNSPECIFIED measures them unwrapped, so the result can differ from the later laid-out
        // height.
        int width = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        innerView.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return innerView.getMeasuredHeight();
    }

    /**
     * Stops the photo load and forgets the order and the handler.
     */
    public void release() {
        // Clearing photoDriverId lets a later refreshViews start a new load, even for the same
        // driver.
        if (photoLoad != null) {
            photoLoad.dispose();
            photoLoad = null;
            photoDriverId = -1;
        }
        order = null;
        imagesClickHandler = null;
    }

    private void loadPhoto() {
        final CrewInfo crew = order != null ? order.getAssignedCrew() : null;
        // The method returns when there is no crew, photos are off, the photo is already present,
        // or this driver's load has started. Example: two refreshes for driver 42 before the load
        // ends. The first sets 42 and subscribes, and the second sees 42 and returns.
        if (crew == null || !AppSettings.getInstance().isDriverPhotoEnabled()
                || crew.getDriverPhoto() != null || crew.getDriverId() == photoDriverId) {
            return;
        }
        photoDriverId = crew.getDriverId();
        // A load still running for an earlier driver is disposed, so only one load runs at a time.
        if (photoLoad != null) {
            photoLoad.dispose();
        }
        // The load runs on the io scheduler and results arrive on the main thread because
        // updateInfo touches views. The loaded value is ignored; updateInfo rereads the photo from
        // the order's crew.
        photoLoad = AppSettings.getInstance().loadCrewInfoPhoto(crew)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> updateInfo(), error -> {
                    // Clearing the id after a failure lets the next refreshViews try again.
                    photoDriverId = -1;
                    ErrorReporter.getInstance().report(error);
                });
        // Without a container the load still runs, and only release or a later load can dispose
        // it.
        if (disposables != null) {
            disposables.add(photoLoad);
        }
    }

    private void showPhoto(String base64) {
        Bitmap bitmap = null;
        // Both an empty string and the NO_PHOTO marker hide the photo.
        if (!TextUtils.isEmpty(base64) && !AppSettings.NO_PHOTO.equals(base64)) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                bitmap = null;
            }
        }
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    private String stateText(String state) {
        if (state == null) {
            return "";
        }
        // "new" and "in_queue" share the searching text. Any state not listed gives an empty line.
        switch (state) {
            case "new":
            case "in_queue":
                return getContext().getString(R.string.order_state_searching);
            case "crew_assigned":
                return getContext().getString(R.string.order_state_crew_assigned);
            case "moving_to_source_address":
                return getContext().getString(R.string.order_state_moving);
            case "crew_at_place":
                return getContext().getString(R.string.order_state_crew_at_place);
            case "client_inside":
                return getContext().getString(R.string.order_state_client_inside);
            case "driver_refused":
                return getContext().getString(R.string.order_state_driver_refused);
            case "finished":
                return getContext().getString(R.string.order_state_finished);
            default:
                return "";
        }
    }
}
