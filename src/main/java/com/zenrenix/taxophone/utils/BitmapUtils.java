package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawables and bitmaps for the views: resource drawables, tinted copies and round crops.
 */
public abstract class BitmapUtils {

    /**
     * The drawable resource (vector ones too), or null when it can't be loaded.
     */
    public static Drawable getDrawable(Context context, int drawableRes) {
        return AppCompatResources.getDrawable(context, drawableRes);
    }

    /**
     * A copy of the drawable tinted with the colour resource; the shared resource drawable is
     * left as it is.
     */
    public static Drawable getDrawableWithColor(Context context, int drawableRes, int colorRes) {
        Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    /**
     * A copy of the drawable tinted with the first colour, and with the second one while its view
     * is pressed or disabled.
     */
    public static Drawable getDrawableWithTwoColors(Context context, int drawableRes, int colorRes, int secondColorRes) {
        Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        int color = ContextCompat.getColor(context, colorRes);
        int secondColor = ContextCompat.getColor(context, secondColorRes);
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{secondColor, secondColor, color});
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tinted, colors);
        return tinted;
    }

    /**
     * The largest centred circle of the bitmap, on a transparent square.
     */
    public static Bitmap cropToCircle(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix offset = new android.graphics.Matrix();
        offset.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(offset);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }
}
