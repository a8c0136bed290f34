package com.zenrenix.taxophone.view.view;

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

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * The car of a crew: the driver's photo, the car (mark, model, plate) and the driver's name.
 * The photo is loaded after the crew is set; stopUpdates cancels a load still running.
 */
public class CarInfoView extends LinearLayout {

    /**
     * Where the view is shown. SELECT: in the dialog that confirms a crew before ordering it.
     */
    public enum DisplayType {
        SELECT
    }

    private static final int PHOTO_SIZE_DP = 56;

    private final ImageView photoView;
    private final TextView carView;
    private final TextView driverView;

    @Nullable
    private DisplayType displayType;
    @Nullable
    private CrewInfo crew;
    @Nullable
    private Disposable photoSubscription;

    public CarInfoView(Context context) {
        this(context, null);
    }

    public CarInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        int photoSize = (int) (PHOTO_SIZE_DP * density);
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setVisibility(GONE);
        addView(photoView, new LayoutParams(photoSize, photoSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding((int) (12 * density), 0, 0, 0);
        carView = new TextView(context);
        carView.setTextSize(18);
        driverView = new TextView(context);
        driverView.setTextSize(14);
        texts.addView(carView);
        texts.addView(driverView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        bindCrew();
    }

    /**
     * Shows the crew and starts loading its driver's photo; null clears the view.
     */
    public void setSelectedCrew(@Nullable CrewInfo crew) {
        this.crew = crew;
        bindCrew();
        loadPhoto();
    }

    /**
     * Stops the photo load still running, so nothing is set on the view after it is gone.
     */
    public void stopUpdates() {
        if (photoSubscription != null) {
            photoSubscription.dispose();
            photoSubscription = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopUpdates();
        super.onDetachedFromWindow();
    }

    private void bindCrew() {
        if (crew == null) {
            carView.setText(null);
            driverView.setText(null);
            photoView.setVisibility(GONE);
            return;
        }
        carView.setText(crew.getMarkModelNumber());
        String driver = crew.getDriverNameIfExists();
        driverView.setText(driver);
        driverView.setVisibility(TextUtils.isEmpty(driver) ? GONE : VISIBLE);
        // When choosing a crew the car is what the user picks, so its line stands out.
        carView.setAllCaps(displayType == DisplayType.SELECT);
        showPhoto(crew.getDriverPhoto());
    }

    private void loadPhoto() {
        stopUpdates();
        if (crew == null || !AppSettings.getInstance().isDriverPhotoEnabled()) {
            return;
        }
        final CrewInfo loading = crew;
        photoSubscription = AppSettings.getInstance().loadCrewInfoPhoto(loading)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    if (loaded == crew) {
                        showPhoto(loaded.getDriverPhoto());
                    }
                }, error -> ErrorReporter.getInstance().report(error));
    }

    /**
     * Base64 JPEG; an empty value, NO_PHOTO or undecodable data hides the photo.
     */
    private void showPhoto(@Nullable String base64) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(base64) && !AppSettings.NO_PHOTO.equals(base64)) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                bitmap = null;
            }
        }
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }
}
