/*
 * A mutable holder filled through setters after construction. The getters use shorter names than
 * their setters: getIcon pairs with setDrawable_icon, getName with setStrAppName, and
 * getPackageName with setStrAppPackageName. isSelect is a plain flag for the caller's selection.
 */
package com.pelnemex.screenrecord.model;

import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Holds one app's display name, package name, icon and selection flag. Name and package start as
 * empty strings and the icon starts as null.
 */
public class FileEntry {
    /**
     * TAG is used only by the log line in toString.
     */
    private static final String TAG = "FileEntry";

    //app名字是否被选中
    private boolean isSelect;
    //icon
    private Drawable drawable_icon;

    //APP的名字；
    private String strAppName;

    //APPPackagename
    private String strAppPackageName;

    public FileEntry() {
        // Starting from empty strings, getName and getPackageName never return null unless a
        // setter is passed null.
        strAppName = "";
        strAppPackageName = "";
        isSelect = false;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public Drawable getIcon() {
        return drawable_icon;
    }

    public void setDrawable_icon(Drawable drawable_icon) {
        this.drawable_icon = drawable_icon;
    }

    public String getName() {
        return strAppName;
    }

    public void setStrAppName(String strAppName) {
        this.strAppName = strAppName;
    }

    public String getPackageName() {
        return strAppPackageName;
    }

    public void setStrAppPackageName(String strAppPackageName) {
        this.strAppPackageName = strAppPackageName;
    }

    /**
     * Each call writes the name and package to the log. The returned text is the default object
     * string, not these fields.
     */
    @Override
    public String toString() {
        Log.i(TAG, "AppName:" + strAppName + "PackageName:" + strAppPackageName);
        return super.toString();
    }
}
