/*
 * The dialog settings are held in a mutable holder, filled through setters before being shown or
 * put into an intent. Until set, the texts are null and the flags false. cancelable,
 * canceledOnTouchOutside and showTitle have only setters here, and extraLineSpacing has only a
 * getter.
 */
package com.pelnemex.screenrecord.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Texts and flags of one alert shown by NormalAlertDialog. Serializable so NormalAlertActivity can
 * carry it in its start intent.
 */
public class DialogConfig implements Serializable {
    /**
     * The serialized form is pinned to version 1, so the instance written into the start intent
     * reads back in the same class.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private boolean cancelable;
    private boolean canceledOnTouchOutside;
    private boolean showTitle;
    private boolean extraLineSpacing;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * The cancel button is shown only when it has a text; an empty cancel text leaves the confirm
     * button alone.
     */
    public boolean isShowCancel() {
        // TextUtils.isEmpty treats null and "" alike, so an unset cancelText also hides the
        // button.
        return !TextUtils.isEmpty(cancelText);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean hasExtraLineSpacing() {
        return extraLineSpacing;
    }
}
