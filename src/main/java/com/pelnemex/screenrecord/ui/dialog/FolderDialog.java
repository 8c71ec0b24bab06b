/*
 * A folder picker dialog that starts at the save directory from SettingManager and lists the names
 * of that folder's subdirectories. Tapping a name goes down into it. The back image goes up one
 * level, except at Util.getSDPath(). The add image opens a NormalDialog to create a subfolder and
 * enter it. OK stores the current path as the new save directory and signals the caller. Every
 * move updates selectFile and strPath together, then refills pathList in place and notifies the
 * adapter.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.FolderAdapter;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择文件夹对话框
 * 
 * 
 */
public class FolderDialog extends Dialog {

	Context context;

	ListView dialog_Listview;

	Button dialog_ok_btn;

	Button dialog_cancel_btn;

	FolderAdapter adapter;

	ImageView add_folder_img;

	ImageView back_img;

	TextView dialog_path_tv;

	InputMethodManager imm;

	/**
	 * Absolute path of selectFile, kept in step with it on every move; this is what OK saves and
	 * what back compares.
	 */
	String strPath;
	
	File selectFile;

	/**
	 * Main-thread handler, used here only to delay showing the soft keyboard.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
	};

	CallBackInterface inter;

	/**
	 * The same instance is given to the adapter, so initData clears and refills it rather than
	 * replacing it.
	 */
	List<String> pathList;

	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface CallBackInterface {
		void callback(int type, Object obj);
	}

	public FolderDialog(Context context, CallBackInterface inter) {
		super(context);
		this.context = context;
		this.inter = inter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_choice_folder);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
	}


	/**
	 * Clearing comes first, so a folder that cannot be listed (null) or is empty leaves an empty
	 * list. Only directories are kept, stored by name alone in listFiles order with no sorting;
	 * the click handler rebuilds the full path from selectFile plus the name.
	 */
	private void initData() {
		pathList.clear();
		File[] files = selectFile.listFiles();
		if (files == null || files.length == 0) {
			return ;
		}
		for (File file : files) {
			if (file.exists() && file.isDirectory()) {
				pathList.add(file.getName());
			}
		}
	}

	/**
	 * 初始化视图
	 * 
	 */
	private void initView() {
		// 初始化数据
		strPath = SettingManager.getInstance().getSaveDirectory();
		// Views are looked up only after setContentView in onCreate, so initView must not run
		// earlier.
		selectFile = new File(strPath);
		pathList = new ArrayList<String>();
		initData();
		adapter = new FolderAdapter(context, pathList);
		back_img = (ImageView) findViewById(R.id.back_img);
		add_folder_img = (ImageView) findViewById(R.id.add_folder_img);
		dialog_path_tv = (TextView) findViewById(R.id.dialog_path_tv);
		dialog_path_tv.setText(strPath);
		dialog_ok_btn = (Button) findViewById(R.id.dialog_ok_btn);
		dialog_cancel_btn = (Button) findViewById(R.id.dialog_cancel_btn);
		dialog_Listview = (ListView) findViewById(R.id.dialog_Listview);
		dialog_Listview.setAdapter(adapter);

		dialog_Listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped name is resolved against the current folder, one level deeper each
				// tap.
				selectFile = new File(selectFile, pathList.get(position));
				strPath = selectFile.getAbsolutePath();
				dialog_path_tv.setText(strPath);
				initData();
				adapter.notifyDataSetChanged();
			}
		});

		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is an exact string comparison between the current absolute path and the SD
				// path; only an exact match blocks going up.
				if (strPath.equals(Util.getSDPath())) {
					Toast.makeText(context, R.string.dialog_folder_cantback, Toast.LENGTH_SHORT).show();
				} else {
					selectFile = selectFile.getParentFile();
					strPath = selectFile.getAbsolutePath();
					dialog_path_tv.setText(strPath);
					initData();
					adapter.notifyDataSetChanged();
				}
			}
		});

		add_folder_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initAddFolderDialog();
			}
		});

		dialog_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击确定按钮
				SettingManager.getInstance().setSaveDirectory(context, strPath);
				// Only the type code 1000 and an empty string are passed; the chosen path reaches
				// the caller through SettingManager, not through obj.
				inter.callback(1000, "");
				FolderDialog.this.dismiss();
			}
		});

		dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FolderDialog.this.dismiss();
			}
		});
	}

	/**
	 * 初始化一个edittext
	 * 
	 * @return
	 */
	private EditText initEditinDialog() {
		// The EditText is given RelativeLayout params because NormalDialog puts its middle view
		// into a RelativeLayout.
		EditText edittext = new EditText(context);
		edittext.setBackgroundResource(R.drawable.edit_shape_white);
		int paddingBottom = DensityUtils.dp2px(context, 80);
		int paddingSide = DensityUtils.dp2px(context, 18);
		int defaultheight = DensityUtils.dp2px(context, 35);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, defaultheight);
		rlp.bottomMargin = paddingBottom;
		rlp.leftMargin = paddingSide;
		rlp.rightMargin = paddingSide;
		rlp.topMargin = paddingSide;
		edittext.setHint(R.string.setting_addfolder_dialog_edit_hint);
		edittext.setHintTextColor(context.getResources().getColor(R.color.textcolor_little_black));
		// The size passed is whatever DensityUtils.px2sp returns for 40 on this context.
		edittext.setTextSize(DensityUtils.px2sp(context, 40f));
		edittext.setCursorVisible(true);
		DensityUtils.setCursorColor(edittext, context.getResources().getColor(R.color.black));
		edittext.setTextColor(context.getResources().getColor(R.color.textcolor_drakBlack));

		edittext.setLayoutParams(rlp);
		return edittext;
	}

	/**
	 * 弹出添加新文件夹对话框
	 * 
	 */
	private void initAddFolderDialog() {
		// Final so the click callbacks and the delayed Runnable below can read the text and hide
		// or show its keyboard.
		final EditText view = initEditinDialog();
		NormalDialog dialog = new NormalDialog(context, context.getString(R.string.setting_addfolder_dialog_title),
				context.getString(R.string.dialog_ok), context.getString(R.string.dialog_cancel), new NormalDialog.DialogClick() {

			@Override
			public boolean OKClick() {
				// 创建新文件夹
				boolean bCreate = false;
				// Empty input shows a toast and returns false without touching the file system.
				if (view.getText() == null || view.getText().toString().equals("")) {
					Toast.makeText(GlobalApplication.getInstance(), R.string.name_not_null, Toast.LENGTH_SHORT).show();
				} else {
					bCreate = true;
					File file = new File(selectFile, view.getText().toString());
					// When a folder of that name already exists, mkdir is skipped and the dialog
					// moves into the existing folder.
					if (!file.exists()) {
						file.mkdir();
					}
					// Not made (unwritable place, or a file of that name): the dialog stays where it is.
					if (!file.isDirectory()) {
						Toast.makeText(GlobalApplication.getInstance(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
						HideInput(view);
						return false;
					}
					// On success the dialog moves into the new folder, which starts out with no
					// subfolders listed.
					strPath = file.getAbsolutePath();
					selectFile = file;
					dialog_path_tv.setText(strPath);
					initData();
					adapter.notifyDataSetChanged();
					HideInput(view);
				}
				return bCreate;
			}

			@Override
			public void CancelClick() {
				HideInput(view);
			}
		}, view);
		dialog.show();

		// The keyboard request is posted 200 ms after show, so it comes after the dialog window
		// holding the EditText is up.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				ShowInput(view);
			}
		}, 200);
	}

	private void ShowInput(View v) {
		imm.showSoftInput(v, 0);
	}

	private void HideInput(View v) {
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
