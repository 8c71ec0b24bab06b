/*
 * Shows dialog_tip with a single OK button that dismisses the dialog and then calls the listener's
 * onConfirm when a listener is present.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelnemex.screenrecord.R;

//just have sure button, do nothing else
public class SingleButtonDialog  extends Dialog {
    Button okButton;
    /**
     * Package-private and not set by the constructor; while it is null, OK only dismisses.
     */
    ConfirmListener listener;
    private final String tag = "Tips2WithoutTitleDialog";

    public SingleButtonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip);
        initViews();
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.dialog_ok_btn);


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(tag, "sure_btn");
                // Dismiss comes before the callback, so the dialog is already closing when
                // onConfirm runs. Back and outside taps close the dialog without any callback.
                dismiss();
                if(listener != null){
                   listener.onConfirm();
                }
            }
        });
    }
}
