/*
 * Shows a non-cancelable two-choice dialog from dialog_extsd whose confirm and cancel views run
 * caller-supplied click listeners, sized to a fraction of the display. The listeners must be set
 * before the dialog is first shown, because onCreate attaches them to the views only once. The
 * dialog never dismisses itself, so closing it is left to those listeners.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

public class ExtSdDialog extends AlertDialog {
    private Activity activity;

    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;

    private TextView confirmView;
    private TextView cancelView;
    public ExtSdDialog(Activity context) {
        super(context);
        activity = context;
    }

    public void setCancelListener(View.OnClickListener listener){
        cancelListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener){
        confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_extsd);
        confirmView = (TextView) findViewById(R.id.tv_yes);
        cancelView = (TextView) findViewById(R.id.tv_no);

        bindListeners();

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        adjustWindow();
    }

    private void adjustWindow(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Height is 60% and width 90% of the display, truncated: a 1080×1920 display gives
        // 972×1152 pixels.
        lp.height = (int)(display.getHeight()*0.6);
        lp.width = (int)(display.getWidth()*0.9);
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindListeners(){
        // A null listener leaves that view without a click action.
        cancelView.setOnClickListener(cancelListener);
        confirmView.setOnClickListener(confirmListener);
    }
}
