/*
 * Static helpers that convert between dp, sp and pixels using the current display metrics, read
 * system bar heights from the platform's dimension resources, tint an EditText cursor, and show or
 * hide the soft keyboard. Nothing is cached; each call reads the metrics or resources again.
 */
package com.pelnemex.screenrecord.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Unit conversions, system bar sizes and soft-keyboard helpers.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the truncating cast rounds to the nearest pixel: 10 dp at density 2.75
        // is 27.5, which gives 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static float px2sp(Context context, float pxValue) {
        // Uses scaledDensity, so the user's font scale is included; the result is not rounded.
        return pxValue / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Height of the status bar in pixels, 0 if the system does not declare one.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looked up by name in the framework's resources; an id of 0 means the name does not
        // exist.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * True when the real display is larger than the area given to the app, i.e. a navigation bar
     * takes part of the screen.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        // Real metrics cover the whole display, while getMetrics leaves out system decoration;
        // checking the width too catches a bar placed on the side in landscape.
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    /**
     * Height of the navigation bar in pixels, 0 when there is none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (!hasNavigationBar(activity)) {
            return 0;
        }
        Resources resources = activity.getResources();
        // The dimension is read only after a bar is detected, so a device that declares the
        // resource but shows no bar still gets 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Tints the text cursor of the EditText with the given colour. Where the platform gives no way
     * to reach the cursor drawable the cursor keeps its look.
     */
    public static void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // views that share the same cursor drawable.
                cursor = cursor.mutate();
                cursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                editText.setTextCursorDrawable(cursor);
            }
            return;
        }
        try {
            // Before Q there is no public setter, so the cursor's resource id is read from
            // TextView, loaded and tinted, then written into the editor's private drawable field.
            Field resField = TextView.class.getDeclaredField("mCursorDrawableRes");
            resField.setAccessible(true);
            int res = resField.getInt(editText);
            Drawable cursor = ContextCompat.getDrawable(editText.getContext(), res);
            if (cursor == null) {
                return;
            }
            cursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            // P keeps a single cursor drawable; earlier versions keep an array of two, here both
            // set to the same tinted drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Field drawableField = editor.getClass().getDeclaredField("mDrawableForCursor");
                drawableField.setAccessible(true);
                drawableField.set(editor, cursor);
            } else {
                Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                drawableField.setAccessible(true);
                drawableField.set(editor, new Drawable[]{cursor, cursor});
            }
        } catch (Exception ignored) {
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        // Focus comes first, since the input method is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
