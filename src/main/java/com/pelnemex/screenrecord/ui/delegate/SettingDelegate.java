/*
 * Binds the recording settings screen to the values held by the SettingManager singleton and shows
 * them back in the views. initWidget runs a fixed order: initViews, then updateViews, then
 * setControlsLocked, depending on whether RecordController reports a recording in progress. Taps
 * on the registered rows are not handled here; onClick hands them to the clickListener inherited
 * from BaseDelegate. The transparency seek bar writes straight to SettingManager and raises events
 * through EventDispatcher. updateViews both reads and writes settings, so calling it can change
 * stored values as well as the display.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.DisplayUtil;

/**
 * 屏幕设置
 */
public class SettingDelegate extends BaseDelegate implements View.OnClickListener {

    private final String tag = "SettingDelegate";
    /**
     * These public view references stay null until initViews binds them during initWidget. The
     * camera, end-jump, hide-fab and screenshot rows are held only as locals in initViews.
     */
    public ImageView shakeRecordImage;
    public LinearLayout backLayout;
    public RelativeLayout rotateLayout;
    public RelativeLayout videoSpeedLayout;
    public RelativeLayout bitLayout;
    public RelativeLayout frameLayout;
    public RelativeLayout screenLayout;
    public RelativeLayout recordVoiceLayout;
    public RelativeLayout showTouchLayout;
    public RelativeLayout modelLayout;
    public RelativeLayout outFolderLayout;
    public RelativeLayout castTypeLayout;
    public RelativeLayout castQualityLayout;
    public RelativeLayout defaultLayout;
    public ImageView screenshotImage;
    public ImageView fabFastImage;
    public RelativeLayout shakeRecordLayout;
    public RelativeLayout proLayout;
    public RelativeLayout timeDownLayout;
    public RelativeLayout fabFastLayout;
    public RelativeLayout fabTranLayout;
    public RelativeLayout faqLayout;
    public ImageView openCameraImage;
    public TextView rotateText;
    public TextView bitText;
    public TextView frameText;
    public TextView screenText;
    public TextView showTouchText;
    public TextView modelText;
    public TextView videoSpeedText;
    public TextView castTypeText;
    public TextView castQualityText;
    public TextView timeDownText;
    public ImageView recordVoiceImage;
    public ImageView hideFabImage;
    public ImageView showTouchTipImage;
    public ImageView endJumpImage;
    public SeekBar fabTranSeekBar;
    public TextView fabTranText;


    @Override
    public int getLayoutId() {
        // initViews calls methods on most bound views right away, so every id it binds must be
        // present in this layout.
        return R.layout.activity_setting;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Views must be bound first because updateViews and setControlsLocked dereference these
        // fields.
        initViews();
        updateViews();
        Log.i(tag, "是否在录制：" + RecordController.getInstance().isRecording());
        // The lock state is read only once, here. If recording starts or stops later,
        // setControlsLocked has to be called again to follow it.
        if (RecordController.getInstance().isRecording()) {
            setControlsLocked(true);
        } else {
            setControlsLocked(false);
        }
    }

    private void initViews() {
        shakeRecordLayout = bindView(R.id.set_shake_record_layout);
        shakeRecordLayout.setOnClickListener(this);
        shakeRecordImage = bindView(R.id.iv_shake_record);

        fabTranLayout = bindView(R.id.rl_fab_tran);
        fabTranSeekBar = bindView(R.id.sb_fab_tran);
        fabTranText = bindView(R.id.tv_fab_tran);
        fabTranSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so setProgress calls made in code also save the value and
                // dispatch event 49. That includes the call in updateViews and the reset to 50
                // below.
                fabTranText.setText(progress + "%");
                SettingManager.getInstance().setFabTran(progress);
                EventDispatcher.getInstance().dispatch(49, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The final position is saved again on release, and only here is the value 100
                // checked.
                int progress = seekBar.getProgress();
                SettingManager.getInstance().setFabTran(progress);
                // 完全透明时取消隐藏悬浮按钮并恢复默认透明度
                if (progress == 100) {
                    // Reaching 100 turns the floating button off: the row is hidden, show-fab and
                    // screenshot are cleared, and transparency goes back to 50. Example: drag to
                    // 100 and release. setProgress(50) re-enters onProgressChanged, which stores
                    // 50, shows "50%" and dispatches 49. Only after that do events 41 and 69 go
                    // out.
                    fabTranLayout.setVisibility(View.GONE);
                    SettingManager.getInstance().setShowFab(getContext(), false);
                    SettingManager.getInstance().setScreenshot(false);
                    SettingManager.getInstance().setFabTran(50);
                    seekBar.setProgress(50);
                    hideFabImage.setSelected(false);
                    EventDispatcher.getInstance().dispatch(41, null);
                    EventDispatcher.getInstance().dispatch(69, null);
                }
            }
        });

        fabFastLayout = bindView(R.id.rl_fab_fast);
        fabFastLayout.setOnClickListener(this);
        fabFastImage = bindView(R.id.iv_fab_fast);
        backLayout = bindView(R.id.back_layout);
        backLayout.setOnClickListener(this);

        rotateLayout = bindView(R.id.set_rotate_layout);
        rotateLayout.setOnClickListener(this);
        rotateText = bindView(R.id.set_rotate_tv);
        videoSpeedLayout = bindView(R.id.set_videoSpeed_layout);
        videoSpeedLayout.setOnClickListener(this);
        videoSpeedText = bindView(R.id.set_videoSpeed_tv);
        bitLayout = bindView(R.id.set_bit_layout);
        bitLayout.setOnClickListener(this);
        bitText = bindView(R.id.set_bit_tv);
        frameLayout = bindView(R.id.set_frame_layout);
        frameLayout.setOnClickListener(this);
        frameText = bindView(R.id.set_frame_tv);
        screenLayout = bindView(R.id.set_screen_layout);
        screenLayout.setOnClickListener(this);
        screenText = bindView(R.id.set_screen_tv);
        recordVoiceLayout = bindView(R.id.set_recordvoice_layout);
        recordVoiceLayout.setOnClickListener(this);
        recordVoiceImage = bindView(R.id.set_recordvoice_img);
        // These locals get click routing, but none of them is passed to setControlsLocked, so a
        // recording never locks them.
        RelativeLayout openCameraLayout = bindView(R.id.set_open_camera_layout);
        openCameraLayout.setOnClickListener(this);
        openCameraImage = bindView(R.id.set_open_camera_img);
        RelativeLayout cameraLayout = bindView(R.id.set_camera_layout);
        cameraLayout.setOnClickListener(this);
        showTouchLayout = bindView(R.id.set_show_touch_layout);
        showTouchLayout.setOnClickListener(this);
        showTouchText = bindView(R.id.set_show_touch_tv);
        showTouchTipImage = bindView(R.id.iv_show_touch_tip);
        // The tip image has its own click registration, separate from the show-touch row around
        // it.
        showTouchTipImage.setOnClickListener(this);
        defaultLayout = bindView(R.id.set_default_layout);
        defaultLayout.setOnClickListener(this);
        modelLayout = bindView(R.id.set_model_layout);
        modelLayout.setOnClickListener(this);
        modelText = bindView(R.id.set_model_tv);
        timeDownLayout = bindView(R.id.set_timeDown_layout);
        timeDownLayout.setOnClickListener(this);
        timeDownText = bindView(R.id.set_timeDown_tv);
        castTypeLayout = bindView(R.id.set_castType_layout);
        castTypeLayout.setOnClickListener(this);
        castTypeText = bindView(R.id.set_castType_tv);
        castQualityLayout = bindView(R.id.set_castQuality_layout);
        castQualityLayout.setOnClickListener(this);
        castQualityText = bindView(R.id.set_castQuality_tv);
        RelativeLayout endJumpLayout = bindView(R.id.set_end_jump_layout);
        endJumpLayout.setOnClickListener(this);
        endJumpImage = bindView(R.id.set_end_jump_img);
        outFolderLayout = bindView(R.id.set_out_folder_layout);
        outFolderLayout.setOnClickListener(this);
        proLayout = bindView(R.id.set_pro_layout);
        proLayout.setOnClickListener(this);
        RelativeLayout hideFabLayout = bindView(R.id.set_hide_fab_layout);
        hideFabLayout.setOnClickListener(this);
        hideFabImage = bindView(R.id.set_hide_fab_img);
        RelativeLayout screenshotLayout = bindView(R.id.set_screenshot_layout);
        screenshotLayout.setOnClickListener(this);
        screenshotImage = bindView(R.id.set_screenshot_img);
        faqLayout = bindView(R.id.set_faq_layout);
        faqLayout.setOnClickListener(this);
    }

    public void updateViews() {
        //设置录制分辨率
        rotateText.setText(SettingManager.getInstance().getRecordResolution() + "P");
        //设置视频速度
        String videoSpeed;
        // Positive speeds show as the number; zero or negative speeds show as a fraction. Example:
        // 2 gives "2", -4 gives "1/4", and 0 gives "1/0".
        if (SettingManager.getInstance().getVideoSpeed() > 0) {
            videoSpeed = SettingManager.getInstance().getVideoSpeed() + "";
        } else {
            videoSpeed = "1/" + (-SettingManager.getInstance().getVideoSpeed());
        }
        videoSpeedText.setText(videoSpeed);
        //设置录制比特率:
        bitText.setText(SettingManager.getInstance().getBitRate() + "Mbps");
        //设置录制帧率：
        frameText.setText(SettingManager.getInstance().getFrameRate() + "FPS");
        screenText.setText(DisplayUtil.getScreenText(getContext()));
        modelText.setText(DisplayUtil.getModelText(getContext(), SettingManager.getInstance().getRecordModel()));
        // Audio is stored as off whenever speed is not 1, for example 2 or -2. This happens before
        // the audio toggle is drawn, so the toggle always shows off for sped-up or slowed
        // recordings.
        if (SettingManager.getInstance().getVideoSpeed() != 1) {
            SettingManager.getInstance().setAddAudio(getContext(), false);
        }
        recordVoiceImage.setSelected(SettingManager.getInstance().isAddAudio());
        //是否开启摄像头
        openCameraImage.setSelected(SettingManager.getInstance().isOpenCamera());
        // For any type other than 0, the stored type is replaced by one read from the system
        // show_touches setting. A value of 0 gives type 2 and the close label; any other value
        // gives type 1 and the always-show label. If the setting is missing, check stays true, so
        // the result is type 2.
        if (SettingManager.getInstance().getShowTouchType() != 0) {
            // 显示触摸
            boolean check = true;
            try {
                check = Settings.System.getInt(getContext().getContentResolver(), "show_touches") == 0;
            } catch (Settings.SettingNotFoundException ignored) {
            }
            SettingManager.getInstance().setShowTouchType(check ? 2 : 1);
            showTouchText.setText(check ? R.string.set_dialog_close : R.string.set_dialog_touch_show_always);
        } else {
            showTouchText.setText(R.string.set_dialog_touch_show_recording);
        }
        // The count-down type is used as a position in DisplayUtil.getTimeDownItems(), so it must
        // be a valid index into that collection.
        timeDownText.setText(DisplayUtil.getTimeDownItems().get(SettingManager.getInstance().getCountDownType()));
        // Cast type 1 shows the H.264 label, and any other value shows the screenshot label.
        castTypeText.setText(SettingManager.getInstance().getCastType() == 1 ? R.string.cast_type_h264 : R.string.cast_type_screenshot);
        castQualityText.setText(DisplayUtil.getCastQualityText(getContext()));
        endJumpImage.setSelected(SettingManager.getInstance().isFinishJump());
        hideFabImage.setSelected(SettingManager.getInstance().isShowFabEnabled());
        screenshotImage.setSelected(SettingManager.getInstance().isScreenshot());
        fabFastImage.setSelected(SettingManager.getInstance().isFabFast());
        shakeRecordImage.setSelected(SettingManager.getInstance().isRecordShake());
        // When this changes the bar's value, onProgressChanged fires, saves the same value back
        // and dispatches 49.
        fabTranSeekBar.setProgress(SettingManager.getInstance().getFabTran());
        fabTranText.setText(SettingManager.getInstance().getFabTran() + "%");
        // The branch reads the selection just set from isShowFabEnabled. When it is on, the
        // transparency row is shown and 39 then 49 are dispatched; when it is off, the row is
        // hidden and 41 is dispatched. Every call to updateViews therefore sends at least one
        // event.
        if (hideFabImage.isSelected()) {
            fabTranLayout.setVisibility(View.VISIBLE);
            EventDispatcher.getInstance().dispatch(39, null);
            EventDispatcher.getInstance().dispatch(49, null);
        } else {
            fabTranLayout.setVisibility(View.GONE);
            EventDispatcher.getInstance().dispatch(41, null);
        }
    }

    public void setControlsLocked(boolean locked) {
        // Each listed row gets enabled and clickable set to the opposite of locked, and its direct
        // children are updated through setChildrenLocked.
        rotateLayout.setEnabled(!locked);
        rotateLayout.setClickable(!locked);
        setChildrenLocked(rotateLayout, locked);
        videoSpeedLayout.setEnabled(!locked);
        videoSpeedLayout.setClickable(!locked);
        setChildrenLocked(videoSpeedLayout, locked);
        bitLayout.setEnabled(!locked);
        bitLayout.setClickable(!locked);
        setChildrenLocked(bitLayout, locked);
        frameLayout.setEnabled(!locked);
        frameLayout.setClickable(!locked);
        setChildrenLocked(frameLayout, locked);
        screenLayout.setEnabled(!locked);
        screenLayout.setClickable(!locked);
        setChildrenLocked(screenLayout, locked);

        // The audio row is changed only when speed is 1. At any other speed, its enabled and
        // clickable state is left as it was, whatever locked is.
        if (SettingManager.getInstance().getVideoSpeed() == 1) {
            recordVoiceLayout.setEnabled(!locked);
            recordVoiceLayout.setClickable(!locked);
            setChildrenLocked(recordVoiceLayout, locked);
        }
        // For show-touch only the row itself changes. Its children, including the tip image with
        // its own click listener, keep their current state.
        showTouchLayout.setEnabled(!locked);
        showTouchLayout.setClickable(!locked);


        outFolderLayout.setEnabled(!locked);
        outFolderLayout.setClickable(!locked);
        setChildrenLocked(outFolderLayout, locked);

        castTypeLayout.setEnabled(!locked);
        castTypeLayout.setClickable(!locked);
        setChildrenLocked(castTypeLayout, locked);
    }

    public void setChildrenLocked(ViewGroup viewGroup, boolean locked) {
        // A null group is ignored, so callers can pass a view that failed to bind without a check.
        if (viewGroup == null) {
            return;
        }
        int size = viewGroup.getChildCount();
        // Only direct children are visited, not deeper descendants. Each child's enabled state
        // follows locked, while clickable is set to false in both cases.
        for (int i = 0; i < size; i++) {
            View child = viewGroup.getChildAt(i);
            if (child != null) {
                child.setEnabled(!locked);
                child.setClickable(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // All rows registered in initViews route here. The view is forwarded unchanged, and if no
        // listener has been set the tap is dropped.
        if (clickListener != null) {
            clickListener.onViewClick(view);
        }
    }
}
