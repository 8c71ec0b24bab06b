/*
 * A generic two-button dialog with a given title, button labels and an optional middle view. Each
 * button calls its DialogClick method and then dismisses the dialog. The views exist only after
 * onCreate, which runs when the dialog is first shown.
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
import com.pelnemex.screenrecord.adapter.SelectableStringAdapter;

public class NormalDialog extends Dialog {

	Context context;

	/**
	 * Not used by this class.
	 */
	SelectableStringAdapter adapter;

	String title;
	
	String ok;
	
	String cancel;

	DialogClick click;

	View midView;

	public interface DialogClick {
		public boolean OKClick();

		public void CancelClick();
	}

	public NormalDialog(Context context, String title, String ok, String cancel, DialogClick click, View midView) {
		super(context);
		this.context = context;
		this.title = title;
		this.click = click;
		this.midView = midView;
		this.ok = ok;
		this.cancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_normal_layout);
		initView();
	}

	private void initView() {
		TextView title_tv = (TextView) findViewById(R.id.dialog_title);
		title_tv.setText(title);

		Button dialog_ok_btn = (Button) findViewById(R.id.dialog_ok_btn);
		Button dialog_cancel_btn = (Button) findViewById(R.id.dialog_cancel_btn);
		dialog_ok_btn.setText(ok);
		dialog_cancel_btn.setText(cancel);
		
		dialog_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.OKClick();
				NormalDialog.this.dismiss();
			}
		});

		dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.CancelClick();
				NormalDialog.this.dismiss();
			}
		});

		RelativeLayout midLayout = (RelativeLayout) findViewById(R.id.dialog_LinearLayout);
		if (midView != null) {
			// The view is added with whatever layout params it already carries. FolderDialog's
			// EditText brings RelativeLayout params with margins. A view can have only one parent,
			// so the same midView cannot be placed in two dialogs.
			midLayout.addView(midView);
		}
	}
}
