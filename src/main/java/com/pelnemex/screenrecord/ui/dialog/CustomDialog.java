/*
 * Builds a two-button dialog from dialog_normal_layout with a caller-supplied title, button labels
 * and an optional extra view placed in the dialog_LinearLayout container. OK closes the dialog
 * only when the listener's onConfirm returns true, so the caller decides whether confirming
 * finishes it. Cancel calls onCancel and always closes. With no listener, neither button does
 * anything.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

public class CustomDialog extends Dialog {
    Context context;
    String title;
    CustomDialogListener listener;
    View contentView;
    String okText;
    String cancelText;

    public CustomDialog(Context context, String title, String okText, String cancelText, CustomDialogListener listener, View view) {
        super(context);
        this.context = context;
        this.title = title;
        this.listener = listener;
        this.contentView = view;
        this.okText = okText;
        this.cancelText = cancelText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_normal_layout);
        initViews();
    }

    private void initViews() {
        TextView title_tv = (TextView) findViewById(R.id.dialog_title);
        title_tv.setText(title);
        Button ok_btn = (Button) findViewById(R.id.dialog_ok_btn);
        Button cancel_btn = (Button) findViewById(R.id.dialog_cancel_btn);
        ok_btn.setText(okText);
        cancel_btn.setText(cancelText);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a listener this button neither reports nor dismisses.
                if (listener == null) {
                    return;
                }

                //确认操作，由使用对话框的用户完成具体的逻辑
                if (listener.onConfirm()) {
                    // A false result leaves the dialog showing, and onConfirm is asked again on
                    // the next tap.
                    dismiss();
                }
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                //取消操作
                listener.onCancel();
                dismiss();
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.dialog_LinearLayout);
        // addView failures, such as a content view already attached to another parent, are caught
        // and printed, so the dialog still shows without that view.
        try {
            if (contentView != null) {
                layout.addView(contentView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CustomDialogListener {
        boolean onConfirm();

        void onCancel();
    }
}
