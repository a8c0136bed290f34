package adapters;

import android.graphics.Typeface;

/**
 * The typefaces of requirement rows: a filled value reads in the regular face, an empty one in the
 * light face.
 */
public final class Fonts {
    public static final Typeface valueTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface emptyValueTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    private Fonts() {
    }
}
