/*
 * Shows a contact-choice dialog inflated from dialog_contact_us, with two clickable rows and a
 * close icon. Tapping a row calls the matching ContactListener method and then closes the dialog.
 * The close icon only closes it. The listener is fixed at construction.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnemex.screenrecord.R;

public class ContactUsDialog extends Dialog {

    /**
     * May be null; then the two rows do nothing when tapped, and only the close icon closes the
     * dialog.
     */
    private ContactListener listener;
    private LinearLayout qqLayout;
    private LinearLayout emailLayout;
    private ImageView closeView;

    public ContactUsDialog(Context context, ContactListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact_us);
        initViews();
    }

    private void initViews() {
        qqLayout = (LinearLayout) findViewById(R.id.ll_qq);
        emailLayout = (LinearLayout) findViewById(R.id.ll_email);
        closeView = (ImageView) findViewById(R.id.iv_cancel);
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss sits inside the null check, so without a listener this row neither
                // reports nor closes.
                if(listener != null){
                    listener.onQqClick();
                    dismiss();
                }
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onEmailClick();
                    dismiss();
                }
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each callback runs before the dialog is dismissed, one per row.
     */
    public interface ContactListener{
        void onQqClick();
        void onEmailClick();
    }
}
