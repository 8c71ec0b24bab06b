/*
 * Builds a two-button alert from a model-package DialogConfig, which supplies the title, message,
 * button labels, whether cancel shows and whether the message keeps extra line spacing. onCreate
 * sets up the window and fills the views, then narrows the window to 80% of the display width.
 * Each button dismisses first and then reports to the ConfirmListener, which may be null.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.DialogConfig;

/**
 * Modal alert built from a model.DialogConfig. Back and outside taps are ignored, so only the
 * buttons close it.
 */
public class NormalAlertDialog extends AlertDialog {
    Activity activity;
    DialogConfig info;
    ConfirmListener callback;

    TextView sureView;
    TextView cancelView;
    TextView titleView;
    TextView contentView;
    View buttonLayout;

    public NormalAlertDialog(Activity context, DialogConfig info, ConfirmListener callback) {
        super(context);
        this.activity = context;
        this.callback = callback;
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, since AlertDialog installs its content there and window
        // features cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setWindowAnimations(R.style.myAlertstyle);
        initViews();
        adjustWidth();
    }

    private void adjustWidth() {
        // Without a live activity there is no display to measure, so the window keeps its default
        // width.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Truncated to an int: a display 1080 pixels wide gives 864.
        lp.width = (int) (display.getWidth() * 0.8);// 设置宽度

        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_tv);
        titleView.setText(info.getTitle());

        contentView = (TextView) findViewById(R.id.content_tv);
        // Unless the config asks for extra spacing, line spacing is reset to one pixel of added
        // space and a 1.0 multiplier.
        if(!info.hasExtraLineSpacing()) {
            contentView.setLineSpacing(1.0f,1.0f);
        }

        contentView.setText(info.getMessage());

        sureView = (TextView) findViewById(R.id.tv_sure);
        sureView.setText(info.getConfirmText());

        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setText(info.getCancelText());

        buttonLayout = findViewById(R.id.btn_layout_driver);
        // Hiding cancel also hides btn_layout_driver, which leaves the confirm view as the only
        // way to close the dialog.
        if(!info.isShowCancel()){
            cancelView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        }

        sureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("NormalAlertDialog", "sure_btn");
                // Dismiss comes first, so the dialog is already closing when onConfirm or onCancel
                // runs.
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("NormalAlertDialog", "cancel_btn");
                dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
