/*
 * Settings screen: a tap on a row changes a value in SettingManager, then the stored value is
 * shown back on that row's text or selected state in SettingDelegate. initListeners gives the
 * delegate the click listener and registers messageListener with the EventDispatcher singleton.
 * onDestroy removes the listener again. Incoming events only change view state (control lock,
 * floating-button and screenshot toggles), and each change is posted to a main-looper Handler with
 * a 50 ms delay. Choices among values go through a SettingDialog built from a DialogConfig that
 * holds the items, the current index and a SelectionListener. Some toggles also send events
 * through EventDispatcher or RecordEventBus so that other parts can react.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.recordmodule.event.RecordEventBus;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.delegate.SettingDelegate;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.ui.dialog.SettingDialog;
import com.pelnemex.screenrecord.ui.dialog.SingleButtonDialog;
import com.pelnemex.screenrecord.ui.dialog.TipsDialog;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.MediaUtils;

/**
 * 设置页
 */

public class SettingActivity extends BaseActivity<SettingDelegate> {

    /**
     * Receives dispatched events by integer type; a type not listed here falls through and has no
     * effect. Each handled case posts its view change instead of applying it at once, so the
     * change runs on the main thread whatever thread dispatched the event. Every runnable checks
     * viewDelegate, and the view it touches, for null again, because it runs 50 ms later and the
     * delegate may be gone by then.
     */
    EventDispatcher.Listener<Object> messageListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int type, Object body) {
            switch (type) {
                case 9:
                    // Type 9 unlocks the delegate's controls.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate) {
                                return;
                            }
                            viewDelegate.setControlsLocked(false);
                        }
                    }, 50);
                    break;
                case 3:
                    // Type 3 locks the delegate's controls.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate) {
                                return;
                            }
                            viewDelegate.setControlsLocked(true);
                        }
                    }, 50);
                    break;
                case 41: // floating button switched off
                    // This activity also receives the 41 and 39 events it dispatches itself from
                    // the floating-button row, so the toggle is set again, to the same value, 50
                    // ms after the click.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate || null == viewDelegate.hideFabImage) {
                                return;
                            }
                            viewDelegate.hideFabImage.setSelected(false);
                        }
                    }, 50);
                    break;
                case 39: // floating button switched on
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate || null == viewDelegate.hideFabImage) {
                                return;
                            }
                            viewDelegate.hideFabImage.setSelected(true);
                        }
                    }, 50);
                    break;
                case 67:
                    // Type 67 marks the screenshot toggle as selected; type 69 clears it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate || null == viewDelegate.screenshotImage) {
                                return;
                            }
                            viewDelegate.screenshotImage.setSelected(true);
                        }
                    }, 50);
                    break;
                case 69:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == viewDelegate || null == viewDelegate.screenshotImage) {
                                return;
                            }
                            viewDelegate.screenshotImage.setSelected(false);
                        }
                    }, 50);
                    break;

            }
        }
    };

    /**
     * The handler is bound to the main looper, so every runnable posted from messageListener runs
     * on the UI thread. The anonymous subclass overrides nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
    };

    @Override
    protected void initListeners() {
        super.initListeners();
        // The click listener is attached only after super.initListeners has run.
        viewDelegate.setClickListener(clickListener);
        // This registration is paired with the removal in onDestroy. Without that removal, the
        // dispatcher singleton would keep the listener, and through it this activity.
        EventDispatcher.getInstance().addListener(messageListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so no new event can queue view work
        // while the activity is being torn down.
        EventDispatcher.getInstance().removeListener(messageListener);
        super.onDestroy();
    }

    @Override
    protected Class<SettingDelegate> getViewModelClass() {
        return SettingDelegate.class;
    }

    /**
     * Chooses what to do from the tapped view's id. Dialog rows share one pattern: the items and
     * the selected index come from DisplayUtil or SettingManager, and on selection the index is
     * mapped to a value, stored, and the row text is refreshed.
     */
    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    finishWithAnimation();
                    break;
                case R.id.set_pro_layout:
                    // When SettingManager reports the service as open, the row opens
                    // ProtectActivity; otherwise it opens JumpSystemSetActivity.
                    if (SettingManager.getInstance().isServiceOpen()) {
                        Intent proIntent = new Intent(SettingActivity.this, ProtectActivity.class);
                        startActivity(proIntent);
                    } else {
                        Intent intent = new Intent(SettingActivity.this, JumpSystemSetActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.set_default_layout:
                    // reset restores the stored defaults and updateViews reads them back into
                    // every row. Event 257 is then posted with false, the same event the shake row
                    // posts with its new state, so listeners learn that shake recording is off.
                    SettingManager.getInstance().reset();
                    Toast.makeText(SettingActivity.this, R.string.set_reset_default_suc, Toast.LENGTH_SHORT).show();
                    viewDelegate.updateViews();
                    RecordEventBus.getInstance().post(257, false);
                    break;
                case R.id.set_faq_layout:
                    FaqActivity.start(SettingActivity.this);
                    break;
                case R.id.set_rotate_layout:
                    // On selection the index is mapped back to a resolution, stored, and the row
                    // text is read back from SettingManager with a "P" suffix; for example, a
                    // stored 720 shows "720P".
                    DialogConfig resolutionConfig = new DialogConfig(getString(R.string.set_rotate), "",
                            DisplayUtil.getResolutionItems(), DisplayUtil.getResolutionSelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    SettingManager.getInstance().setRecordResolution(SettingActivity.this, DisplayUtil.getResolutionForIndex(i));
                                    viewDelegate.rotateText.setText(SettingManager.getInstance().getRecordResolution() + "P");
                                }
                            });
                    new SettingDialog(SettingActivity.this, resolutionConfig).show();
                    break;
                case R.id.set_bit_layout:
                    DialogConfig bitConfig = new DialogConfig(getString(R.string.set_bit), "",
                            DisplayUtil.getBitRateItems(), DisplayUtil.getBitRateSelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    // Same pattern as resolution: the index is mapped to a bit
                                    // rate and stored, then the stored value is shown with an
                                    // "Mbps" suffix.
                                    SettingManager.getInstance().setBitRate(getApplicationContext(), DisplayUtil.getBitRateForIndex(i));
                                    viewDelegate.bitText.setText(SettingManager.getInstance().getBitRate() + "Mbps");
                                }
                            });
                    new SettingDialog(SettingActivity.this, bitConfig).show();
                    break;
                case R.id.set_frame_layout:
                    DialogConfig frameConfig = new DialogConfig(getString(R.string.set_frame), "",
                            DisplayUtil.getFrameRateItems(), DisplayUtil.getFrameRateSelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    Logger.debug("SettingActivity", "set_frame_layout OKClick index:" + i);
                                    // The row text is the item label at i, set before storing. The
                                    // value stored is the one mapped by getFrameRateForIndex,
                                    // which need not match the label's text.
                                    viewDelegate.frameText.setText(DisplayUtil.getFrameRateItems().get(i));
                                    SettingManager.getInstance().setFrameRate(getApplicationContext(),
                                            DisplayUtil.getFrameRateForIndex(i));
                                    Logger.debug("SettingActivity", "set_frame_layout OKClick end:" + SettingManager.getInstance().getFrameRate());
                                }
                            });
                    new SettingDialog(SettingActivity.this, frameConfig).show();
                    break;
                case R.id.set_screen_layout:
                    // The dialog index itself is stored as the screen type and also used as the
                    // selected index, so the order of the items must match the stored values.
                    DialogConfig screenConfig = new DialogConfig(getString(R.string.set_screen), "",
                            DisplayUtil.getScreenTypeItems(SettingActivity.this), SettingManager.getInstance().getScreenType(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    viewDelegate.screenText.setText(DisplayUtil.getScreenTypeItems(SettingActivity.this).get(i));
                                    SettingManager.getInstance().setScreenType(getApplicationContext(),
                                            i);
                                }
                            });
                    new SettingDialog(SettingActivity.this, screenConfig).show();
                    break;
                case R.id.set_videoSpeed_layout:
                    DialogConfig videospeedConfig = new DialogConfig(getString(R.string.set_videoSpeed_text), "",
                            DisplayUtil.getVideoSpeedItems(), DisplayUtil.getVideoSpeedSelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    // The chosen label is parsed into a signed int. A label
                                    // containing "/" keeps the text after the first "/" and is
                                    // negated; for example, "1/4" gives "4" and then -4, while "2"
                                    // gives 2. Everything before the parse only reads, so a label
                                    // that does not parse is logged and leaves settings and views
                                    // unchanged.
                                    try {
                                        // The previous speed is read before the new one is stored,
                                        // because the branch below needs to know whether the speed
                                        // was 1.
                                        int videoSpeed = SettingManager.getInstance().getVideoSpeed();
                                        String videoSpeedString = DisplayUtil.getVideoSpeedItems().get(i);
                                        String substring = videoSpeedString;
                                        boolean isCartoonModel = false;
                                        if (videoSpeedString.contains("/")) {
                                            substring = videoSpeedString.substring(videoSpeedString.indexOf("/") + 1);
                                            isCartoonModel = true;
                                        }
                                        Logger.debug("SettingActivity", "videoSpeed text:" + substring);
                                        int videoSpeedInt = Integer.valueOf(substring);
                                        if (isCartoonModel) {
                                            videoSpeedInt = -videoSpeedInt;
                                        }
                                        // Speed 1 restores the audio choice saved when leaving
                                        // speed 1 and unlocks the voice row again.
                                        if (videoSpeedInt == 1) {
                                            boolean lastAddAudio = SettingManager.getInstance().isLastAddAudio();
                                            SettingManager.getInstance().setAddAudio(SettingActivity.this, lastAddAudio);
                                            viewDelegate.recordVoiceLayout.setEnabled(true);
                                            viewDelegate.recordVoiceLayout.setClickable(true);
                                            viewDelegate.setChildrenLocked(viewDelegate.recordVoiceLayout, false);
                                            viewDelegate.recordVoiceImage.setSelected(lastAddAudio);
                                        } else {
                                            // The current audio choice is saved as the last one
                                            // only when leaving speed 1. Moving between two other
                                            // speeds keeps the saved value instead of overwriting
                                            // it with the forced false below.
                                            if (videoSpeed == 1) {
                                                boolean addAudio = SettingManager.getInstance().isAddAudio();
                                                SettingManager.getInstance().setLastAddAudio(SettingActivity.this, addAudio);
                                            }
                                            // Any speed other than 1 forces audio recording off
                                            // and clears the voice toggle.
                                            SettingManager.getInstance().setAddAudio(SettingActivity.this, false);
                                            viewDelegate.recordVoiceImage.setSelected(false);
                                        }
                                        viewDelegate.videoSpeedText.setText(videoSpeedString);
                                        // The new speed is stored last, after the old value has
                                        // been read and the audio state adjusted.
                                        SettingManager.getInstance().setVideoSpeed(getApplicationContext(), videoSpeedInt);
                                    } catch (Exception e) {
                                        Logger.error("强制转换出错：" + e.getLocalizedMessage());
                                    }
                                }
                            });
                    new SettingDialog(SettingActivity.this, videospeedConfig).show();
                    break;
                case R.id.set_castQuality_layout:
                    // The index is stored as the cast quality, and the row text is then taken from
                    // DisplayUtil based on the stored setting.
                    DialogConfig castQualityConfig = new DialogConfig(getString(R.string.cast_quality_title), "",
                            DisplayUtil.getCastQualityItems(SettingActivity.this), DisplayUtil.getCastQualitySelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    SettingManager.getInstance().setCastQuality(getApplicationContext(), i);
                                    viewDelegate.castQualityText.setText(DisplayUtil.getCastQualityText(SettingActivity.this));
                                }
                            });
                    new SettingDialog(SettingActivity.this, castQualityConfig).show();
                    break;
                case R.id.set_end_jump_layout:
                    // The new value is the inverse of the image's current selected state. The
                    // image is then set from the stored value, not from the inverse, so it mirrors
                    // what SettingManager actually holds.
                    SettingManager.getInstance().setFinishJump(SettingActivity.this.getApplicationContext(), !viewDelegate.endJumpImage.isSelected());
                    viewDelegate.endJumpImage.setSelected(SettingManager.getInstance().isFinishJump());
                    break;
                case R.id.set_camera_layout:
                    Intent cameraIntent = new Intent(SettingActivity.this, CameraSetActivity.class);
                    startActivity(cameraIntent);
                    break;
                case R.id.set_model_layout:
                    // Same pattern as screen type: the index is stored as the record model, and
                    // the text is derived from the stored model.
                    DialogConfig modelConfig = new DialogConfig(getString(R.string.set_model), "",
                            DisplayUtil.getModelItems(SettingActivity.this), SettingManager.getInstance().getRecordModel(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    SettingManager.getInstance().setRecordModel(SettingActivity.this, i);
                                    viewDelegate.modelText.setText(DisplayUtil.getModelText(SettingActivity.this, SettingManager.getInstance().getRecordModel()));
                                }
                            });
                    new SettingDialog(SettingActivity.this, modelConfig).show();
                    break;
                case R.id.set_out_folder_layout:
                    Intent mainPathIntent = new Intent(SettingActivity.this, MainPathActivity.class);
                    startActivity(mainPathIntent);
                    break;
                case R.id.set_recordvoice_layout://录外部音
                    // The audio toggle works only at speed 1; at any other speed a toast is shown
                    // and the state stays as it is.
                    if (SettingManager.getInstance().getVideoSpeed() != 1) {
                        Toast.makeText(SettingActivity.this, R.string.time_speed_audio_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    viewDelegate.recordVoiceImage.setSelected(!viewDelegate.recordVoiceImage.isSelected());
                    SettingManager.getInstance().setAddAudio(SettingActivity.this.getApplicationContext(), viewDelegate.recordVoiceImage.isSelected());
                    break;
                case R.id.set_screenshot_layout:
                    // The old stored value is read once and used for three things: the image gets
                    // its inverse, the store gets its inverse, and it decides which floating
                    // button action to take (true hides the shot button, false shows it).
                    boolean isScreenshot = SettingManager.getInstance().isScreenshot();
                    viewDelegate.screenshotImage.setSelected(!isScreenshot);
                    SettingManager.getInstance().setScreenshot(!isScreenshot);
                    if (isScreenshot) {
                        FloatActionBtnManager.getInstance().hideShotFab();
                    } else {
                        FloatActionBtnManager.getInstance().showShotFab();
                    }
                    break;
                case R.id.set_hide_fab_layout:
                    // The image is flipped and stored first. If the button was just turned on but
                    // overlay permission is missing, a dialog offers the permission screen, and
                    // the toggle and stored value are reset to off at once. The user has to turn
                    // the row on again after granting the permission.
                    viewDelegate.hideFabImage.setSelected(!viewDelegate.hideFabImage.isSelected());
                    SettingManager.getInstance().setShowFab(SettingActivity.this.getApplicationContext(), viewDelegate.hideFabImage.isSelected());
                    if (viewDelegate.hideFabImage.isSelected()) {
                        if (!MediaUtils.checkOverlayPermission(SettingActivity.this)) {
                            com.pelnemex.screenrecord.model.DialogConfig dialogConfig = new com.pelnemex.screenrecord.model.DialogConfig();
                            dialogConfig.setCancelText(SettingActivity.this.getString(R.string.cancel));
                            dialogConfig.setMessage(SettingActivity.this.getString(R.string.fab_permission_dialog_content));
                            dialogConfig.setConfirmText(SettingActivity.this.getString(R.string.fab_permission_dialog_commit));
                            dialogConfig.setTitle(SettingActivity.this.getString(R.string.fab_permission_dialog_title));
                            dialogConfig.setCancelable(true);
                            NormalAlertDialog normalAlertDialog = new NormalAlertDialog(SettingActivity.this, dialogConfig,
                                    new ConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            // Opens the per-app overlay permission page using a
                                            // package URI. If starting it throws, the general
                                            // system settings screen is opened instead.
                                            try {
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                        Uri.parse("package:" + MediaUtils.getAppPackageName(SettingActivity.this)));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                            normalAlertDialog.show();
                            viewDelegate.hideFabImage.setSelected(false);
                            SettingManager.getInstance().setShowFab(SettingActivity.this.getApplicationContext(), false);
                        } else {
                            // With permission granted, the floating-button area is shown and event
                            // 39 is dispatched; turning the button off dispatches 41 and hides the
                            // area.
                            viewDelegate.fabTranLayout.setVisibility(View.VISIBLE);
                            EventDispatcher.getInstance().dispatch(39, "");
                        }

                    } else {
                        EventDispatcher.getInstance().dispatch(41, "");
                        viewDelegate.fabTranLayout.setVisibility(View.GONE);
                    }
                    break;
                case R.id.set_timeDown_layout:
                    // The selected index is stored as the countdown type. The text is then looked
                    // up in the items by the stored type, so it shows what SettingManager keeps.
                    DialogConfig countDownConfig = new DialogConfig(getString(R.string.set_timeDown_time_text), "",
                            DisplayUtil.getTimeDownItems(), DisplayUtil.getTimeDownSelectedIndex(),
                            new DialogConfig.SelectionListener() {
                                @Override
                                public void onSelected(int i) {
                                    Logger.debug("SettingActivity", "set_timeDown_time OKClick index:" + i);
                                    SettingManager.getInstance().setCountDownType(SettingActivity.this, i);
                                    viewDelegate.timeDownText.setText(DisplayUtil.getTimeDownItems().get(SettingManager.getInstance().getCountDownType()));
                                }
                            });
                    new SettingDialog(SettingActivity.this, countDownConfig).show();
                    break;
                case R.id.set_shake_record_layout:
                    // Flips the toggle, stores it, and posts event 257 carrying the new state.
                    viewDelegate.shakeRecordImage.setSelected(!viewDelegate.shakeRecordImage.isSelected());
                    SettingManager.getInstance().setRecordShake(viewDelegate.shakeRecordImage.isSelected());
                    RecordEventBus.getInstance().post(257, viewDelegate.shakeRecordImage.isSelected());
                    break;
                case R.id.set_show_touch_layout:
                    // The developer settings screen may not be available; the exception is caught
                    // and a toast is shown instead.
                    try {
                        Intent devIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        startActivity(devIntent);
                    } catch (Exception e) {
                        Logger.debug("SettingActivity", "无法跳转 开发者模式界面 error msg:" + e.getMessage());
                        Toast.makeText(SettingActivity.this, "You need open develop model.", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.set_open_camera_layout:
                    // Flips and stores the camera toggle. Turning it on dispatches 33 only while a
                    // recording is running; turning it off always dispatches 35.
                    viewDelegate.openCameraImage.setSelected(!viewDelegate.openCameraImage.isSelected());
                    SettingManager.getInstance().setOpenCamera(getApplicationContext(), viewDelegate.openCameraImage.isSelected());
                    if (viewDelegate.openCameraImage.isSelected()) {
                        if (RecordController.getInstance().isRecording()) {
                            EventDispatcher.getInstance().dispatch(33, null);
                        }
                    } else {
                        EventDispatcher.getInstance().dispatch(35, null);
                    }
                    break;
                case R.id.iv_show_touch_tip:
                    Log.d("SettingActivity", "execute: show touch tip");
                    new SingleButtonDialog(SettingActivity.this).show();
                    break;
                case R.id.rl_fab_fast:
                    // Turning the option off takes effect at once. Turning it on goes through a
                    // TipsDialog: confirm stores true and cancel stores false, and both update the
                    // image.
                    if (viewDelegate.fabFastImage.isSelected()) {
                        viewDelegate.fabFastImage.setSelected(!viewDelegate.fabFastImage.isSelected());
                        SettingManager.getInstance().setFabFast(viewDelegate.fabFastImage.isSelected());
                    } else {
                        new TipsDialog(SettingActivity.this, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                viewDelegate.fabFastImage.setSelected(true);
                                SettingManager.getInstance().setFabFast(true);
                            }

                            @Override
                            public void onCancel() {
                                viewDelegate.fabFastImage.setSelected(false);
                                SettingManager.getInstance().setFabFast(false);
                            }
                        }).show();
                    }
                    break;
            }

        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithAnimation();
    }

    /**
     * overridePendingTransition comes right after finish so that the slide animation applies to
     * this closing.
     */
    protected void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.sm_translate_left_in, R.anim.sm_translate_right_out);
    }

}
