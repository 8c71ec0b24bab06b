/*
 * Shows a non-cancelable update prompt with a title, an HTML change log in a WebView, and update
 * and cancel buttons whose click listeners come from the caller. setContent and both listener
 * setters must be called before the first show, because onCreate reads them only once. The dialog
 * never dismisses itself, so closing it is left to those listeners.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

public class UpdateDialog extends AlertDialog {

    private Activity activity;

    private WebView logView;

    private View.OnClickListener updateListener;
    private View.OnClickListener cancelListener;

    private TextView updateButton;
    private TextView cancelButton;
    private TextView titleView;

    private String title;
    private String content;

    public UpdateDialog(Activity context) {
        super(context);
        activity = context;
    }

    public void setContent(String title, String content){
        this.title = title;
        this.content = content;
    }

    public void setCancelListener(View.OnClickListener listener){
        cancelListener = listener;
    }

    public void setUpdateListener(View.OnClickListener listener){
        updateListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        titleView = (TextView) findViewById(R.id.tv_title);
        updateButton = (TextView) findViewById(R.id.bt_update);
        cancelButton = (TextView) findViewById(R.id.bt_cancel);
        logView = (WebView) findViewById(R.id.wv_update_log);
        // Sets the WebView's default text encoding for pages that do not declare one.
        logView.getSettings().setDefaultTextEncodingName("UTF-8");

        bindListeners();
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // With null content the WebView stays empty. The charset in the MIME type and the null
        // encoding mean loadData reads the string as UTF-8 text, not as base64.
        if(content!=null){
            logView.loadData(content, "text/html; charset=UTF-8", null);
        }

        titleView.setText(title);
        adjustWindow();
    }

    private void adjustWindow(){
        if (activity == null|| activity.isFinishing()) {
            return;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Height is 50% and width 90% of the display, truncated: 1080×1920 gives 972×960 pixels.
        // The whole step is skipped when the activity is missing or finishing.
        lp.height = (int)(display.getHeight()*0.5);
        lp.width = (int)(display.getWidth()*0.9);
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void bindListeners(){
        cancelButton.setOnClickListener(cancelListener);
        updateButton.setOnClickListener(updateListener);
    }
}
