/*
 * Lets the user choose where recordings are saved, between entry 0 and entry 1 of the delegate's
 * storagePaths list. Tapping row 0, or row 1 when its root accepts a test file, opens
 * SetPathActivity with a type flag (0 or 1) and that root path. The answer returns through
 * onActivityResult, which moves the selection icons, check marks and folder label to the matching
 * row. When the root of entry 1 refuses a test file, an app-private folder under it is probed
 * instead and saved through SettingManager after the user confirms a dialog. A main-looper handler
 * does the same row switch and save for selectedPath when it receives message 101.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.ui.delegate.StoragePathDelegate;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.io.File;
import java.io.IOException;

public class MainPathActivity extends BaseActivity<StoragePathDelegate> {
    @Override
    protected Class<StoragePathDelegate> getBindingClass() {
        return StoragePathDelegate.class;
    }

    /**
     * Folder chosen on the entry-1 branch; both the handler and the dialog's confirm callback read
     * it later, so it must be set before either runs.
     */
    String selectedPath;
    /**
     * The same code is passed to both startActivityForResult calls and checked in
     * onActivityResult; it is a mutable static, so a change between launch and result would make
     * the result be ignored.
     */
    public static int requestCode = 1000;
    /**
     * Tied to the main looper so its view updates run on the UI thread, whatever thread sends the
     * message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 101 marks entry 1 as chosen; a null or empty selectedPath leaves the
                // screen and the settings unchanged.
                case 101:
                    if (selectedPath != null && !"".equals(selectedPath)) {
                        viewDelegate.pathImgEx.setSelected(true);
                        viewDelegate.pathImgIn.setSelected(false);
                        viewDelegate.checkedImgEx.setVisibility(View.VISIBLE);
                        viewDelegate.checkedImgIn.setVisibility(View.GONE);
                        viewDelegate.savePathBtn.setText(getString(R.string.dialog_folder) + selectedPath);
                        File file = new File(selectedPath);
                        // Creates the folder and any missing parents before it is stored as the
                        // output folder; the result of mkdirs is not checked.
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        SettingManager.getInstance().setOutFolder(MainPathActivity.this, selectedPath);
                    }
                    break;
            }
        }

        ;
    };

    @Override
    protected void initViews() {
        super.initViews();
        // Sends every click on the delegate's views to clickListener below.
        viewDelegate.setClickListener(clickListener);
    }

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.internal_layout:
                    final Intent intent = new Intent(MainPathActivity.this, SetPathActivity.class);
                    intent.putExtra("type", 0);
                    // Entry 0 is read without a size check, so the list must hold at least one
                    // path before this row is tapped.
                    intent.putExtra("path", viewDelegate.storagePaths.get(0).getPath());
                    startActivityForResult(intent, requestCode);
                    break;
                case R.id.external_layout:
                    // With one storage path or none, tapping this row does nothing.
                    if (viewDelegate.storagePaths.size() > 1) {
                        String strPath = viewDelegate.storagePaths.get(1).getPath();
                        //如果是sd卡，则检测是否有权限
                        File pathFile = new File(strPath);
                        // Probes write access with a new file whose name is the current
                        // millisecond count plus .mp4, so it is unlikely to match an existing
                        // file; createNewFile returns false if one already does.
                        File testFile = new File(pathFile, System.currentTimeMillis() + ".mp4");
                        boolean canWrite = false;
                        boolean canCreate = false;
                        try {
                            canCreate = testFile.createNewFile();
                            if (testFile.exists()) {
                                canWrite = testFile.canWrite();
                                // The probe file is deleted once writability has been read, so no
                                // test file stays on the storage.
                                testFile.delete();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Both probes must pass; a root where the file exists but can't be written
                        // still takes the fallback.
                        if (canWrite && canCreate) {
                            Logger.debug("MainPathActivity", "SD卡跟目录可以选择路径也可以写也可以创建文件");
                            final Intent externalIntent = new Intent(MainPathActivity.this, SetPathActivity.class);
                            externalIntent.putExtra("type", 1);
                            if (viewDelegate.storagePaths.size() > 1) {
                                externalIntent.putExtra("path", viewDelegate.storagePaths.get(1).getPath());
                                startActivityForResult(externalIntent, requestCode);
                            }

                        } else {
                            Logger.debug("MainPathActivity", "SD卡跟目录不能选择路径也不能写也不能创建文件");
                            // Fallback folder is <root>/Android/data/<package name>/files/; for a
                            // root of /storage/card this gives /storage/card/Android/data/<package
                            // name>/files/.
                            String path = viewDelegate.storagePaths.get(1).getPath() + "/Android/data/"
                                    + MediaUtils.getAppPackageName(MainPathActivity.this) + "/files/";
                            File filePath = new File(path);
                            Logger.debug("MainPathActivity", "应用的私有路径为：" + path);
                            boolean privateCanCreate = false;
                            boolean privateCanWrite = false;
                            // mkdirs can fail; the exists check that follows decides whether the
                            // probe runs at all.
                            if (!filePath.exists()) {
                                Logger.debug("MainPathActivity", "应用的私有路径不存在");
                                filePath.mkdirs();
                            }
                            if (filePath.exists()) {
                                // Same create, check and delete probe as for the root, now inside
                                // the private folder.
                                File privateTestFile = new File(filePath, System.currentTimeMillis() + ".mp4");
                                try {
                                    privateCanCreate = privateTestFile.createNewFile();
                                    if (privateTestFile.exists()) {
                                        Log.d("MainPathActivity", "创建新文件成功,path:" + privateTestFile.getAbsolutePath());
                                        privateCanWrite = privateTestFile.canWrite();
                                        privateTestFile.delete();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only a folder that passes both probes is offered to the user;
                            // otherwise a toast says the card can't be written.
                            if (privateCanWrite && privateCanCreate) {
                                // Stored now because the confirm callback runs later and reads
                                // this field.
                                selectedPath = path;
                                Logger.debug("MainPathActivity", "应用的私有路径有权限");
                                String strContent = String.format(getString(R.string.permission_content), selectedPath);
                                DialogConfig config = new DialogConfig();
                                config.setCancelable(false);
                                config.setShowTitle(true);
                                config.setCancelText(getString(R.string.dialog_cancel));
                                config.setConfirmText(getString(R.string.dialog_ok));
                                config.setMessage(strContent);
                                config.setTitle(getString(R.string.set_out_folder));
                                new NormalAlertDialog(MainPathActivity.this, config, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        Logger.debug("MainPathActivity", "NormalAlertDialog rightClick");
                                        // Saves the folder, then reads it back from SettingManager
                                        // for the label, so the label shows the stored value.
                                        SettingManager.getInstance().setOutFolder(MainPathActivity.this, selectedPath);
                                        viewDelegate.savePathBtn.setText(getString(R.string.dialog_folder) + SettingManager.getInstance().getOutFolder());
                                        // Marks entry 1 selected and moves the icons and check
                                        // mark to the entry-1 row.
                                        viewDelegate.storagePaths.get(1).setSelected(true);
                                        viewDelegate.pathImgIn.setSelected(false);
                                        viewDelegate.pathImgEx.setSelected(true);
                                        viewDelegate.checkedImgIn.setVisibility(View.GONE);
                                        viewDelegate.checkedImgEx.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onCancel() {
                                        Logger.debug("MainPathActivity", "NormalAlertDialog leftClick");
                                    }
                                }).show();
                                Logger.info("MainPathActivity", "新建扩展SD卡的strPath:" + selectedPath);
                            } else {
                                Logger.debug("MainPathActivity", "应用的私有路径无权限。提示无权限!");
                                Toast.makeText(MainPathActivity.this, R.string.not_support_sdcard_write, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compares with the static field through the instance; results for other request codes are
        // ignored.
        if (requestCode == this.requestCode) {
            // A null Intent, as when the launched screen finishes without setting a result, leaves
            // the screen unchanged.
            if (data != null) {
                String path = data.getStringExtra("path");
                // A missing type extra defaults to 0, which selects the entry-0 row.
                int type = data.getIntExtra("type", 0);
                if (type == 0) {
                    // The size checks keep an empty or one-entry list from throwing; the icons are
                    // switched either way.
                    if (viewDelegate.storagePaths.size() > 0) {
                        viewDelegate.storagePaths.get(0).setSelected(true);
                    }
                    viewDelegate.pathImgIn.setSelected(true);
                    viewDelegate.pathImgEx.setSelected(false);
                    viewDelegate.checkedImgIn.setVisibility(View.VISIBLE);
                    viewDelegate.checkedImgEx.setVisibility(View.GONE);
                } else {
                    if (viewDelegate.storagePaths.size() > 1) {
                        viewDelegate.storagePaths.get(1).setSelected(true);
                    }
                    viewDelegate.pathImgIn.setSelected(false);
                    viewDelegate.pathImgEx.setSelected(true);
                    viewDelegate.checkedImgEx.setVisibility(View.VISIBLE);
                    viewDelegate.checkedImgIn.setVisibility(View.GONE);
                }
                // Only the UI is updated here; this method does not call SettingManager to store
                // the returned path.
                viewDelegate.savePathBtn.setText(getString(R.string.dialog_folder) + path);
            }
        }
    }
}
