/*
 * Lets the user browse folders and choose where recordings are saved. SetPathDelegate holds the
 * browsing state (rootPath, currentPath, storageType) and the views, and this activity reacts to
 * the back, save and add-folder buttons. Saving first tests that currentPath is writable with a
 * throwaway file. On success it stores the folder in SettingManager and returns the path and
 * storage type to the caller.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.delegate.SetPathDelegate;

import java.io.File;

/**
 * 设置视频保存位置
 */
public class SetPathActivity extends BaseActivity<SetPathDelegate> {

    @Override
    protected Class<SetPathDelegate> getPresenterClass() {
        return SetPathDelegate.class;
    }

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.back_layout:
                    // At the root, back leaves the screen. Below it, back moves one folder up
                    // through navigateTo.
                    if (viewDelegate.rootPath.equals(viewDelegate.currentPath)) {
                        finish();
                    }else {
                        viewDelegate.navigateTo(new File(viewDelegate.currentPath).getParent());
                    }
                    break;
                case R.id.savePath_btn:
                    File dir = new File(viewDelegate.currentPath);
                    // Named after the current time in milliseconds plus ".mp4", so it is unlikely
                    // to match a file that already exists.
                    File probe = new File(dir, System.currentTimeMillis()+".mp4");
                    boolean writable = FileUtils.canWrite(SetPathActivity.this, probe);
                    // The probe is removed only if it exists and the write test passed.
                    if (probe.exists() && writable) {
                        Logger.debug("SetPathActivity", "dialog_ok_btn createNewFile 成功 文件存在");
                        FileUtils.deleteTestFile(SetPathActivity.this, probe);
                    }

                    if (!writable) {
                        Logger.info("SetPathActivity", "dialog_ok_btn 选择路径无权限");
                        Toast.makeText(GlobalApplication.getInstance(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
                    } else {
                        Logger.info("SetPathActivity", "dialog_ok_btn 选择路径正常有权限");
                        // The stored folder gets a trailing separator. For example,
                        // "/storage/emulated/0/Movies" is saved as "/storage/emulated/0/Movies/".
                        SettingManager.getInstance().setOutFolder(SetPathActivity.this, viewDelegate.currentPath+File.separator);

                        Intent intent = new Intent();
                        intent.putExtra("path", viewDelegate.currentPath);
                        intent.putExtra("type", viewDelegate.storageType);
                        // The result code is MainPathActivity.requestCode, not RESULT_OK, so the
                        // caller must compare against that value.
                        setResult(MainPathActivity.requestCode, intent);
                        finish();
                    }
                    break;
                case R.id.add_folder:
                    viewDelegate.showAddFolderDialog();
                    break;
            }
        }
    };

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Click handling reaches the delegate only through this call in bindListeners.
        viewDelegate.setClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
