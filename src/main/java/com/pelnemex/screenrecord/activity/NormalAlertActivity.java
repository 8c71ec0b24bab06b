/*
 * Shows a NormalAlertDialog inside its own activity, so code that only has a Context can show a
 * dialog. start stores the ConfirmListener in a static field and passes the DialogConfig as a
 * serializable extra, and onCreate builds the dialog from both. Closing the dialog finishes the
 * activity. Closing the activity dismisses a dialog that is still showing.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;

/**
 * activity弹框
 */
public class NormalAlertActivity extends Activity {
    /**
     * Static and package-visible. Each start replaces it, and this class never clears it.
     */
    static ConfirmListener callback;
    private NormalAlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogConfig config = (DialogConfig) getIntent().getSerializableExtra("data_key");
        // A missing config closes the activity at once, without showing anything.
        if (config == null) {
            finish();
            return;
        }
        dialog = new NormalAlertDialog(this, config, callback);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The isFinishing check skips a second finish when the dismissal comes from
                // onDestroy.
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.myAlertstyle);
        dialog.show();
    }

    public static void start(Context context, DialogConfig config, ConfirmListener confirmListener) {
        callback = confirmListener;
        Intent intent = new Intent(context, NormalAlertActivity.class);
        intent.putExtra("data_key",config);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before the activity goes away keeps its window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Log.d("NormalAlertActivity", "onDestroy: dismiss");
        }
        dialog = null;
    }

    /**
     * Back presses that reach the activity are ignored, so it only closes when the dialog is
     * dismissed.
     */
    @Override
    public void onBackPressed() {

    }
}
