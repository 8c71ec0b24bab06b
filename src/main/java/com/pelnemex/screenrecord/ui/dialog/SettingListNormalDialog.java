/*
 * A two-button dialog that uses the same layout as NormalDialog. The selection is fixed when the
 * dialog is built: OK reports data.get(index) and dismisses. Cancel calls CancelClick and
 * dismisses. Nothing here changes index, so any choice the user makes inside midView does not
 * alter what OK reports.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.SelectableStringAdapter;

import java.util.List;

public class SettingListNormalDialog extends Dialog {

	Context context;

	/**
	 * Not used by this class.
	 */
	SelectableStringAdapter adapter;

	String title;

	int index;

	List<String> data;

	DialogClick click;

	View midView;

	public interface DialogClick {
		public void OKClick(String value);

		public void CancelClick();
	}

	/**
	 * index starts at 0 and must be a valid position in data, whose entry OK reports.
	 */
	public SettingListNormalDialog(Context context, String title, List<String> data, int index, DialogClick click, View midView) {
		super(context);
		this.context = context;
		this.title = title;
		this.data = data;
		this.index = index;
		this.click = click;
		this.midView = midView;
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

		dialog_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, with data ["a","b"] and index 1 from the constructor, OK always
				// reports "b".
				click.OKClick(data.get(index));
				SettingListNormalDialog.this.dismiss();
			}
		});

		dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.CancelClick();
				SettingListNormalDialog.this.dismiss();
			}
		});

		RelativeLayout midLayout = (RelativeLayout) findViewById(R.id.dialog_LinearLayout);
		if (midView != null) {
			// Unlike NormalDialog, explicit MATCH_PARENT params are passed here, so they replace
			// any layout params midView already has and it fills the middle area.
			midLayout.addView(midView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
