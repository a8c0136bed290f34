package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import topbar.BackgroundType;

/**
 * A screen's top bar: back button, title (or a driver's name with a second line and photo) and
 * backgrounds. Setters only store the state; applyBackground, updateLayout and updateView put it
 * on the views (backgrounds, arrangement, content), and applyChanges does all three.
 */
public class TopBarView extends LinearLayout {
    private ImageView backButton;
    private ImageView driverPhotoView;
    private LinearLayout titleContainer;
    private TextView titleView;
    private TextView subtitleView;

    private BackgroundType backgroundType = BackgroundType.TRANSPARENT;
    private BackgroundType backBackgroundType = BackgroundType.TRANSPARENT;
    private boolean shouldShowTitle = true;
    private int titleGravity = Gravity.START;
    private String title;
    private String subtitle;
    private Drawable driverPhoto;
    private boolean backButtonVisible;
    private boolean backButtonAnimated;
    private boolean closeByTouching = true;
    private View.OnClickListener clickListener;

    public TopBarView(Context context) {
        super(context);
        init(context);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.top_bar_height));
        int padding = getResources().getDimensionPixelSize(R.dimen.top_bar_padding);
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.view_top_bar, this, true);

        backButton = findViewById(R.id.top_bar_back_button);
        driverPhotoView = findViewById(R.id.top_bar_driver_photo);
        titleContainer = findViewById(R.id.top_bar_title_container);
        titleView = findViewById(R.id.top_bar_title);
        subtitleView = findViewById(R.id.top_bar_subtitle);

        backButton.setOnClickListener(this::onBackClick);
        setOnClickListener(this::onBarClick);
        setClickable(false);
    }

    // ---------------------------
    //   STATE
    // ---------------------------

    public void setBackgroundType(BackgroundType type) {
        this.backgroundType = type != null ? type : BackgroundType.TRANSPARENT;
    }

    /**
     * The background of the back button.
     */
    public void setBackBackgroundType(BackgroundType type) {
        this.backBackgroundType = type != null ? type : BackgroundType.TRANSPARENT;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    /**
     * A Gravity value for the title's horizontal place, such as Gravity.START or
     * Gravity.CENTER_HORIZONTAL.
     */
    public void setTitleGravity(int gravity) {
        this.titleGravity = gravity;
    }

    /**
     * A plain title; it drops a driver's second line. Null clears the title.
     */
    public void setTitle(String title) {
        this.title = title;
        this.subtitle = null;
    }

    /**
     * The driver's name as title and the car (or other info) as second line.
     */
    public void setDriverTitle(String name, String info) {
        this.title = name;
        this.subtitle = info;
    }

    /**
     * The driver's photo left of the title; null hides it.
     */
    public void setDriverPhoto(Drawable photo) {
        this.driverPhoto = photo;
    }

    /**
     * animated fades the button in or out instead of showing or hiding it at once.
     */
    public void setBackButtonVisible(boolean visible, boolean animated) {
        this.backButtonVisible = visible;
        this.backButtonAnimated = animated;
    }

    /**
     * Called when the back button is pressed, or the bar is touched while closeByTouching is on.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * With it on (the default), touching anywhere on the bar acts like the back button while that
     * is shown.
     */
    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    // ---------------------------
    //   APPLYING
    // ---------------------------

    /**
     * Backgrounds, arrangement and content at once.
     */
    public void applyChanges() {
        applyBackground();
        updateLayout();
        updateView();
    }

    /**
     * Puts the background types on the bar and the back button.
     */
    public void applyBackground() {
        if (backgroundType == BackgroundType.WHITE) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.top_bar_white_background));
        } else {
            setBackground(null);
        }
        if (backBackgroundType == BackgroundType.WHITE) {
            backButton.setBackgroundResource(R.drawable.top_bar_back_background);
        } else {
            backButton.setBackground(null);
        }
    }

    /**
     * Shows or hides the title and the back button, and places the title.
     */
    public void updateLayout() {
        titleContainer.setVisibility(shouldShowTitle ? VISIBLE : INVISIBLE);
        int gravity = titleGravity | Gravity.CENTER_VERTICAL;
        titleContainer.setGravity(gravity);
        titleView.setGravity(gravity);
        subtitleView.setGravity(gravity);
        updateBackButton();
        setClickable(closeByTouching && backButtonVisible && clickListener != null);
    }

    /**
     * Puts the title, the second line and the driver's photo on the views.
     */
    public void updateView() {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        driverPhotoView.setImageDrawable(driverPhoto);
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : GONE);
    }

    // ---------------------------
    //   INTERNALS
    // ---------------------------

    private void updateBackButton() {
        backButton.animate().cancel();
        boolean shown = backButton.getVisibility() == VISIBLE;
        if (!backButtonAnimated || shown == backButtonVisible) {
            backButton.setAlpha(1f);
            backButton.setVisibility(backButtonVisible ? VISIBLE : GONE);
            return;
        }
        long duration = getResources().getInteger(R.integer.top_bar_back_fade_duration);
        if (backButtonVisible) {
            backButton.setAlpha(0f);
            backButton.setVisibility(VISIBLE);
            backButton.animate().alpha(1f).setDuration(duration).start();
        } else {
            backButton.animate().alpha(0f).setDuration(duration)
                    .withEndAction(() -> {
                        backButton.setVisibility(GONE);
                        backButton.setAlpha(1f);
                    })
                    .start();
        }
    }

    private void onBackClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    private void onBarClick(View view) {
        if (closeByTouching && backButtonVisible && clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
