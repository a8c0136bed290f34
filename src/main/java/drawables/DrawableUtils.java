package drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Reads drawables and colour lists from resources, vector drawables and selectors included, on
 * every API level the app runs on.
 */
public abstract class DrawableUtils {

    /**
     * The drawable of the resource; null for a null context.
     */
    @Nullable
    public static Drawable getDrawable(@Nullable Context context, @DrawableRes int drawableRes) {
        if (context == null) {
            return null;
        }
        return AppCompatResources.getDrawable(context, drawableRes);
    }

    /**
     * The colour state list (a selector or a plain colour) of the resource; null for a null
     * context.
     */
    @Nullable
    public static ColorStateList getColorStateList(@Nullable Context context, @ColorRes int colorRes) {
        if (context == null) {
            return null;
        }
        return AppCompatResources.getColorStateList(context, colorRes);
    }
}
