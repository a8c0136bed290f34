/*
 * Runs the app's start as a single test. It starts a backend, stores the address start() returns
 * as ApiClient's base URL setting, launches InitialActivity and builds whatever activity the
 * launcher starts next. It prints every visible non-empty text of that screen and draws its decor
 * view into a PNG under target/screens, named after the activity's simple name. NATIVE graphics
 * mode lets the drawing produce real pixels, and the backend is stopped in the finally block even
 * when a step throws.
 */
package com.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import api.ApiClient;
import backend.TaxiBackendStub;
import preferences.PreferenceStorage;

/**
 * The README's start command: the backend stand-in, then the launcher, followed to the screen it
 * opens; prints what that screen shows and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws IOException {
        TaxiBackendStub backend = new TaxiBackendStub();
        // Stored before the launcher runs, so the setting is already in place when the launcher
        // starts.
        PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, backend.start());
        try {
            Intent next = TestSupport.launchAndWaitForNext(InitialActivity.class);
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + type.getSimpleName());
            printTexts(root);
            System.out.println("Saved " + save(root, type.getSimpleName()));
        } catch (ClassNotFoundException e) {
            // Wrapped because the test method declares only IOException.
            throw new IllegalStateException(e);
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static File save(View root, String name) throws IOException {
        // The bitmap matches the root's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens relative to the working directory; the result of mkdirs is not
        // checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
