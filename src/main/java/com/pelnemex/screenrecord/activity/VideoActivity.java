/*
 * Lists the device's videos through a VideoDelegate with two pages, recorded and all, and loads
 * them only once read-storage permission is held, asking for it through PermissionsActivity if
 * needed. An EventDispatcher listener reloads the lists or puts a new VideoItem at their head, and
 * one click listener handles the layout toggle, select-all, delete, rename, share, tab, back and
 * record controls. Delete and rename do their file work on TaskExecutor threads and post UI
 * updates back through rootView. The delegate's selectedVideos, recordedVideos and allVideos lists
 * are shared by the UI thread and these tasks. The listener is added in init and removed in
 * onDestroy.
 */
package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnemex.common.PermissionChecker;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.ui.delegate.VideoDelegate;
import com.pelnemex.screenrecord.ui.dialog.CustomDialog;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.DeviceMediaUtil;
import com.pelnemex.screenrecord.util.MediaUtil;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen behaviour is split between this activity, which reacts to events, clicks and keys, and
 * its VideoDelegate, which holds the views, the video lists and the selection.
 */
public class VideoActivity extends BaseActivity<VideoDelegate> {

    /**
     * The same constant launches PermissionsActivity in init and is matched in onActivityResult,
     * so results with any other request code are ignored there.
     */
    private final int permissionRequestCode = 0x01;

    @Override
    protected Class<VideoDelegate> getPresenterClass() {
        // Tells BaseActivity which presenter class to use; it matches the VideoDelegate type
        // argument of the class.
        return VideoDelegate.class;
    }

    private final String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result can arrive after the activity is destroyed; returning here keeps the delegate's
        // views from being touched then.
        if (isDestroyed()){
            return;
        }

        if (requestCode == permissionRequestCode) {
            // If the permission is still missing after PermissionsActivity returns, the screen
            // closes because the list cannot be read; otherwise this is where the first load
            // happens, since init skipped it.
            if (PermissionChecker.lacksPermission(VideoActivity.this, readStoragePermission)) {
                Log.i("VideoActivity","缺失权限");
                finish();
            }else{
                delegate.loadData();
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        Log.i("VideoActivity","oncreate");
        // Paired with removeListener in onDestroy, so EventDispatcher does not keep this activity
        // alive.
        registerVideoListener();
        delegate.setClickListener(clickListener);

        // With the permission missing, loading waits for onActivityResult; with it granted, the
        // videos load at once.
        if (PermissionChecker.lacksPermission(VideoActivity.this, readStoragePermission)) {
            Log.i("VideoActivity","缺失权限");
            PermissionsActivity.startForResult(VideoActivity.this, false, permissionRequestCode, new String[]{readStoragePermission});
        }else{
            delegate.loadData();
        }

    }

    @Override
    protected void onDestroy() {
        Logger.info("VideoActivity","onDestroy");
        super.onDestroy();
        // Removing the listener lets EventDispatcher stop calling into a destroyed activity's
        // delegate.
        EventDispatcher.getInstance().removeListener(videoChangeListener);
    }

    private void registerVideoListener() {
        EventDispatcher.getInstance().addListener(videoChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops edit mode and its selection state, and setHaveNew stores false.
        delegate.exitEditMode();
        SettingManager.getInstance().setHaveNew(VideoActivity.this, false);
    }

    /**
     * 监听文件变化
     */
    EventDispatcher.Listener<Object> videoChangeListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(final int action, final Object obj) {
            // Action 17 reloads both lists; action 65 carries a VideoItem that goes to the head of
            // both lists. Any other action is ignored.
            switch (action) {
                case 17:
                    Logger.info("VideoActivity","刷新视频");
                    delegate.loadData();
                    break;

                case 65:

                    if (obj != null) {
                        // Runs 10 ms later on the UI thread; the first position is reset to 0, the
                        // index the new item is inserted at.
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Senders of action 65 must pass a VideoItem; any other non-null
                                // object makes this cast throw on the UI thread.
                                VideoItem videoItem = (VideoItem) obj;
                                if (videoItem != null) {
                                    delegate.recordedView.setFirstPosition(0);
                                    delegate.recordedVideos.add(0, videoItem);
                                    delegate.allVideos.add(0, videoItem);

                                    delegate.recordedView.setItems(delegate.recordedVideos);
                                    delegate.allView.setItems(delegate.allVideos);
                                    //显示保存视频小tips
                                    delegate.showCutSuccessTips();
                                }
                            }
                        }, 10);

                    }
                    break;
            }
        }
    };


    /**
     * Set on the delegate in init; each case matches one control's view id, and ids not listed
     * fall to default and do nothing.
     */
    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_lookway_img:
                    // The toggle is ignored until the delegate reports it is ready.
                    if (!delegate.isReady()) {
                        return;
                    }
                    //切换查看方式
                    delegate.lookWayImg.setSelected(!delegate.lookWayImg.isSelected());
                    // The flipped selected state picks layout 0x01 for both pages and stores false
                    // with setLookType; the unselected state picks 0x00 and stores true.
                    if (delegate.lookWayImg.isSelected()) {
                        delegate.recordedView.switchLayout(0x01);
                        delegate.allView.switchLayout(0x01);

                        SettingManager.getInstance().setLookType(GlobalApplication.getAppContext(), false);
                        //首次使用时显示提示
                        if (SettingManager.getInstance().isVideoPlayerFirstTips()) {
                            // The tip appears only for the page being shown, and only if that page
                            // has items and its loading view is gone.
                            if (delegate.viewPager.getCurrentItem() == 0
                                    && delegate.recordedView.getData().size() > 0
                                    && delegate.recordedView.loadingView.getVisibility() == View.GONE) {
                                delegate.firstTipsLayout.setVisibility(View.VISIBLE);
                            } else if (delegate.viewPager.getCurrentItem() == 1
                                    && delegate.allView.getData().size() > 0
                                    && delegate.allView.loadingView.getVisibility() == View.GONE) {
                                delegate.firstTipsLayout.setVisibility(View.VISIBLE);
                            }

                        }
                    } else {
                        delegate.recordedView.switchLayout(0x00);
                        delegate.allView.switchLayout(0x00);

                        SettingManager.getInstance().setLookType(GlobalApplication.getAppContext(), true);
                    }
                    break;
                case R.id.video_allselect_layout:
                    // Toggling select-all either selects every item of the current tab or clears
                    // the whole selection.
                    delegate.allSelectLayout.setSelected(!delegate.allSelectLayout.isSelected());
                    if (delegate.allSelectLayout.isSelected()) {
                        // Picks the list from delegate.currentTab, while the delete task decides
                        // by viewPager.getCurrentItem().
                        if (delegate.currentTab == delegate.tabRecorded) {
                            for (VideoItem item : delegate.recordedVideos) {
                                item.setSelected(true);
                                // The contains check stops duplicates: with 2 of 5 items already
                                // selected, selectedVideos ends with 5 entries, not 7.
                                if (!delegate.selectedVideos.contains(item)) {
                                    delegate.selectedVideos.add(item);
                                }
                            }
                        } else {
                            for (VideoItem item : delegate.allVideos) {
                                item.setSelected(true);
                                if (!delegate.selectedVideos.contains(item)) {
                                    delegate.selectedVideos.add(item);
                                }
                            }
                        }

                        // The title shows the selected count; both pages are refreshed so each
                        // shows the new selection marks.
                        String title = String.format(VideoActivity.this.getString(R.string.video_select_title), delegate.selectedVideos.size());
                        delegate.titleTabTwo.setText(title);

                        delegate.recordedView.refresh();
                        delegate.allView.refresh();

                    } else {
                        // The title is rebuilt after clearSelection, so it shows the count left
                        // after clearing.
                        delegate.clearSelection();

                        String title = String.format(VideoActivity.this.getString(R.string.video_select_title), delegate.selectedVideos.size());
                        delegate.titleTabTwo.setText(title);

                        delegate.recordedView.refresh();
                        delegate.allView.refresh();

                    }
                    break;
                case R.id.video_delete_layout://删除
                    final ListView listView = delegate.createDeleteListView();
                    // With nothing selected a toast is shown and the return leaves onClick without
                    // building the dialog.
                    if (delegate.selectedVideos.size() == 0) {
                        Toast.makeText(VideoActivity.this, R.string.video_noselect_obj, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The confirm dialog's title shows how many videos will be deleted.
                    String title = String.format(VideoActivity.this.getString(R.string.video_select_title), delegate.selectedVideos.size());
                    CustomDialog dialog = new CustomDialog(VideoActivity.this, title, VideoActivity.this.getString(R.string.video_menu_delete), VideoActivity.this.getString(R.string.dialog_cancel), new CustomDialog.CustomDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            // Both pages are put into loading state through rootView with a 1 ms
                            // delay, before the background delete starts.
                            if (delegate.recordedView != null) {
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.recordedView.setLoading(true);
                                    }
                                }, 1);

                            }

                            if (delegate.allView != null) {
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.allView.setLoading(true);
                                    }
                                }, 1);
                            }

                            // The delete runs on the executor named "deleteVideo", off the UI
                            // thread, and reads delegate.selectedVideos from there.
                            TaskExecutor.getNamed("deleteVideo").execute(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("VideoActivity", "deleteVideo run start!");


                                    // The same paths are gathered three ways: File objects for
                                    // deleteFiles, an array for the MediaStore removal and an
                                    // ArrayList for the broadcast.
                                    List<File> files = new ArrayList<>();
                                    String[] deletePaths = new String[delegate.selectedVideos.size()];
                                    ArrayList<String> deleteList = new ArrayList<>();
                                    int i = 0;

                                    for (VideoItem item : delegate.selectedVideos) {
                                        deleteList.add(item.getPath());
                                        files.add(new File(item.getPath()));
                                        deletePaths[i] = item.getPath();
                                        i++;
                                    }


                                    //批量删除
                                    if (MediaUtils.deleteFiles(VideoActivity.this, files)) {
                                        // Only when deleteFiles reports success are the MediaStore
                                        // entries removed, the scroll position adjusted, the lists
                                        // reloaded and the broadcast sent.
                                        MediaUtil.deleteVideosFromMediaStore(VideoActivity.this, deletePaths);
                                        Logger.debug("VideoActivity", "deleteVideo suc!");

                                        // Each selected item ahead of the first position moves
                                        // that position up by one; the bound is the old position.
                                        // Example: first position 5 with items 0 and 1 selected
                                        // gives 3.
                                        if (delegate.viewPager.getCurrentItem() == delegate.tabRecorded) {
                                            int firstPosition = delegate.recordedView.getFirstPosition();
                                            for (int j = 0, oldPosition = firstPosition; j < oldPosition; j++) {
                                                // This reads isSelected flags, which are still set
                                                // because clearSelection runs only later in the
                                                // posted runnable; the firstPosition > 0 test keeps
                                                // the result from going below 0.
                                                if (firstPosition > 0 && delegate.recordedVideos.get(j).isSelected()) {
                                                    firstPosition--;
                                                }
                                            }
                                            delegate.recordedView.setFirstPosition(firstPosition);
                                        } else if (delegate.viewPager.getCurrentItem() == delegate.tabAll) {
                                            int firstPosition = delegate.allView.getFirstPosition();
                                            for (int j = 0, oldPosition = firstPosition; j < oldPosition; j++) {
                                                if (firstPosition > 0 && delegate.allVideos.get(j).isSelected()) {
                                                    firstPosition--;
                                                }
                                            }
                                            delegate.allView.setFirstPosition(firstPosition);
                                        }
                                        // The lists the pages show are changed on the UI thread.
                                        rootView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only recordedVideos has the deleted items removed here;
                                                // both lists are then reloaded by loadData below.
                                                for (VideoItem item : delegate.selectedVideos) {
                                                    delegate.recordedVideos.remove(item);
                                                }
                                                // The success toast and exit from edit mode come 50
                                                // ms later, while clearSelection and loadData below
                                                // run right away in this runnable.
                                                rootView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Logger.debug("VideoActivity", "deleteVideo show suc!");
                                                        Toast.makeText(VideoActivity.this, R.string.video_delete_suc, Toast.LENGTH_SHORT).show();
                                                        delegate.exitEditMode();
                                                    }
                                                }, 50);
                                                Logger.debug("VideoActivity", "toast delete suc over");
                                                delegate.clearSelection();
                                                delegate.loadData();
                                            }
                                        });

                                        //发送删除的视频列表
                                        Intent intent = new Intent();
                                        // Receivers must match this action string and read the
                                        // deleted paths from the "delete_list_key" string-list
                                        // extra.
                                        intent.setAction("delete_video_from_list_action");
                                        intent.putStringArrayListExtra("delete_list_key", deleteList);
                                        sendBroadcast(intent);
                                    } else {
                                        // On failure only the loading state is turned off and a
                                        // toast shown; the selection and edit mode stay as they
                                        // were.
                                        rootView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.debug("VideoActivity", "deleteVideo show fail!");
                                                Toast.makeText(VideoActivity.this, R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
                                                delegate.allView.setLoading(false);
                                                delegate.recordedView.setLoading(false);
                                            }
                                        }, 50);
                                        Logger.debug("VideoActivity", "deleteVideo fail!");
                                    }


                                    Logger.debug("VideoActivity", "deleteVideo run over!");

                                }
                            });
                            // Returning true from onConfirm here and in rename differs from
                            // rename's empty-name case, which returns false.
                            return true;
                        }

                        // Cancelling the delete dialog does nothing; the selection is kept.
                        @Override
                        public void onCancel() {

                        }

                    }, listView);
                    dialog.show();

                    break;
                case R.id.video_rename_layout://重命名
                    // Rename checks for an empty selection the same way delete does, before
                    // building its dialog.
                    if (delegate.selectedVideos.size() == 0) {
                        Toast.makeText(VideoActivity.this, R.string.video_noselect_obj, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The delegate supplies the text field the dialog shows and the confirm
                    // handler reads.
                    final EditText nameInput = delegate.createRenameEditText();

                    final CustomDialog renameDialog = new CustomDialog(VideoActivity.this, VideoActivity.this.getString(R.string.video_rename_dialog_title), VideoActivity.this.getString(R.string.dialog_ok), VideoActivity.this.getString(R.string.dialog_cancel), new CustomDialog.CustomDialogListener() {

                        @Override
                        public boolean onConfirm() {
                            // An empty or null name gives a toast and returns false, the only
                            // false return of these dialog listeners, and nothing is renamed or
                            // set loading.
                            if (nameInput.getText() == null || nameInput.getText().toString().equals("")) {
                                Toast.makeText(GlobalApplication.getInstance(), R.string.name_not_null, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            if (delegate.recordedView != null) {
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.recordedView.setLoading(true);
                                    }
                                }, 1);
                            }
                            if (delegate.allView != null) {
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.allView.setLoading(true);
                                    }
                                }, 1);
                            }

                            // Rename uses the default TaskExecutor instance rather than the named
                            // delete executor.
                            TaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    boolean renamed = false;
                                    List<String> paths = new ArrayList<String>();
                                    for (VideoItem item : delegate.selectedVideos) {
                                        File from = new File(item.getPath());
                                        // Example: path "/sdcard/Movies/a.mp4" with input "clip"
                                        // gives suffix ".mp4" and target
                                        // "/sdcard/Movies/clip.mp4", the folder part kept up to
                                        // and including the last slash.
                                        String suffix = item.getPath().substring(item.getPath().lastIndexOf("."), item.getPath().length());
                                        String strResult = item.getPath().substring(0, item.getPath().lastIndexOf("/") + 1) + nameInput.getText().toString() + suffix;
                                        Log.i("VideoActivity", "strResult:" + strResult);
                                        File newFile = new File(strResult);
                                        // Every selected item takes the same typed name, so when
                                        // an earlier item or any other file already holds the
                                        // target, MediaUtils.getNewFileName supplies the name
                                        // instead.
                                        if (newFile.exists()) {
                                            strResult = MediaUtils.getNewFileName(newFile);
                                        }

                                        // A failed rename blanks strResult, so that item keeps its
                                        // old path and name and is not scanned.
                                        if (!FileUtils.renameFile(VideoActivity.this, from, new File(strResult))) {
                                            strResult = "";
                                        }


                                        // Only items renamed successfully get the new path and
                                        // name and are added to paths for scanning.
                                        if (strResult != null && !strResult.equals("")) {
                                            renamed = true;
                                            item.setPath(strResult);
                                            item.setName(new File(strResult).getName());
                                            paths.add(strResult);
                                        }


                                    }
                                    // One successful rename is enough to count as success; then
                                    // only those new paths are scanned, the lists reload, and edit
                                    // mode ends with a toast 10 ms later.
                                    if (renamed) {
                                        DeviceMediaUtil.scanFiles(GlobalApplication.getInstance(), paths);
                                        delegate.loadData();
                                        rootView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                delegate.exitEditMode();
                                                Toast.makeText(VideoActivity.this, R.string.video_rename_suc, Toast.LENGTH_SHORT).show();
                                            }
                                        }, 10);
                                    } else {
                                        // When no item could be renamed, both pages leave loading
                                        // state and a failure toast is shown; edit mode stays on.
                                        rootView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                delegate.recordedView.setLoading(false);
                                                delegate.allView.setLoading(false);
                                                Toast.makeText(VideoActivity.this, R.string.video_rename_fail, Toast.LENGTH_SHORT).show();
                                            }
                                        }, 10);
                                    }
                                }
                            });
                            return true;
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling hides the keyboard that was opened for the name field.
                            DensityUtils.hideSoftInput(VideoActivity.this, nameInput);
                        }
                    }, nameInput);
                    renameDialog.show();
                    // The keyboard is requested 200 ms after show so the dialog's field is on
                    // screen first.
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DensityUtils.showSoftInput(VideoActivity.this, nameInput);
                        }
                    }, 200);
                    break;
                case R.id.video_share_layout:
                    // Shares every selected path in one call; an empty selection gives an empty
                    // path list.
                    List<String> paths = new ArrayList<>();
                    for (VideoItem item : delegate.selectedVideos) {
                        paths.add(item.getPath());
                    }
                    ShareUtil.shareFiles(VideoActivity.this, paths);

                    break;
                case R.id.tv_i_know:
                    // Hides the first-use tip and stores false with setVideoPlayerFirstTips.
                    if (delegate.firstTipsLayout != null) {
                        delegate.firstTipsLayout.setVisibility(View.GONE);
                        SettingManager.getInstance().setVideoPlayerFirstTips(VideoActivity.this, false);
                    }
                    break;

                case R.id.video_title_type_tv1:
                    // Each title tab moves the pager to its page: the first to tabRecorded, the
                    // second to tabAll.
                    delegate.viewPager.setCurrentItem(delegate.tabRecorded);
                    break;
                case R.id.video_title_type_tv2:
                    delegate.viewPager.setCurrentItem(delegate.tabAll);
                    break;
                case R.id.back_layout://返回
                    // The back control always goes to the main UI, even in edit mode, unlike the
                    // back key.
                    delegate.goToMainUi();
                    break;
                case R.id.video_edit_title_layout://编辑
                    // The edit title control here only leaves edit mode.
                    delegate.exitEditMode();
                    break;

                case R.id.start_record_img:
                    // While recording (or paused) this returns to the main screen. When idle, a new
                    // recording is requested only if the session flag is off; otherwise nothing
                    // happens.
                    if (RecordController.getInstance().isRecording()) {
                        delegate.goToMainUi();
                    } else if (RecordController.getInstance().isIdle()) {
                        if (!SettingManager.getInstance().isSessionFlag()) {
                            //开始录播
                            RecordPrepareManager.getInstance().applyRecordScreen();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key press leaves edit mode if it is on and otherwise goes to the main UI;
        // returning true consumes it, and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (delegate.editMode) {
                delegate.exitEditMode();
            } else {
                delegate.goToMainUi();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
