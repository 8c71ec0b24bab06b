/*
 * Two-way callback dialogs invoke after dismissing on confirm or cancel.
 */
package com.pelnemex.screenrecord.ui.dialog;

public interface ConfirmListener {
    void onConfirm();

    void onCancel();
}
