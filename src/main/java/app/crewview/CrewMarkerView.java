package app.crewview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.map.presets.CrewMarkerFactory;

/**
 * A crew as drawn on the map: the icon of its crew type turned to the crew's heading and, for
 * route transport, the route number under it. It is rendered into a bitmap for the map marker,
 * so the values are applied by updateView.
 */
public class CrewMarkerView extends LinearLayout {
    private final ImageView iconView;
    private final TextView routeNumberView;
    private float angle;
    private CrewInfo crewInfo;
    private CrewType crewType;

    public CrewMarkerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        routeNumberView = new TextView(context);
        routeNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        routeNumberView.setGravity(Gravity.CENTER);
        routeNumberView.setVisibility(View.GONE);
        addView(routeNumberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The heading in degrees clockwise from north.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    /**
     * Without a crew type the default crew icon is drawn.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    /**
     * Draws the icon and the route number from the values set so far.
     */
    public void updateView() {
        int iconId = crewType != null && crewType.getCrewMapIconId() > 0
                ? crewType.getCrewMapIconId() : CrewMarkerFactory.getDefaultCrewIconId();
        Bitmap icon = CrewType.getMarkerImage(iconId);
        iconView.setImageBitmap(icon != null ? BitmapUtils.rotate(icon, angle) : null);

        String routeNumber = crewInfo != null ? crewInfo.getRouteNumber() : null;
        routeNumberView.setText(routeNumber);
        routeNumberView.setVisibility(TextUtils.isEmpty(routeNumber) ? View.GONE : View.VISIBLE);
    }
}
