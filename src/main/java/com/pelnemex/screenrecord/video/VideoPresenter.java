/*
 * Drives the saved-videos screen: it loads the lists through VideoDelegate, reacts to dispatcher
 * events, and handles every button in the screen's edit mode. onInit registers eventListener with
 * EventDispatcher and hands clickListener to the delegate, and onDestroy removes the listener
 * again. Delete and rename build the list of files from the delegate's selectedVideos, pass the
 * file work to TaskExecutor, and then post toasts and loading-state changes back through handler.
 * The delegate's lists, selection and loading views are the state shared by the click handlers,
 * the executor tasks and the posted runnables.
 */
package com.pelnemex.screenrecord.video;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.callback.HomeTabSwitcher;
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
 * Presenter bound to VideoDelegate; viewDelegate and handler come from FragmentPresenter, and
 * getViewClass tells that base class which delegate type to create.
 */
public class VideoPresenter extends FragmentPresenter<VideoDelegate> {
    private final int viewType = 1;
    /**
     * Receives tab-switch requests from the record and back buttons; it may stay null, so every
     * use is guarded.
     */
    private HomeTabSwitcher listener;
    @Override
    protected Class<VideoDelegate> getViewClass() {
        return VideoDelegate.class;
    }

    /**
     * Must be called by the owner before the record or back buttons can switch tabs; until then
     * those taps do nothing.
     */
    public void setListener(HomeTabSwitcher listener) {
        this.listener = listener;
    }

    /**
     * Reloads both lists each time the screen comes back, so files changed elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewDelegate.loadData();
    }

    /**
     * Drops the items bound to both list views and leaves edit mode, so a half-made selection does
     * not survive a pause; clearing the have-new flag records that the user has now seen the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        viewDelegate.recordedView.setItems(null);
        viewDelegate.allView.setItems(null);
        viewDelegate.exitEditMode();
        SettingManager.getInstance().setHaveNew(getActivity(), false);
    }

    /**
     * Loads data here as well as in onResume, so a normal start triggers two loads in a row.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewDelegate.loadData();
    }

    /**
     * Registration happens here and is undone in onDestroy; without that pairing the dispatcher
     * would keep calling a destroyed presenter.
     */
    @Override
    protected void onInit() {
        super.onInit();
        registerEventListener();
        viewDelegate.setClickListener(clickListener);
    }

    /**
     * Removes eventListener after the base teardown so the singleton dispatcher no longer holds
     * this presenter.
     */
    @Override
    public void onDestroy() {
        Logger.i("VideoFragment", "onDestroy");
        super.onDestroy();
        EventDispatcher.getInstance().removeListener(eventListener);
    }

    /**
     * Handles two message types from EventDispatcher and ignores every other type; data is used
     * only by type 65.
     */
    EventDispatcher.Listener<Object> eventListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int msgType, final Object data) {
            switch (msgType) {
                // Reloads both lists from storage; the null check covers events that arrive after
                // the delegate is gone.
                case 17:
                    if (viewDelegate == null) {
                        return;
                    }
                    Logger.i("VideoFragment", "刷新视频");
                    viewDelegate.loadData();
                    break;

                // Type 65 carries a VideoItem that is added at the front of both lists without a
                // reload; a null payload is ignored.
                case 65:
                    if (data != null) {
                        // The 10 ms post moves the list changes onto handler's queue, and
                        // viewDelegate is checked again when the runnable actually runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (viewDelegate == null) {
                                    return;
                                }
                                VideoItem vi = (VideoItem) data;
                                if (vi != null) {
                                    // Resets the recorded list's first position to 0 so the new
                                    // item at index 0 is in view, then rebinds both views to the
                                    // same item lists.
                                    viewDelegate.recordedView.setFirstPosition(0);
                                    viewDelegate.recordedVideos.add(0, vi);
                                    viewDelegate.allVideos.add(0, vi);
                                    viewDelegate.recordedView.setItems(viewDelegate.recordedVideos);
                                    viewDelegate.allView.setItems(viewDelegate.allVideos);
                                    viewDelegate.showCutSuccessTips();
                                }
                            }
                        }, 10);

                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Adds eventListener to the shared dispatcher; called only from onInit.
     */
    private void registerEventListener() {
        EventDispatcher.getInstance().addListener(eventListener);
    }

    /**
     * Routes every click the delegate forwards by view id; ids that are not listed fall through to
     * default and do nothing.
     */
    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // While a recording runs, the button only asks the owner to switch to tab 1;
                // otherwise it asks RecordPrepareManager to start a new recording.
                case R.id.start_record_img:
                    if(RecordController.getInstance().isRecording()) {
                        if(listener != null)
                            listener.switchTab(1);
                    } else {
                        // Starting needs both RecordController's canStartRecord and an unset
                        // session flag; if either check fails the tap is ignored.
                        if(RecordController.getInstance().canStartRecord() && !SettingManager.getInstance().isSessionFlag()) {
                            RecordPrepareManager.getInstance().applyRecordScreen();
                        }
                    }
                    break;
                // Returns early until the delegate reports it is ready, so the layout cannot flip
                // before the lists exist.
                case R.id.change_lookway_img:
                    if(!viewDelegate.isReady()) {
                        return;
                    }
                    // The image's selected state is the toggle itself: selected means layout 1 in
                    // both lists and a saved look type of false, unselected means layout 0 and
                    // true.
                    viewDelegate.lookWayImg.setSelected(!viewDelegate.lookWayImg.isSelected());
                    if(viewDelegate.lookWayImg.isSelected()) {
                        viewDelegate.recordedView.switchLayout(1);
                        viewDelegate.allView.switchLayout(1);
                        SettingManager.getInstance().setLookType(GlobalApplication.getInstance(), false);
                        //显示编辑提示layout
                        if(SettingManager.getInstance().isVideoPlayerFirstTips()) {
                            // The one-time tip shows only for the page on screen, only if that
                            // page's list has items and its loading view is GONE; the flag it
                            // checks is cleared by the tv_i_know button.
                            if(viewDelegate.viewPager.getCurrentItem() == 0
                                    && viewDelegate.recordedView.getData().size() > 0
                                    && viewDelegate.recordedView.loadingView.getVisibility() == View.GONE) {
                                viewDelegate.firstTipsLayout.setVisibility(View.VISIBLE);
                            }else if(viewDelegate.viewPager.getCurrentItem() == 1
                                    && viewDelegate.allView.getData().size() > 0
                                    && viewDelegate.allView.loadingView.getVisibility() == View.GONE) {
                                viewDelegate.firstTipsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        viewDelegate.recordedView.switchLayout(0);
                        viewDelegate.allView.switchLayout(0);
                        SettingManager.getInstance().setLookType(GlobalApplication.getInstance(), true);
                    }
                    break;
                // Toggles select-all; the layout's selected state decides whether items are marked
                // or the whole selection is cleared.
                case R.id.video_allselect_layout:
                    viewDelegate.allSelectLayout.setSelected(!viewDelegate.allSelectLayout.isSelected());
                    if(viewDelegate.allSelectLayout.isSelected()) {
                        // currentTab 0 marks only recordedVideos, any other value marks allVideos;
                        // the title count then covers only what ends up in selectedVideos.
                        if(viewDelegate.currentTab == 0) {
                            for(VideoItem item : viewDelegate.recordedVideos) {
                                item.setSelected(true);
                                // The contains check keeps selectedVideos free of duplicates when
                                // some items were already picked one by one.
                                if(!viewDelegate.selectedVideos.contains(item)) {
                                    viewDelegate.selectedVideos.add(item);
                                }
                            }
                        } else {
                            for(VideoItem item : viewDelegate.allVideos) {
                                item.setSelected(true);
                                if(!viewDelegate.selectedVideos.contains(item)) {
                                    viewDelegate.selectedVideos.add(item);
                                }
                            }
                        }
                        // The title shows the selection count, e.g. 4 items marked gives the
                        // video_select_title format filled with 4.
                        String selectTitle = String.format(getString(R.string.video_select_title),
                                viewDelegate.selectedVideos.size());
                        viewDelegate.editTitleText.setText(selectTitle);
                        viewDelegate.recordedView.refresh();
                        viewDelegate.allView.refresh();
                    } else {
                        // Unchecking clears the whole selection through the delegate; the title is
                        // then refreshed with the new count.
                        viewDelegate.clearSelection();
                        String selectTitle = String.format(getString(R.string.video_select_title),
                                viewDelegate.selectedVideos.size());
                        viewDelegate.editTitleText.setText(selectTitle);
                        viewDelegate.recordedView.refresh();
                        viewDelegate.allView.refresh();
                    }
                    break;
                // Confirms, then deletes every selected file, fixes the scroll anchor, reloads,
                // and broadcasts the removed paths.
                case R.id.video_delete_layout:
                    // The list view is built before the empty check, so it is made even when the
                    // toast path returns.
                    final ListView listView = viewDelegate.createDeleteListView();

                    // An empty selection stops here with a toast and no dialog.
                    if(viewDelegate.selectedVideos.size() == 0) {
                        Toast.makeText(getActivity(), R.string.video_noselect_obj, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String title = String.format(getString(R.string.video_select_title), viewDelegate.selectedVideos.size());
                    CustomDialog deleteDialog = new CustomDialog(getActivity(), title,
                            getString(R.string.video_menu_delete),
                            getString(R.string.dialog_cancel), new CustomDialog.CustomDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            if (viewDelegate.recordedView != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewDelegate.recordedView.setLoading(true);
                                    }
                                }, 1);
                            }
                            if (viewDelegate.allView != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (viewDelegate == null) {
                                            return;
                                        }
                                        viewDelegate.allView.setLoading(true);
                                    }
                                }, 1);
                            }

                            // The file work runs on the executor named deleteVideo, while UI
                            // changes are posted back through handler.
                            TaskExecutor.getNamed("deleteVideo").execute(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d("VideoFragment", "deleteVideo run start!");
                                    List<File> arrayList = new ArrayList<File>();
                                    ArrayList<String> paths = new ArrayList<>();
                                    if (viewDelegate == null) {
                                        return;
                                    }
                                    // Builds three views of the same selection: File objects for
                                    // deleteFiles, a path array for the MediaStore cleanup, and a
                                    // path list for the broadcast.
                                    String[] deletePaths = new String[viewDelegate.selectedVideos.size()];
                                    int index = 0;
                                    for (VideoItem item : viewDelegate.selectedVideos) {
                                        paths.add(item.getPath());
                                        File file = new File(item.getPath());
                                        arrayList.add(file);
                                        deletePaths[index++] = item.getPath();
                                    }
                                    // The MediaStore rows are removed only when deleteFiles
                                    // reports success; on failure the spinners are turned off and
                                    // a failure toast is shown.
                                    boolean ret = MediaUtils.deleteFiles(getActivity(), arrayList);
                                    if (ret) {
                                        MediaUtil.deleteVideosFromMediaStore(getActivity(), deletePaths);
                                        Logger.d("VideoFragment", "deleteVideo suc!");

                                        // Only the page currently shown gets its first position
                                        // adjusted; the other page keeps its old anchor.
                                        if (viewDelegate.viewPager.getCurrentItem() == 0) { //已录制界面
                                            //修改firstPosition
                                            int firstPosition = viewDelegate.recordedView.getFirstPosition();
                                            // Lowers the anchor by one for each selected item
                                            // above it, never below 0; e.g. anchor 5 with items 1
                                            // and 3 selected gives 3. This must run before the
                                            // removal below, because it reads isSelected on the
                                            // old list order.
                                            for (int i = 0, oldPosition = firstPosition; i < oldPosition; ++i) {
                                                if(firstPosition > 0 && viewDelegate.recordedVideos.get(i).isSelected()) {
                                                    --firstPosition;
                                                }
                                            }
                                            viewDelegate.recordedView.setFirstPosition(firstPosition);
                                        } else if (viewDelegate.viewPager.getCurrentItem() == 1) { //全部界面
                                            //修改firstPosition
                                            int firstPosition = viewDelegate.allView.getFirstPosition();
                                            for (int i = 0, oldPosition = firstPosition; i < oldPosition; ++i) {
                                                if(firstPosition > 0 && viewDelegate.allVideos.get(i).isSelected()) {
                                                    --firstPosition;
                                                }
                                            }
                                            viewDelegate.allView.setFirstPosition(firstPosition);
                                        }
                                        // Removes the deleted items from recordedVideos in memory;
                                        // the loadData call that follows rebuilds both lists from
                                        // storage.
                                        for (VideoItem item : viewDelegate.selectedVideos) {
                                            viewDelegate.recordedVideos.remove(item);
                                        }
                                        // The success toast and leaving edit mode are posted with
                                        // a 50 ms delay, while selection clearing and reloading
                                        // continue at once in this task.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (viewDelegate == null) {
                                                    return;
                                                }
                                                Logger.d("VideoFragment", "deleteVideo show suc!");
                                                Toast.makeText(getActivity(), R.string.video_delete_suc, Toast.LENGTH_SHORT).show();
                                                viewDelegate.exitEditMode();
                                            }
                                        }, 50);
                                        Logger.d("VideoFragment", "toast delete suc over");
                                        // Selection must be cleared here because the files behind
                                        // it no longer exist.
                                        viewDelegate.clearSelection();
                                        viewDelegate.loadData();

                                        // Tells any receiver registered for
                                        // delete_video_from_list_action which paths were removed,
                                        // under the key delete_list_key.
                                        final Intent intent = new Intent();
                                        intent.setAction("delete_video_from_list_action");
                                        intent.putStringArrayListExtra("delete_list_key", paths);
                                        getActivity().sendBroadcast(intent);

                                    } else {
                                        // On failure nothing is removed from the lists; only the
                                        // spinners that onConfirm turned on are turned off again.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (viewDelegate == null) {
                                                    return;
                                                }
                                                Logger.d("VideoFragment", "deleteVideo show fail!");
                                                Toast.makeText(getActivity(), R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
                                                viewDelegate.allView.setLoading(false);
                                                viewDelegate.recordedView.setLoading(false);
                                            }
                                        }, 50);
                                        Logger.d("VideoFragment", "deleteVideo fail!");
                                    }
                                    Logger.d("VideoFragment", "deleteVideo run over!");
                                }
                            });
                            return true;
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, listView);
                    deleteDialog.show();
                    break;
                // Renames every selected file to one name typed by the user, keeping each file's
                // folder and extension.
                case R.id.video_rename_layout:
                    if(viewDelegate.selectedVideos.size() == 0) {
                        Toast.makeText(getActivity(), R.string.video_noselect_obj, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The edit text is shared by the dialog body, the confirm check and the soft
                    // keyboard calls below.
                    final EditText nameInput = viewDelegate.createRenameEditText();
                    CustomDialog renameDialog = new CustomDialog(getActivity(), getString(R.string.video_rename_dialog_title),
                            getString(R.string.dialog_ok),
                            getString(R.string.dialog_cancel), new CustomDialog.CustomDialogListener() {
                        List<String> newPaths;
                        @Override
                        public boolean onConfirm() {
                            // An empty name shows a toast and returns false to CustomDialog; any
                            // non-empty text starts the rename task and returns true.
                            if (nameInput.getText() != null && !nameInput.getText().toString().equals("")) {
                                if (viewDelegate.recordedView != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewDelegate.recordedView.setLoading(true);
                                        }
                                    }, 1);
                                }
                                if (viewDelegate.allView != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewDelegate.allView.setLoading(true);
                                        }
                                    }, 1);
                                }

                                // newPaths is a field of the dialog listener so the task can fill
                                // it for the media scan after the loop.
                                TaskExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list is recreated on each run, so a second confirm
                                        // does not rescan paths from the first.
                                        newPaths = new ArrayList<>();
                                        if (viewDelegate == null) {
                                            return;
                                        }
                                        boolean suc = false;
                                        for (VideoItem item : viewDelegate.selectedVideos) {
                                            File originalFile = new File(item.getPath());
                                            //创建新文件，记得加后缀
                                            String suffix = item.getPath().substring(item.getPath().lastIndexOf("."), item.getPath().length());
                                            // Keeps the folder up to and including the last slash
                                            // and the text from the last dot on; e.g.
                                            // /sdcard/rec/a.mp4 renamed to trip becomes
                                            // /sdcard/rec/trip.mp4.
                                            String strResult = item.getPath().substring(0, item.getPath().lastIndexOf("/") + 1) + nameInput.getText().toString() + suffix;
                                            Log.i("VideoFragment", "strResult:" + strResult);
                                            File nfile = new File(strResult);
                                            // When the target already exists, the name returned by
                                            // MediaUtils.getNewFileName is used instead, which
                                            // also covers several selected files getting the same
                                            // typed name.
                                            if (nfile.exists()) {
                                                strResult = MediaUtils.getNewFileName(nfile);
                                            }

                                            // A failed rename empties strResult, so the item keeps
                                            // its old path and name and is left out of newPaths.
                                            if (!FileUtils.renameFile(getActivity(), originalFile, new File(strResult))) {
                                                strResult = "";
                                            }
                                            // Only renamed items update their path and name and
                                            // add to newPaths; one success is enough to set suc.
                                            if (strResult == null || strResult.equals("")) {
                                            } else {
                                                item.setPath(strResult);
                                                item.setName(new File(strResult).getName());
                                                newPaths.add(strResult);
                                                suc = true;
                                            }

                                        }
                                        // Only files that were actually renamed are scanned, then
                                        // the lists reload; success is reported if at least one
                                        // file was renamed.
                                        if (suc) {
                                            DeviceMediaUtil.scanFiles(GlobalApplication.getAppContext(), newPaths);

                                            if (viewDelegate == null) {
                                                return;
                                            }
                                            viewDelegate.loadData();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (viewDelegate == null) {
                                                        return;
                                                    }
                                                    viewDelegate.exitEditMode();
                                                    Toast.makeText(getActivity(), R.string.video_rename_suc, Toast.LENGTH_SHORT).show();
                                                }
                                            }, 10);

                                        } else {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (viewDelegate == null) {
                                                        return;
                                                    }
                                                    viewDelegate.recordedView.setLoading(false);
                                                    viewDelegate.allView.setLoading(false);
                                                    Toast.makeText(getActivity(), R.string.video_rename_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }, 10);
                                        }
                                    }
                                });
                                return true;
                            } else {
                                // The empty-name toast uses the application context, so it does
                                // not depend on the activity.
                                Toast.makeText(GlobalApplication.getAppContext(), R.string.name_not_null, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancel only hides the keyboard that the delayed post below opened.
                            DensityUtils.hideSoftInput(getActivity(), nameInput);
                        }
                    }, nameInput);
                    renameDialog.show();

                    // The keyboard is requested 200 ms after show, giving the dialog time to put
                    // nameInput on screen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DensityUtils.showSoftInput(getActivity(), nameInput);
                        }
                    }, 200);
                    break;
                case R.id.video_share_layout:
                    // Shares the paths of all selected items; an empty selection passes an empty
                    // list, since no check is made here.
                    List<String> chosenPath = new ArrayList<String>();
                    for (VideoItem item : viewDelegate.selectedVideos) {
                        chosenPath.add(item.getPath());
                    }
                    ShareUtil.shareFiles(getActivity(), chosenPath);
                    break;
                case R.id.tv_i_know:
                    // Hiding the tip also stores false for the first-tips setting, so the look-way
                    // toggle stops showing it.
                    if(viewDelegate.firstTipsLayout != null) {
                        viewDelegate.firstTipsLayout.setVisibility(View.GONE);
                        SettingManager.getInstance().setVideoPlayerFirstTips(getActivity(), false);
                    }
                    break;
                // The two title tabs only move the pager; the page-change handling lives in the
                // delegate.
                case R.id.video_title_type_tv1:
                    viewDelegate.viewPager.setCurrentItem(0);
                    break;
                case R.id.video_title_type_tv2:
                    viewDelegate.viewPager.setCurrentItem(1);
                    break;
                case R.id.video_edit_title_layout:
                    viewDelegate.exitEditMode();
                    break;
                // Back does not leave the screen itself; it asks the owner to switch to tab 1, and
                // does nothing if no listener was set.
                case R.id.back_layout:
                    if(listener != null)
                        listener.switchTab(1);
                    break;
                default:
                    break;
            }
        }
    };
}
