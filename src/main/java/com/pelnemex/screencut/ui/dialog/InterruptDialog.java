/*
 * Wraps a two-button AlertDialog that is built once in the constructor and can be shown again. OK
 * calls listener.onConfirm and Cancel calls listener.onCancel, and the dialog closes by itself
 * after either one.
 */
package com.pelnemex.screencut.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;

/**
 * Asks whether to stop the running cut.
 */
public class InterruptDialog {
    private final AlertDialog dialog;

    /**
     * listener must not be null, because both buttons call it without a check. Closing the dialog
     * with back or an outside touch calls neither method.
     */
    public InterruptDialog(Context context, final ConfirmListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.cut_interrupt_confirm)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
