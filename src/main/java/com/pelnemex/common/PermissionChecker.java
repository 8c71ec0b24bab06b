/*
 * Answers whether runtime permissions are still missing, both from an instance bound to one
 * context and from static helpers that take a context per call.
 */
package com.pelnemex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks: "lacks" is true when any of the given permissions is not granted.
 */
public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        // Keeping the application context means a checker held for a long time does not hold on to
        // an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean needsRequest(String... permissions) {
        // Gives the same answer as lacksPermissions, and so does isPermissionDenied.
        return lacksPermissions(context, permissions);
    }

    public static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean lacksPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted; an empty list returns false.
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPermissionDenied(Context context, String... permissions) {
        return lacksPermissions(context, permissions);
    }
}
