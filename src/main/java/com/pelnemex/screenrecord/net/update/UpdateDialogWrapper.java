/*
 * Shows the update prompt, made of a title, an HTML changelog in a WebView and two buttons; each
 * button reports to the caller's callback and then closes the dialog.
 */
package com.pelnemex.screenrecord.net.update;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.util.MediaUtils;

public class UpdateDialogWrapper {
	public static void createUpdateDialog(Context context, String title, String changelog, final callback click) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);

        TextView tv = (TextView) view.findViewById(R.id.tv_title);
		WebView wv = (WebView) view.findViewById(R.id.wv_update_changeinfo);
        wv.getSettings().setDefaultTextEncodingName("UTF-8");

		// A null changelog leaves the WebView empty, which is what UpdateManager passes when
		// neither the device language nor "en" has an entry.
		if(changelog!=null){
			wv.loadData(changelog, "text/html; charset=UTF-8", null);
		}		
			
		tv.setText(title);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		// The window type comes from MediaUtils and is set before show(), because a window's type
		// must be fixed before the window is added.
		dialog.getWindow().setType(MediaUtils.getOverlayWindowType());
		// Outside touches do not close the dialog, but the back key still can, and in that case
		// neither callback runs.
		dialog.setCanceledOnTouchOutside(false);
		Button btnUpdate = (Button) view.findViewById(R.id.bt_update);
		Button btnCancel = (Button) view.findViewById(R.id.bt_cancel);

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click.onLeftClick();
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				click.onRightClick();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

    public interface callback {
        /**
         * left button click event
         */
        void onLeftClick();

        /**
         * right button click event callback
         */
        void onRightClick();
    }
}
