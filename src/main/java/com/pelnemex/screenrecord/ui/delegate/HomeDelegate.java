/*
 * Home screen that switches between two layouts. The main layout holds the menu, the open-video
 * entry with its new-video badge, the record button and three spinning rings. The recording layout
 * shows elapsed time with pause and stop. onInit finds both sets of views, starts the ring
 * animations and then chooses the layout. If RecordController reports a recording, it shows the
 * recording layout with clickable controls. If SettingManager's session flag marks a countdown, it
 * shows the recording layout with pause and stop not clickable. playScaleAnimation and
 * playFinishAnimation animate the switches; the finish animation clears the session flag and
 * returns to the main layout. All clicks go to viewClickListener.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.util.DateShowUtil;

public class HomeDelegate extends BaseDelegate implements View.OnClickListener {
    private View rootView;
    private ImageView haveNewVideoImg, haveNewFunctionImg;
    private RelativeLayout mainLayout, startRecordLayout, recordLayout;
    ImageView circleOneImg, circleTwoImg, circleThreeImg;
    ImageView bgAnimImg;
    TextView projectTv;

    private LinearLayout pauseLayout, stopLayout;
    private TextView timeTv;
    private TextView pauseTv;
    private ImageView pauseImg;
    private boolean isAnimating = false;

    @Override
    public void onInit() {
        super.onInit();
        rootView = findView(R.id.layout_root);
        initViews();
        // The rings are found in initViews, so this must follow it. initRecordViews must come
        // before the state check below, because showRecordingView uses recordLayout and timeTv.
        startCircleAnimations();
        initRecordViews();

        Logger.log("HomeDelegate", "主界面OnCreate " +
                "现在的录制状态是:" + RecordController.getInstance().getRecordState() +
                "是否是倒计时状态:" + SettingManager.getInstance().isSessionFlag());
        if (RecordController.getInstance().isRecording()) {  //已经开启录制
            pauseLayout.setClickable(true);
            stopLayout.setClickable(true);
            showRecordingView();//显示录制界面
        } else if (SettingManager.getInstance().isSessionFlag()) {  //倒计时中
            pauseLayout.setClickable(false);
            stopLayout.setClickable(false);
            switchView(false); //显示录制界面
        }

    }


    /**
     * 开启三个圆圈的动画
     */
    private void startCircleAnimations() {
        // Each ring rotates from 0 to 719 degrees over 30 s, which is about 24 degrees a second.
        // The interpolator is linear, the rotation repeats forever and the pivot is the view's
        // centre. The second ring turns the opposite way.
        RotateAnimation ra_1 = new RotateAnimation(0, 719, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra_1.setDuration(30000);
        ra_1.setInterpolator(new LinearInterpolator());
        ra_1.setRepeatCount(Animation.INFINITE);
        circleOneImg.startAnimation(ra_1);

        RotateAnimation ra_2 = new RotateAnimation(0, -719, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra_2.setDuration(30000);
        ra_2.setInterpolator(new LinearInterpolator());
        ra_2.setRepeatCount(Animation.INFINITE);
        circleTwoImg.startAnimation(ra_2);

        RotateAnimation ra_3 = new RotateAnimation(0, 719, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra_3.setDuration(30000);
        ra_3.setInterpolator(new LinearInterpolator());
        ra_3.setRepeatCount(Animation.INFINITE);
        circleThreeImg.startAnimation(ra_3);

    }

    /**
     * 更新新视频徽标显示状态
     */
    public void updateNewVideoBadge() {
        // Returns quietly if called before initViews has found the badge.
        if (haveNewVideoImg == null) {
            return;
        }
        haveNewVideoImg.setVisibility(SettingManager.getInstance().isHaveNew() ? View.VISIBLE : View.GONE);
    }


    /**
     * 设置界面时间显示内容
     */
    public void setTimeText(String time) {
        // Ignored if called before initRecordViews has found the time view.
        if (timeTv == null) {
            return;
        }
        timeTv.setText(time);
    }


    /**
     * 淡出录制界面并切换回主界面
     */
    public void playFinishAnimation() {
        Log.i("HomeDelegate", "animationFinish");
        // Fades the recording layout out over 500 ms. When the fade ends, the main layout is made
        // visible and faded in over another 500 ms, the session flag is cleared and the recording
        // layout is hidden. switchView(true) then applies the same visibility again.
        AlphaAnimation ah = new AlphaAnimation(1f, 0);
        ah.setDuration(500);
        ah.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.i("HomeDelegate", "动画结束 切换成主界面");

                mainLayout.setVisibility(View.VISIBLE);
                SettingManager.getInstance().setSessionFlag(false);

                AlphaAnimation alphaAnimation2 = new AlphaAnimation(0, 1f);
                alphaAnimation2.setDuration(500);
                // Clearing first stops any animation still running on the main layout before the
                // fade-in starts.
                mainLayout.clearAnimation();
                mainLayout.startAnimation(alphaAnimation2);
                recordLayout.setVisibility(View.GONE);
                switchView(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        recordLayout.clearAnimation();
        recordLayout.startAnimation(ah);
        // This flag is reset as soon as the fade starts, not when it ends.
        isAnimating = false;
    }

    public void playScaleAnimation(final OnFinishCallback callback) {
        bgAnimImg.clearAnimation();
        bgAnimImg.setVisibility(View.VISIBLE);
        // Grows the background image from 0 to 20 times its size around its centre over 300 ms.
        // When it ends, the image is hidden again and the callback runs if it is not null.
        ScaleAnimation sa = new ScaleAnimation(0, 20, 0, 20, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(300);
        sa.setInterpolator(new LinearInterpolator());
        sa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bgAnimImg.clearAnimation();
                bgAnimImg.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bgAnimImg.startAnimation(sa);
    }

    public void showRecordingView() {
        mainLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.VISIBLE);
        // The time and badge are refreshed each time the recording layout is shown.
        refreshData();
    }

    public void showMainView() {
        mainLayout.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
    }

    public void switchView(boolean isMainView) {
        if (!isMainView) {
            showRecordingView();
        } else {
            showMainView();
        }
    }

    public void setPauseState(boolean isPause) {
        if (pauseImg == null || pauseTv == null) {
            return;
        }
        pauseImg.setSelected(isPause);
        // Paused state selects the image and shows record_restart; otherwise it shows
        // record_pause.
        if (isPause) {
            pauseTv.setText(R.string.record_restart);
        } else {
            pauseTv.setText(R.string.record_pause);
        }
    }

    private void initRecordViews() {
        recordLayout = (RelativeLayout) findView(R.id.record_layout);

        pauseImg = (ImageView) findView(R.id.record_pause_img);
        pauseLayout = (LinearLayout) findView(R.id.record_pause_layout);
        pauseLayout.setOnClickListener(this);

        stopLayout = (LinearLayout) findView(R.id.record_stop_layout);
        stopLayout.setOnClickListener(this);

        timeTv = (TextView) findView(R.id.record_time_tv);
        pauseTv = (TextView) findView(R.id.record_pause_tv);
        // The initial label comes from RecordController, so reopening the screen while paused
        // shows the resume text.
        if (RecordController.getInstance().isPaused()) //已暂停
            setPauseState(true);
        else
            setPauseState(false);
    }


    public void refreshData() {
        Log.d("HomeDelegate", "refreshData");
        // Prefers the floating button's text. If that is null or empty, it formats the
        // controller's record time with DateShowUtil. Unlike setTimeText, there is no null check
        // here, so initRecordViews must have run first.
        String text = FloatActionBtnManager.getInstance().getFabText();
        if (TextUtils.isEmpty(text)) {
            text = DateShowUtil.formatDuring(RecordController.getInstance().getRecordTime());
        }
        timeTv.setText(text);
        updateNewVideoBadge();
    }

    private void initViews() {
        Log.i("HomeDelegate", "initview haveNew?" + SettingManager.getInstance().isHaveNew());
        //红点
        haveNewVideoImg = (ImageView) findView(R.id.havenewVideo_img);
        haveNewVideoImg.setVisibility(SettingManager.getInstance().isHaveNew() ? View.VISIBLE : View.GONE);

        haveNewFunctionImg = (ImageView) findView(R.id.havenewFunction_img);
        // The new-function badge is always hidden here.
        haveNewFunctionImg.setVisibility(View.GONE);

        // 主界面
        mainLayout = (RelativeLayout) findView(R.id.main_layout);
        findView(R.id.main_menu).setOnClickListener(this);
        findView(R.id.main_open_video).setOnClickListener(this);
        startRecordLayout = (RelativeLayout) findView(R.id.main_start_record);
        findView(R.id.record_img).setOnClickListener(this);
        circleOneImg = (ImageView) findView(R.id.iv_circle_one);
        circleTwoImg = (ImageView) findView(R.id.iv_circle_two);
        circleThreeImg = (ImageView) findView(R.id.iv_circle_three);
        bgAnimImg = (ImageView) findView(R.id.iv_bg_anim);

        projectTv = (TextView) findView(R.id.tv_project);
        projectTv.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onClick(View v) {
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    /**
     * Passed to playScaleAnimation and invoked once the scale animation has ended.
     */
    public interface OnFinishCallback {
        void onFinish();
    }
}
