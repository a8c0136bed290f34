package com.zenrenix.taxophone.provider.road_events_provider.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * A kind of road event (accident, road works, ...) as the server lists them. The icon id picks
 * the picture shown in the type list and on the map.
 */
public class RoadEventType {

    public static final int ICON_ACCIDENT = 1;
    public static final int ICON_ROAD_WORKS = 2;
    public static final int ICON_POLICE = 3;
    public static final int ICON_TRAFFIC_JAM = 4;

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon_id")
    private int iconId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * The drawable of this type's icon.
     */
    @DrawableRes
    public int getIconResource() {
        return iconResource(iconId);
    }

    /**
     * The icon of the given icon id as a bitmap for a map marker; null when there is no
     * application context to read it from.
     */
    @Nullable
    public static Bitmap getMapIconDrawable(int iconId) {
        Context context = TaxophoneApplication.instance();
        if (context == null) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), iconResource(iconId));
    }

    /**
     * Unknown icon ids get the generic road event icon.
     */
    @DrawableRes
    private static int iconResource(int iconId) {
        switch (iconId) {
            case ICON_ACCIDENT:
                return R.drawable.ic_road_event_accident;
            case ICON_ROAD_WORKS:
                return R.drawable.ic_road_event_road_works;
            case ICON_POLICE:
                return R.drawable.ic_road_event_police;
            case ICON_TRAFFIC_JAM:
                return R.drawable.ic_road_event_traffic_jam;
            default:
                return R.drawable.ic_road_event_other;
        }
    }
}
