/*
 * Shows a titleless two-button prompt from dialog_without_title, mapping OK to the
 * ConfirmListener's onConfirm and cancel to onCancel. Each button dismisses the dialog first and
 * then calls the listener, which may be null.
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

public class TipsDialog extends Dialog {
    Button okButton;
    Button cancelButton;
    /**
     * Null is allowed; then both buttons just dismiss.
     */
    ConfirmListener listener;
    private final String tag = "TipsWithoutTitleDialog";

    public TipsDialog(Context context, ConfirmListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog's own onCreate sets no content, so requesting no title here still comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_without_title);
        initViews();
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.dialog_ok_btn);
        cancelButton = (Button) findViewById(R.id.dialog_cancel_btn);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(tag, "sure_btn");
                dismiss();
                if(listener != null){
                   listener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i(tag, "cancel_btn");
                // Back or an outside tap closes the dialog without either callback, since only
                // these buttons call the listener.
                dismiss();
                if(listener != null){
                   listener.onCancel();
                }
            }
        });
    }
}
