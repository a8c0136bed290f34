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
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.graphics.drawable.GradientDrawable;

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


    /**
     * Counts the fully transparent pixels, looking at every step-th pixel of every step-th row
     * (step 1 counts them all). A null bitmap has none.
     */
    public static int countTransparentPixels(Bitmap bitmap, int step) {
        if (bitmap == null) {
            return 0;
        }
        int stride = Math.max(1, step);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stride) {
            for (int x = 0; x < bitmap.getWidth(); x += stride) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The heading a crew is drawn with when its own is unknown: 0, that is north (up).
     */
    public static float getDefaultAngle() {
        return 0F;
    }

    /**
     * A copy turned clockwise by the given degrees, grown to hold the turned corners. The bitmap
     * itself for 0 degrees, null for null.
     */
    public static Bitmap rotate(Bitmap source, float degrees) {
        if (source == null || degrees % 360F == 0F) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The selection frame with the bitmap drawn over it, both centred, on a canvas as large as the
     * larger of the two. A null bitmap gives the frame alone; a null frame gives the bitmap.
     */
    public static Bitmap applySelection(Bitmap bitmap, Bitmap selection) {
        if (bitmap == null || selection == null) {
            return bitmap != null ? bitmap : selection;
        }
        int width = Math.max(bitmap.getWidth(), selection.getWidth());
        int height = Math.max(bitmap.getHeight(), selection.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(selection, (width - selection.getWidth()) / 2F, (height - selection.getHeight()) / 2F, null);
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2F, (height - bitmap.getHeight()) / 2F, null);
        return result;
    }

    /**
     * A copy of the drawable tinted with the colour (not a resource); null for null.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate()).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /**
     * The drawable drawn into a bitmap of the given size (at least 1 x 1 pixel).
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The view drawn into a bitmap at the size it wants (measured unbounded, then laid out), at
     * least 1 x 1 pixel. Used for map markers, which are views that are never shown themselves.
     */
    public static Bitmap fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(view.getMeasuredWidth(), 1);
        int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A plain background of the colour resource at the given opacity (0 transparent, 1 opaque),
     * with rounded corners.
     */
    public static Drawable getColoredBackground(Context context, int colorRes, float alpha) {
        int color = ContextCompat.getColor(context, colorRes);
        int alphaValue = Math.round(Math.max(0f, Math.min(1f, alpha)) * Color.alpha(color));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(alphaValue, Color.red(color), Color.green(color), Color.blue(color)));
        background.setCornerRadius(8f * context.getResources().getDisplayMetrics().density);
        return background;
    }

    /**
     * The colour's perceived brightness, 0 (black) to 255 (white), weighting red, green and blue
     * by how bright the eye sees them.
     */
    public static int getBrightness(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return (int) Math.sqrt(red * red * 0.241 + green * green * 0.691 + blue * blue * 0.068);
    }
}
