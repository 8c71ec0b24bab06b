/*
 * Launches the app under Robolectric the way the launcher would, and records the screen it ends
 * on. The test grants storage permissions on the application and asks the package manager for the
 * launch intent. It then builds each activity that the previous one starts, for up to five hops,
 * and keeps the last one built. Finally it walks that activity's decor view to print the visible
 * texts, and draws the view into an ARGB bitmap saved as a PNG under target.
 */
package com.pelnemex.screenrecord;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as the launcher does: the application, then the launcher activity of
 * the manifest, with storage permission granted. It follows the app to the screen it opens, prints
 * the texts that screen shows and writes a picture of it to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so a start screen that checks storage permission
        // while it is created finds it already held and moves on instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // The loop ends when the last screen started nothing, or after five hops, so two screens
        // that start each other cannot loop forever; shown then holds the last activity built.
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + screen.getName());
            shown = Robolectric.buildActivity(screen, intent).setup().get();
            // Idling the main looper runs posted work, so getNextStartedActivity also sees an
            // activity that was started from a handler rather than directly in a lifecycle call.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(shown).getNextStartedActivity();
        }
        if (shown == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // Before layout the decor view can report a zero size; 480 by 800 is used then, because
        // createBitmap rejects a zero width or height.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target", "start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + shown.getClass().getName() + ", picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips hidden views and views with no on-screen area, so texts of gone or clipped views
        // are not printed; a skipped group skips its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
