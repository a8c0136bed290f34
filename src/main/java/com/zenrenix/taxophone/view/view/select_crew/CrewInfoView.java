package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;
import payment.checkout.PaymentCoordinator;
import settings.AppSettings;

/**
 * One crew: the driver's name and rating, the car, and the driver's and car's photos. Tapping a
 * photo asks the images click handler to show it full screen.
 */
public class CrewInfoView extends LinearLayout {

    /**
     * The host that shows the view's messages.
     */
    public interface Listener {
        void showMessage(int messageResId);
    }

    /**
     * Told when the driver's or the car's photo is tapped.
     */
    public interface ImagesClickListener {
        void onDriverPhotoClick();

        void onCarPhotoClick();
    }

    private final ImageView driverPhotoView;
    private final ImageView carPhotoView;
    private final TextView driverView;
    private final TextView carView;
    private final TextView ratingView;
    private CrewInfo crew;
    private boolean auctionMode;
    private ImagesClickListener imagesClickHandler;
    private Listener listener;
    /** The host's container for the photo loads, which the host clears to cancel them. */
    private CompositeDisposable disposables;

    public CrewInfoView(Context context) {
        this(context, null);
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        driverPhotoView = new ImageView(context);
        carPhotoView = new ImageView(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        driverView = new TextView(context);
        carView = new TextView(context);
        ratingView = new TextView(context);
        texts.addView(driverView);
        texts.addView(carView);
        texts.addView(ratingView);
        int photoSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(driverPhotoView, new LayoutParams(photoSize, photoSize));
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(carPhotoView, new LayoutParams(photoSize, photoSize));
        driverPhotoView.setOnClickListener(this::onDriverPhotoClick);
        carPhotoView.setOnClickListener(this::onCarPhotoClick);
    }

    private void onDriverPhotoClick(View view) {
        if (crew == null) {
            return;
        }
        if (isEmpty(crew.getDriverPhoto()) || AppSettings.NO_PHOTO.equals(crew.getDriverPhoto())) {
            notifyNoPhoto();
        } else if (imagesClickHandler != null) {
            imagesClickHandler.onDriverPhotoClick();
        }
    }

    private void onCarPhotoClick(View view) {
        if (crew == null) {
            return;
        }
        if (isEmpty(crew.getCarPhoto())) {
            notifyNoPhoto();
        } else if (imagesClickHandler != null) {
            imagesClickHandler.onCarPhotoClick();
        }
    }

    private void notifyNoPhoto() {
        if (listener != null) {
            listener.showMessage(R.string.crew_state_image_no_photo_msg);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void setImagesClickHandler(ImagesClickListener handler) {
        this.imagesClickHandler = handler;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The container the driver's photo load goes into; without one no photo is loaded.
     */
    public void setCompositeDisposable(CompositeDisposable disposables) {
        this.disposables = disposables;
    }

    public void setAvailableCrew(CrewInfo crew) {
        this.crew = crew;
        updateView();
    }

    public CrewInfo getAvailableCrew() {
        return crew;
    }

    /**
     * In an auction the rating line gives the crew's offered price instead, the offer being the
     * point.
     */
    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
        updateView();
    }

    /**
     * Shows the crew's texts; with no crew the view is empty.
     */
    public void updateView() {
        if (crew == null) {
            driverView.setText(null);
            carView.setText(null);
            ratingView.setText(null);
            return;
        }
        driverView.setText(crew.getDriverNameIfExists());
        carView.setText(crew.getMarkModelNumber());
        ratingView.setText(auctionMode
                ? getContext().getString(R.string.auction_offer_price, PaymentCoordinator.getInstance().formatSum(crew.getPrice()))
                : String.format(Locale.US, "%.1f", crew.getRating()));
        showDriverPhoto();
        loadDriverPhoto();
    }

    /**
     * Loads the driver's photo once per crew, when photos are on and a container is set; the
     * view shows it when it comes, and a failed load leaves the photo empty.
     */
    private void loadDriverPhoto() {
        if (disposables == null || crew.getDriverPhoto() != null || !AppSettings.getInstance().isDriverPhotoEnabled()) {
            return;
        }
        final CrewInfo loading = crew;
        Disposable load = AppSettings.getInstance().loadCrewInfoPhoto(loading)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    if (loaded == crew) {
                        showDriverPhoto();
                    }
                }, ErrorReporter.getInstance()::report);
        disposables.add(load);
    }

    private void showDriverPhoto() {
        Bitmap photo = null;
        String base64 = crew.getDriverPhoto();
        if (!isEmpty(base64) && !AppSettings.NO_PHOTO.equals(base64)) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                photo = null;
            }
        }
        driverPhotoView.setImageBitmap(photo);
    }
}
