/*
 * Runs a folder browser for choosing a save path. The intent gives a storage type and a root path.
 * navigateTo lists the visible subfolders of a directory into the folders list that backs the
 * adapter, and tapping a row moves into that folder. The title shows the storage name at the root
 * and the folder name elsewhere. showAddFolderDialog makes a folder under currentPath and opens
 * it. A msgLoad message makes a named folder, reloads the current one and scrolls toward the new
 * row. Back, add and save clicks go to the shared view click listener.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.FileListAdapter;
import com.pelnemex.screenrecord.ui.dialog.CustomDialog;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.FolderOrderComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetPathDelegate extends BaseDelegate implements View.OnClickListener {
    private final String tag = "SetPathDelegate";
    LinearLayout backLayout;
    TextView titleTv;
    TextView saveBtn;
    ListView pathListView;
    /**
     * Holds the absolute path of the last folder made through the add-folder dialog.
     */
    String createdPath;
    ImageView addFolderIv;
    /**
     * A value of 0 gives the phone memory title, and any other value gives the SD card title.
     */
    public int storageType = 0;
    public String rootPath = "";
    /**
     * navigateTo sets this before its checks, so it can name a folder that was not listed.
     */
    public String currentPath = "";
    /**
     * Holds the row height in pixels, measured once from a visible row after a listing. It stays 0
     * until such a row exists.
     */
    int itemHeight = 0;

    FileListAdapter folderAdapter;
    /**
     * The adapter shares this list, so navigateTo refills it in place and then notifies the
     * adapter.
     */
    List<File> folders = new ArrayList<>();

    final int msgLoad = 1;
    /**
     * Holds the row to scroll to after a msgLoad folder is made. It is reset to 0 after each
     * scroll.
     */
    int scrollIndex = 0;

    @Override
    public void onInit() {
        super.onInit();
        initViews();
    }

    public void navigateTo(String path) {
        // currentPath changes before the checks, so a missing or unreadable path becomes current
        // while the old listing stays on screen.
        currentPath = path;
        File curr = new File(path);
        if (!curr.exists()) return;
        if (!curr.isDirectory()) return;

        File[] files = curr.listFiles();
        // listFiles returns null when the path cannot be read as a directory.
        if (files == null) return;
        int fileLen = files.length;
        if (fileLen < 0) return;

        folders.clear();
        for (int i = 0; i < fileLen; i++) {
            File f = files[i];
            // Only non-hidden directories are kept; plain files are skipped.
            if (!f.isDirectory() || f.isHidden()) continue;
            folders.add(f);
        }
        if (folders.size() > 1) {
            Collections.sort(folders, new FolderOrderComparator());
        }

        Log.i(tag, "FilePathList size" + folders.size());
        // This is an exact string match with rootPath, so the same folder written another way gets
        // its folder-name title.
        if (currentPath.equals(rootPath)) {
            if (storageType == 0)
                titleTv.setText(R.string.phone_memory);
            else
                titleTv.setText(R.string.sdcard);
        } else
            titleTv.setText(curr.getName());

        folderAdapter.notifyDataSetChanged();

        // Measures after 200 ms. If no row view exists by then, itemHeight stays 0 and the next
        // navigation tries again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (itemHeight == 0) {
                    View v = pathListView.getChildAt(pathListView.getFirstVisiblePosition());
                    if (v != null) {
                        itemHeight = v.getHeight();
                        Log.i(tag, "iHeight:" + itemHeight);
                    }
                }
            }
        }, 200);
    }

    private void initViews() {
        Intent intent = getActivity().getIntent();
        addFolderIv = (ImageView) findView(R.id.add_folder);
        pathListView = (ListView) findView(R.id.savePath_list);
        titleTv = (TextView) findView(R.id.title_tv);
        folderAdapter = new FileListAdapter(getActivity(), folders);
        pathListView.setAdapter(folderAdapter);
        // Without an intent nothing is listed, and the title stays as laid out.
        if (intent != null) {
            // The intent must carry a "path" extra. Without it rootPath is null, and new
            // File(null) in navigateTo throws.
            storageType = intent.getIntExtra("type", 0);
            rootPath = intent.getStringExtra("path");
            navigateTo(rootPath);

            if (storageType == 0)
                titleTv.setText(R.string.phone_memory);
            else
                titleTv.setText(R.string.sdcard);
        }
        backLayout = (LinearLayout) findView(R.id.back_layout);
        backLayout.setOnClickListener(this);
        addFolderIv.setVisibility(View.VISIBLE);
        addFolderIv.setOnClickListener(this);
        saveBtn = (TextView) findView(R.id.savePath_btn);
        saveBtn.setOnClickListener(this);
        pathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes folders directly, which lines up with the rows because the
                // adapter shares that list.
                navigateTo(folders.get(position).getAbsolutePath());
            }
        });

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgLoad) {
                // msg.obj carries the new folder's name. The folder is made under currentPath and
                // then the current folder is listed again.
                String folderName = msg.obj.toString();
                File newFolder = new File(currentPath, folderName);
                if (!newFolder.exists())
                    newFolder.mkdirs();
                navigateTo(currentPath);

                // Counts the rows before the matching name. When nothing matches, scrollIndex ends
                // at folders.size().
                for (File folder : folders) {
                    if (folderName.equals(folder.getName()))
                        break;
                    scrollIndex++;
                }
                Log.i(tag, "index:" + scrollIndex);
                // Aims 6 rows past the match when that row exists. With 20 folders and the match
                // at 3 the target is 9. With the match at 16, 16+6=22 is not below 20, so the
                // target stays 16.
                if (scrollIndex + 6 < folders.size()) {
                    scrollIndex = scrollIndex + 6;
                }
                // Scrolls after 200 ms and then clears scrollIndex for the next message.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pathListView.smoothScrollToPosition(scrollIndex);
                        scrollIndex = 0;
                    }
                }, 200);

            }
        }
    };

    /**
     * Builds the dialog's name field from dimension resources. The text size resource is in pixels
     * and is turned into sp, because setTextSize(float) takes sp.
     */
    private EditText createEditText() {
        EditText editText = new EditText(getActivity());

        editText.setBackgroundResource(R.drawable.edit_shape_white);

        int marginBom = getActivity().getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_marginBom);
        int marginLeftRight = getActivity().getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_marginLeftRight);
        int marginTop = getActivity().getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_marginTop);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_height));
        layoutParams.bottomMargin = marginBom;
        layoutParams.leftMargin = marginLeftRight;
        layoutParams.rightMargin = marginLeftRight;
        layoutParams.topMargin = marginTop;

        editText.setHint(R.string.setting_addfolder_dialog_edit_hint);
        editText.setHintTextColor(getActivity().getResources().getColor(R.color.textcolor_little_black));

        int textSize = getActivity().getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_textSize);
        Log.d(tag, "textSize:" + textSize);
        editText.setTextSize(DensityUtils.px2sp(getActivity(), textSize));

        editText.setCursorVisible(true);
        int nBlackColor = getActivity().getResources().getColor(R.color.black);
        DensityUtils.setCursorColor(editText, nBlackColor);
        editText.setTextColor(getActivity().getResources().getColor(R.color.textcolor_drakBlack));
        editText.setLayoutParams(layoutParams);
        return editText;
    }

    public void showAddFolderDialog() {
        final EditText editText = createEditText();
        CustomDialog addFolderDialog = new CustomDialog(getActivity(), getActivity().getString(R.string.setting_addfolder_dialog_title),
                getActivity().getString(R.string.dialog_ok), getActivity().getString(R.string.dialog_cancel), new CustomDialog.CustomDialogListener() {
            @Override
            public boolean onConfirm() {
                // Empty or null input shows a toast and returns false. A non-empty name goes on to
                // the folder step.
                if (editText.getText() == null || editText.getText().toString().equals("")) {
                    Toast.makeText(GlobalApplication.getAppContext(), R.string.name_not_null, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The name is joined to currentPath as typed. An existing folder is reused, and in
                // both cases the browser moves into it.
                File newFolder = new File(currentPath, editText.getText().toString());
                if (!newFolder.exists()) {
                    FileUtils.mkdirs(getActivity(), newFolder);
                }
                createdPath = newFolder.getAbsolutePath();
                navigateTo(createdPath);

                DensityUtils.hideSoftInput(getActivity(), editText);
                return true;
            }

            @Override
            public void onCancel() {
                DensityUtils.hideSoftInput(getActivity(), editText);
            }
        }, editText);
        addFolderDialog.show();

        // Open the keyboard once the dialog is shown
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DensityUtils.showSoftInput(getActivity(), editText);
            }
        }, 200);
    }


    @Override
    public void onClick(View v) {
        // Forwards back, add-folder and save clicks to the shared view click listener when one is
        // set.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_setsavepath;
    }
}
