/*
 * A single-choice picker that lists the strings in data with a SelectableStringAdapter, starting
 * with the entry at index marked. A tap moves index to that row and tells the adapter, which marks
 * the new row. OK reports the string at the current index and dismisses. Cancel calls CancelClick
 * and dismisses without reporting a value.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.SelectableStringAdapter;

import java.util.List;

public class SettingNormalDialog extends Dialog {

	Context context;

	SelectableStringAdapter adapter;

	String title;

	/**
	 * Starts as the caller's choice and is overwritten by each tap; OK reads it, so it must be a
	 * valid position in data.
	 */
	int index;

	List<String> data;

	DialogClick click;

	public interface DialogClick {
		public void OKClick(String value);

		public void CancelClick();
	}

	public SettingNormalDialog(Context context, String title, List<String> data, int index, DialogClick click) {
		super(context);
		this.context = context;
		this.title = title;
		this.data = data;
		this.index = index;
		this.click = click;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_set_normal);
		initView();
	}

	private void initView() {
		TextView title_tv = (TextView) findViewById(R.id.dialog_title);
		title_tv.setText(title);

		Button dialog_ok_btn = (Button) findViewById(R.id.dialog_ok_btn);
		Button dialog_cancel_btn = (Button) findViewById(R.id.dialog_cancel_btn);

		ListView listview = (ListView) findViewById(R.id.dialog_listview);
		// The adapter is built in onCreate, so the list exists only once the dialog has been
		// shown.
		adapter = new SelectableStringAdapter(context, data, index);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is updated only when a row view was passed in; otherwise the current
				// choice stays.
				if (view != null) {
					// For example, with data ["a","b","c"] and starting index 0, tapping the third
					// row sets index to 2, and OK then reports "c".
					index = position;
					adapter.setSelectedIndex(index);
				}
			}
		});

		dialog_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the user taps no row, the index passed to the constructor is reported
				// unchanged.
				click.OKClick(data.get(index));
				SettingNormalDialog.this.dismiss();
			}
		});

		dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.CancelClick();
				SettingNormalDialog.this.dismiss();
			}
		});
	}
}
