/*
 * Shows a screen-recording control as a draggable floating button in a system overlay window. It
 * is a singleton: init runs first, because it creates the window manager handle, the shared layout
 * params and the pixel sizes, and it registers the observer for show and hide messages. Tapping
 * the button opens a second overlay window with three child buttons and a center button, which
 * animate out from the button and back into it. What the children show and do depends on whether
 * ScreenRecorder reports an active recording. Dragging rewrites the shared anchor
 * mAnchorX/mAnchorY, which is clamped, snapped to a side edge and rescaled on rotation.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.SettingActivity;
import com.pelnemex.screenrecord.mgr.LogicObserverManager;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.mgr.UiObserverManager;
import com.pelnemex.screenrecord.recorder.RecordState;
import com.pelnemex.screenrecord.recorder.ScreenRecorder;
import com.pelnemex.screenrecord.util.Mylog;
import com.pelnemex.screenrecord.util.DensityUtils;

import java.lang.reflect.Field;

/**
 * 类描述:Fab 控制类 实现三层FAB布局功能
 */
public class FABManager {
    private static final String TAG = "FABManager";
    private WindowManager mWindowManager;
    /**
     * Layout params of the button window. updateViewPosition overwrites x and y from the anchor on
     * every move. The code uses horizontalMargin 1 to mean docked right and 0 to mean docked left,
     * and the menu layout reads it to pick a side.
     */
    private WindowManager.LayoutParams mParams;
    private Context mContext;
    /**
     * Container window for the button. It is non-null only while the button is on screen, and
     * initFabView and the position methods use that as their guard.
     */
    private LinearLayout fabmenu_layout;
    private FabImageView fab_img;
    /**
     * Set once in init from the display metrics. mScreenW is always the short side and mScreenH
     * the long side, whatever the orientation.
     */
    private int mScreenW;
    private int mScreenH;

    private FABManager() {
    }

    /**
     * The holder class creates INSTANCE on the first call, and JVM class initialization makes that
     * creation happen only once.
     */
    public static FABManager getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        public static final FABManager INSTANCE = new FABManager();
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        mContext = context;
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        // iBigBtnDip and iBBigBtnDip are both 44dp, and iBtnBottowDip is a fifth of that in whole
        // pixels. For example, if 44dp converts to 88px, iBtnBottowDip is 88 / 5 = 17.
        iBigBtnDip = DensityUtils.dp2px(context, 44);
        iBBigBtnDip = DensityUtils.dp2px(context, 44);
        iHalfBigBtnDip = DensityUtils.dp2px(context, 22);
        iBtnBottowDip = DensityUtils.dp2px(context, 44) / 5;
        iSmallBtnDip = DensityUtils.dp2px(context, 42);
        final DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        // 短边为宽, 长边为高
        mScreenW = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        mScreenH = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        // Both windows use this overlay type with the same flags. NOT_FOCUSABLE lets key input
        // stay with the app underneath, and NOT_TOUCH_MODAL passes touches outside the window to
        // the windows behind it.
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mParams.format = PixelFormat.RGBA_8888;
        mParams.flags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        //0.618 黄金分割
        mParams.x = mScreenW;
        mParams.horizontalMargin = 1;
        // For example, with mScreenH 1920 and iSmallBtnDip 84, the expression is 0.382 * 1920 - 84
        // = 649.4, which truncates to 649. The button starts about 38% of the way down the long
        // side, on the right edge.
        mParams.y = (int) ((1 - (Math.sqrt(5) - 1) / 2) * mScreenH - iSmallBtnDip);
        // The anchor is the position that counts. mParams.x and mParams.y are only copies,
        // refreshed by updateViewPosition.
        mAnchorX = mParams.x;
        mAnchorY = mParams.y;
        mParams.width = iBBigBtnDip;
        mParams.height = iBBigBtnDip;
        // Because this observer is registered here, show and hide messages cannot reach the
        // manager before init has run.
        UiObserverManager.getInstance().registerObserver(mUiDataObserver);
    }

    /**
     * 设置FABimageview 背景图片
     */
    public void setFabImg(String name) {
        // Does nothing until the button exists. It uses type 8 with the name only when a recording
        // is active and the name is non-empty, and type 6 in every other case, including a null
        // name.
        if (fab_img != null) {
            if (isRecordStart() && (name != null && !name.equals(""))) {
                fab_img.setType(8, name);
            } else {
                fab_img.setType(6, "");
            }
        }
    }

    /**
     * 动画持续时间
     */
    private static final int ANIM_TIME = 200;

    /**
     * The menu overlay window. It is non-null from the moment addFABLayout adds it until a close
     * or destory removes it.
     */
    RelativeLayout fabLayout;
    /**
     * img1, img2 and img3 are laid out as the top, middle and bottom children. They are looked up
     * again on every menu open and set to null by destory.
     */
    FabImageView img1;
    FabImageView img2;
    FabImageView img3;
    /**
     * The last name received with SCREEN_REFRESH_TIME. It is passed to the type 7 and type 8 icons
     * while recording.
     */
    String fabImgName;

    /**
     * Each message is posted to mHandler, so the view and WindowManager calls run on the main
     * looper whatever thread sends the notification.
     */
    private UiObserverManager.IUiDataObserver<Object> mUiDataObserver = new UiObserverManager.IUiDataObserver<Object>() {
        @Override
        public void onDataChanged(int msgType, Object info) {
            switch (msgType) {
                case UiObserverManager.FLOAT_WINDOW_FAB_SHOW: {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initFabView();
                        }
                    });
                }
                break;
                case UiObserverManager.FLOAT_WINDOW_FAB_HIDE: {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            destory();
                        }
                    });
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Only creates the button when none exists, so repeated show messages do not add a second
     * window. Each successful creation registers mListRefreshObserver, and destory unregisters it.
     */
    private void initFabView() {
        if (fabmenu_layout == null) {
            //注册监听器
            registerObserver();
            //外层FabMenuLayout
            fabmenu_layout = new LinearLayout(mContext);
            fabmenu_layout.setLayoutParams(new ViewGroup.LayoutParams(iBBigBtnDip, iBBigBtnDip));
            //FAB按钮布局
            fab_img = new FabImageView(mContext);
            // In the STOPED, IDLE and END states the button gets type 6. Any other state goes
            // through setFabImg, which still falls back to type 6 unless the recording is active
            // and a name is known.
            if (ScreenRecorder.getInstance().getCurrentState() == RecordState.STOPED || ScreenRecorder.getInstance().getCurrentState() == RecordState.IDLE || ScreenRecorder.getInstance().getCurrentState() == RecordState.END) {
                fab_img.setType(6, "");
            } else {
                //设置图片
                setFabImg(fabImgName);
            }
            fab_img.setOnClickListener(MenuClick);
            fab_img.setOnTouchListener(touchListener);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
            // Chooses the side by comparing x with half the current screen width: the short side
            // for rotations 0 and 180, the long side for 90 and 270. Right after init, x equals
            // mScreenW, so in portrait the button docks right.
            if ((mParams.x > mScreenW / 2 && (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0 || mWindowManager.getDefaultDisplay()
                    .getRotation() == Surface.ROTATION_180))
                    || (mParams.x > mScreenH / 2 && (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_90 || mWindowManager.getDefaultDisplay()
                    .getRotation() == Surface.ROTATION_270))) {
                //靠右
                mParams.horizontalMargin = 1f;
            } else {
                //靠左
                mParams.x = 0;
                mAnchorX = 0;
            }
            // Shifts the button inside its 44dp container by iBtnBottowDip, positive on the right
            // side and negative on the left.
            if (mParams.horizontalMargin == 1) {
                llp.leftMargin = iBtnBottowDip;
            } else {
                llp.leftMargin = -iBtnBottowDip;
            }
            fab_img.setLayoutParams(llp);
            fabmenu_layout.addView(fab_img);
            // If addView throws, fabmenu_layout goes back to null and no layout listener is
            // attached, so a later show message will try again.
            try {
                Log.i(TAG, "mScreenH: " + mScreenH + "mParams.y:" + mParams.y);
                mWindowManager.addView(fabmenu_layout, mParams);
            } catch (Exception e) {
                fabmenu_layout = null;
                return;
            }
            // Runs on every layout pass of the button window, for as long as the window exists.
            // initViewPosition does nothing unless the rotation has changed, and
            // updateViewPosition then re-applies the clamped anchor.
            fabmenu_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (fabmenu_layout != null) {
                        initViewPosition();
                        updateViewPosition();
                    }
                }
            });
        }
    }

    /**
     * The order matters: filter_mParamsy clamps mAnchorY first, and only then is the anchor copied
     * into mParams and pushed to the window manager. It does nothing while the button is hidden.
     */
    private void updateViewPosition() {
        if (fabmenu_layout != null) {
            Log.i(TAG, "updateViewPosition");
            filter_mParamsy();
            mParams.x = mAnchorX;
            mParams.y = mAnchorY;
            Log.i(TAG, "updateViewPosition mParams.y" + mParams.y);
            mWindowManager.updateViewLayout(fabmenu_layout, mParams);
        }
    }

    /**
     * 初始化坐标
     */
    public void initViewPosition() {
        // mCurrentRotation starts at 0, which is the value of ROTATION_0, so in the starting
        // rotation the first layout pass returns at once.
        final int rotation = mWindowManager.getDefaultDisplay().getRotation();
        if (mCurrentRotation == rotation) {
            return;
        }
        Log.i(TAG, "initViewPosition");
        // Closes the menu because its window position and child offsets were worked out for the
        // old orientation.
        closeFAB_layout();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            //竖屏
            mScreenCurrentWidth = mScreenW;
            mScreenCurrentHeight = mScreenH;
        } else {
            //横屏
            mScreenCurrentWidth = mScreenH;
            mScreenCurrentHeight = mScreenW;
        }
        final int lastAnchorX = mAnchorX;
        final int lastAnchorY = mAnchorY;
        // Scales x from the old usable width to the new one. The current height stands in for the
        // old width because a quarter turn swaps them. For example, with W 1080, H 1920 and a 88px
        // button, going from portrait to landscape with anchorX 992 gives 1832 * 992 / 992 = 1832.
        int current_mParamsx = (mScreenCurrentWidth - iBBigBtnDip) * lastAnchorX / (mScreenCurrentHeight - iBBigBtnDip);
        mAnchorX = current_mParamsx;

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // Snaps to 0 when the scaled x is under half the current width. Otherwise it marks the
            // right side and keeps the scaled x; in the example, 1832 is at least 960, so the
            // button stays right.
            if (mAnchorX < mScreenW / 2) {
                mAnchorX = 0;
            } else {
                mParams.horizontalMargin = 1f;
            }
        } else {
            if (mAnchorX < mScreenH / 2) {
                mAnchorX = 0;
            } else {
                mParams.horizontalMargin = 1f;
            }
        }
        // Scales y in the opposite direction. Continuing the example, anchorY 649 becomes 992 *
        // 649 / 1832 = 351.
        mAnchorY = (mScreenCurrentHeight - iBBigBtnDip) * lastAnchorY
                / (mScreenCurrentWidth - iBBigBtnDip);
        mCurrentRotation = rotation;
    }

    /**
     * Clamps mAnchorY. With big 88 and bottow 17, idy is 52 and the minimum is 44 + 52 = 96. With
     * a status bar of 48, the landscape maximum is 1080 - (88 + 52 + 48 + 44) = 848 and the
     * portrait maximum is 1920 - (176 + 52 + 48 + 44) = 1600.
     */
    private void filter_mParamsy() {
        int idy = (iBigBtnDip + iBtnBottowDip) / 2;
        if (mAnchorY < iBigBtnDip / 2 + idy) {
            mAnchorY = iBigBtnDip / 2 + idy;
        }
        // In landscape the short side mScreenW is the vertical extent, so the lower limit is
        // measured from it. The portrait check also reserves a second button height.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int otherY = iBigBtnDip + idy + getStatusBarHeight(mContext) + iHalfBigBtnDip;
            if (mAnchorY > mScreenW - otherY) {
                mAnchorY = mScreenW - otherY;
            }
        }
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int otherY = iBigBtnDip * 2 + idy + getStatusBarHeight(mContext) + iHalfBigBtnDip;
            if (mAnchorY > mScreenH - otherY) {
                mAnchorY = mScreenH - otherY;
            }
        }
    }

    /**
     * Removes both windows, then clears all child references and unregisters the recording
     * observer whatever happened. An exception inside the try is only logged. mUiDataObserver
     * stays registered, so a later show message can rebuild the button.
     */
    private void destory() {
        Log.i(TAG, "destory");
        try {
            if (fabmenu_layout != null) {
                fabmenu_layout.removeAllViews();
                mWindowManager.removeView(fabmenu_layout);
                fabmenu_layout = null;
            }
            if (fabLayout != null) {
                fabLayout.removeAllViews();
                mWindowManager.removeView(fabLayout);
                fabLayout = null;
            }
        } catch (Exception e) {
            Mylog.e("windowManager removeview 不存在");
        }
        fab_img = null;
        img1 = null;
        img2 = null;
        img3 = null;
        UiObserverManager.getInstance().unRegisterObserver(mListRefreshObserver);
    }

    /**
     * Adds the menu window at 120 by 130dp only when none is open. It is added at the default
     * position first, and initFABChild then moves it next to the button and lays out its children.
     */
    private void addFABLayout() {
        if (fabLayout == null) {
            fabLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.fab_layout, null);
            int w = DensityUtils.dp2px(mContext, 120);
            int h = DensityUtils.dp2px(mContext, 130);
            fabLayout.setLayoutParams(new WindowManager.LayoutParams(w, h));
            WindowManager.LayoutParams mFabPrams = new WindowManager.LayoutParams();
            mFabPrams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            mFabPrams.format = PixelFormat.RGBA_8888;
            mFabPrams.flags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mFabPrams.gravity = Gravity.LEFT | Gravity.TOP;
            mFabPrams.width = w;
            mFabPrams.height = h;
            mWindowManager.addView(fabLayout, mFabPrams);
            initFABChild(mFabPrams);
        }
    }

    /**
     * 扩展按钮动画集合 主要是缩放和平移
     *
     * @param fromx    起始坐标
     * @param fromy
     * @param tox      结束
     * @param toy
     * @param listener 动画监听器
     */
    private AnimationSet getAnimationSet(float fromx, float fromy, float tox, float toy, Animation.AnimationListener listener) {
        // The true argument makes the scale and the translate share one interpolator.
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = null;
        // A target of (0,0) means opening: the child scales from 0.2 to 1 while travelling from
        // the given offset to its place. Any other target means closing: it shrinks to nothing
        // while moving out to the offset. fillAfter keeps closed children invisible until the
        // window is removed.
        if (tox == 0 && toy == 0) {
            scaleAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            scaleAnimation = new ScaleAnimation(1f, 0.0f, 1f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        scaleAnimation.setDuration(ANIM_TIME);
        set.addAnimation(scaleAnimation);
        TranslateAnimation translateanimation = new TranslateAnimation(fromx, tox, fromy, toy);
        translateanimation.setDuration(ANIM_TIME);
        set.addAnimation(translateanimation);
        set.setAnimationListener(listener);
        set.setFillAfter(true);
        set.setFillEnabled(true);
        return set;
    }

    private void registerObserver() {
        UiObserverManager.getInstance().registerObserver(mListRefreshObserver);
    }

    /**
     * Keeps the open menu and the button in step with recording events. The handled cases post
     * their work 50 ms later on the main looper, except PREPARE, which closes the menu at once.
     */
    UiObserverManager.IUiDataObserver<String> mListRefreshObserver = new UiObserverManager.IUiDataObserver<String>() {
        @Override
        public void onDataChanged(int msgType, final String info) {
            switch (msgType) {
                case UiObserverManager.SCREEN_REFRESH_TIME: {
                    // The name is stored straight away, and the delayed runnable reads the field
                    // when it runs, so it always uses the latest name.
                    fabImgName = info;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            changeImg1(fabImgName);
                            setFabImg(fabImgName);
                        }
                    }, 50);
                }
                break;
                case UiObserverManager.SCREEN_RECORD_PAUSE:
                case UiObserverManager.SCREEN_RECORD_RESUME: {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            changeImg2();
                        }
                    }, 50);
                }
                break;
                case UiObserverManager.SCREEN_RECORD_STOP: {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setFabImg("");
                            closeFAB_layout();
                        }
                    }, 50);
                }
                break;
                case UiObserverManager.SCREEN_RECORD_PREPARE: {
                    closeFAB_layout();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Three states count as active: PAUSED, RECORDING and SCREENSAVER. Every state-dependent icon
     * and listener choice goes through this.
     */
    private boolean isRecordStart() {
        return ScreenRecorder.getInstance().getCurrentState() == RecordState.PAUSED
                || ScreenRecorder.getInstance().getCurrentState() == RecordState.RECORDING
                || ScreenRecorder.getInstance().getCurrentState() == RecordState.SCREENSAVER;
    }

    /**
     * record/stop  图标切换
     */
    public void changeImg1(String name) {
        // Only acts while the menu is open. The selected state set here is what RecordingClick
        // reads to choose between starting and stopping.
        if (fabLayout != null && img1 != null) {
            if (!isRecordStart()) {
                img1.setType(1, "");
                img1.setSelected(false);
            } else {
                img1.clearAnimation();
                img1.setType(7, name);
                img1.setSelected(true);
            }
        }

    }

    /**
     * stop/pause  图标切换
     */
    public void changeImg2() {
        // img2 is selected exactly when the recorder is PAUSED. Click relies on this to choose
        // between pause and resume.
        if (fabLayout != null && isRecordStart() && img2 != null) {
            img2.clearAnimation();
            img2.setType(4, "");
            if (ScreenRecorder.getInstance().getCurrentState() == RecordState.PAUSED) {
                img2.setSelected(true);
            } else {
                img2.setSelected(false);
            }
        }
    }

    /**
     * 初始化FAB 子菜单
     */
    private void initFABChild(WindowManager.LayoutParams mFabPrams) {
        // Must run after the window has been added, because it calls updateViewLayout on it. It
        // fixes the window position, the child rules, the animation offsets, and the icon and
        // listener for each child.
        if (fabLayout != null) {
            RelativeLayout.LayoutParams rlp1;
            RelativeLayout.LayoutParams rlp11;
            RelativeLayout.LayoutParams rlp12;
            RelativeLayout.LayoutParams rlp13;
            int layout_w = DensityUtils.dp2px(mContext, 120);
            int layout_h = DensityUtils.dp2px(mContext, 130);
            img1 = (FabImageView) fabLayout.findViewById(R.id.fab_img1);
            if (isRecordStart()) {
                img1.setSelected(true);
            }
            img2 = (FabImageView) fabLayout.findViewById(R.id.fab_img2);
            img3 = (FabImageView) fabLayout.findViewById(R.id.fab_img3);
            ImageView imgCenter = (ImageView) fabLayout.findViewById(R.id.fab_img4);
            imgCenter.setImageResource(R.drawable.fab_menu_drawable);
            imgCenter.setOnClickListener(MenuClick);
            imgCenter.setVisibility(View.VISIBLE);
            imgCenter.setSelected(true);
            // The left branch is taken in portrait only when the button is marked left
            // (horizontalMargin 0) and lies in the left half. In landscape it depends only on the
            // long-side half.
            if ((mParams.horizontalMargin == 0 && (mParams.x < mScreenW / 2) && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    || (mParams.x < mScreenH / 2 && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                Log.i(TAG, "左");
                mFabPrams.horizontalMargin = 0f;
                // The menu window starts at the button, imgCenter over it nudged toward the edge,
                // and the children open to its right.
                mFabPrams.x = mParams.x;
                // Centers the window vertically on the button. For example, with layout_h 260 and
                // big 88, y - 130 + 44 = y - 86.
                mFabPrams.y = mParams.y - layout_h / 2 + iBigBtnDip / 2;
                mWindowManager.updateViewLayout(fabLayout, mFabPrams);
                rlp1 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // The top and bottom children are pulled inward from the right edge by half the
                // width minus half a button: 240 / 2 - 44 = 76px in the density 2 example.
                rlp1.rightMargin = layout_w / 2 - iBigBtnDip / 2;
                img1.setLayoutParams(rlp1);
                rlp11 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rlp11.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                img2.setLayoutParams(rlp11);
                rlp12 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rlp12.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp12.rightMargin = layout_w / 2 - iBigBtnDip / 2;
                img3.setLayoutParams(rlp12);
                rlp13 = new RelativeLayout.LayoutParams(iBBigBtnDip, iBBigBtnDip);
                rlp13.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                rlp13.leftMargin = -iBtnBottowDip;
                imgCenter.setLayoutParams(rlp13);
                // These offsets are the distances each child travels. Opening starts at minus the
                // offset, so in the same example img1 starts 86px left and 86px down, and img2
                // starts 196px left, at the center button.
                screenshot_x = layout_h / 2 - iBigBtnDip / 2;
                screenshot_y = -screenshot_x;
                setting_x = layout_w - iBigBtnDip / 2;
                setting_y = 0;
                hidden_x = screenshot_x;
                hidden_y = screenshot_x;
            } else {
                Log.i(TAG, "右");
                // Mirrors the left branch: the children align to the left edge, the center button
                // sits on the right, and every offset changes sign where needed.
                mFabPrams.horizontalMargin = 1f;
                mFabPrams.x = mParams.x;
                mFabPrams.y = mParams.y - layout_h / 2 + iBigBtnDip / 2;
                mWindowManager.updateViewLayout(fabLayout, mFabPrams);
                rlp1 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp1.leftMargin = layout_w / 2 - iBigBtnDip / 2;
                img1.setLayoutParams(rlp1);
                rlp11 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp11.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp11.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                img2.setLayoutParams(rlp11);
                rlp12 = new RelativeLayout.LayoutParams(iBigBtnDip, iBigBtnDip);
                rlp12.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp12.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp12.leftMargin = layout_w / 2 - iBigBtnDip / 2;
                img3.setLayoutParams(rlp12);
                rlp13 = new RelativeLayout.LayoutParams(iBBigBtnDip, iBBigBtnDip);
                rlp13.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rlp13.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                rlp13.rightMargin = -iBtnBottowDip;
                imgCenter.setLayoutParams(rlp13);
                screenshot_x = -layout_h / 2 + iBigBtnDip / 2;
                screenshot_y = screenshot_x;
                setting_x = -layout_w + iBigBtnDip / 2;
                setting_y = 0;
                hidden_x = screenshot_x;
                hidden_y = -screenshot_x;
            }
            // Recording: img1 gets type 7 for stop, img2 pauses or resumes through Click, and img3
            // hides the button. Idle: img1 gets type 1 for record, img2 takes a screenshot, and
            // img3 opens the settings.
            if (isRecordStart()) {
                img1.clearAnimation();
                img1.setType(7, fabImgName);
                img1.setSelected(true);
            } else {
                img1.clearAnimation();
                img1.setType(1, "");
                img1.setSelected(false);
            }
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            if (isRecordStart()) {
                img2.setType(4, "");
                img2.setOnClickListener(Click);
                changeImg2();
            } else {
                img2.setType(5, "");
                img2.setOnClickListener(ScreenshotClick);
            }
            img3.setVisibility(View.VISIBLE);
            if (isRecordStart()) {
                img3.setType(3, "");
                img3.setOnClickListener(HiddenClick);
            } else {
                img3.setType(2, "");
                img3.setOnClickListener(SettingClick);
            }
            Log.i(TAG, "screenshot_x:" + screenshot_x + "screenshot_y:" + screenshot_y);
            Log.i(TAG, "setting_x:" + setting_x + "setting_y:" + setting_y);
            Log.i(TAG, "hidden_x:" + hidden_x + "hidden_y:" + hidden_y);
            // img1 always uses RecordingClick, which decides from the selection state what to do.
            img1.startAnimation(getAnimationSet(-screenshot_x, -screenshot_y, 0, 0, null));
            img1.setOnClickListener(RecordingClick);
            img2.startAnimation(getAnimationSet(-setting_x, -setting_y, 0, 0, null));
            img3.startAnimation(getAnimationSet(-hidden_x, -hidden_y, 0, 0, null));
        }
    }

    /**
     * Plays the collapse animation using the offsets stored by the last open, then removes the
     * window after ANIM_TIME. The null check inside the runnable means that overlapping closes, or
     * a destory in between, never remove the window twice.
     */
    private void closeFAB_layout() {
        if (fabLayout != null) {
            img1.clearAnimation();
            img2.clearAnimation();
            img3.clearAnimation();
            img1.startAnimation(getAnimationSet(0, 0, -screenshot_x, -screenshot_y, null));
            img2.startAnimation(getAnimationSet(0, 0, -setting_x, -setting_y, null));
            img3.startAnimation(getAnimationSet(0, 0, -hidden_x, -hidden_y, null));
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (fabLayout != null) {
                            mWindowManager.removeView(fabLayout);
                            fabLayout = null;
                        }
                        // Leaves the button unselected, so the next tap opens the menu again.
                        fab_img.setSelected(false);
                    } catch (Exception e) {
                        Mylog.e("windowManager removeview 不存在");
                    }
                }
            }, ANIM_TIME);
        }
    }

    /**
     * Bound to the main looper, so every delayed or posted UI change runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
    };

    /**
     * Written by initFABChild and read back by closeFAB_layout to reverse the open animation.
     */
    float screenshot_x = 0;
    float screenshot_y = 0;
    float hidden_x = 0;
    float hidden_y = 0;
    float setting_x = 0;
    float setting_y = 0;

    /**
     * FAB 点击触发
     */
    OnClickListener MenuClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "MenuClick");
            // The button's selected state is the open or closed flag. It is flipped after the
            // action, and the removal runnable in closeFAB_layout clears it again.
            if (fab_img.isSelected()) {
                closeFAB_layout();
            } else {
                addFABLayout();
            }
            fab_img.setSelected(!fab_img.isSelected());
        }
    };
    /**
     * 打开录制 或者停止
     */
    OnClickListener RecordingClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "RecordingClick");
            // An unselected img1 means idle, so a start-prepare order is sent. A selected img1
            // sends stop only in RECORDING or PAUSED, not in SCREENSAVER.
            if (!img1.isSelected()) {
                LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREEN_RECORD_PREPARE, null);
            } else {
                if (ScreenRecorder.getInstance().getCurrentState() == RecordState.RECORDING || ScreenRecorder.getInstance().getCurrentState() == RecordState.PAUSED) {
                    LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREEN_RECORD_STOP, null);
                }
            }
            closeFAB_layout();
            img1.setSelected(!img1.isSelected());
        }
    };
    /**
     * 打开设置页面
     */
    OnClickListener SettingClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "SettingClick");
            closeFAB_layout();
            Intent it = new Intent(mContext, SettingActivity.class);
            // mContext is whatever init received. Starting an activity from outside an activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        }
    };
    /**
     * 悬浮窗隐藏
     */
    OnClickListener HiddenClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "HiddenClick");
            // Removes both windows first, then saves the hidden preference, then announces the
            // hide to the other UI observers.
            destory();
            SettingManager.getInstance().setShowFAB(mContext, false);
            UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.FLOAT_WINDOW_FAB_INITIATIVE_HIDE, null);
        }
    };
    /**
     * 截图
     */
    OnClickListener ScreenshotClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "ScreenshotClick");
            LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREENSHOT, null);
            closeFAB_layout();
        }
    };
    /**
     * 录制开始  暂停
     */
    OnClickListener Click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Click");
            // When no recording is active, the button only closes the menu.
            if (!isRecordStart()) {
                closeFAB_layout();
                return;
            }
            if (!img2.isSelected()) {
                if (ScreenRecorder.getInstance().getCurrentState() == RecordState.RECORDING) {
                    LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREEN_RECORD_PAUSE, null);
                    // The UI message reaches mListRefreshObserver, which calls changeImg2 50 ms
                    // later and resets img2's selection to match the recorder state.
                    UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_RECORD_PAUSE, null);
                    Toast.makeText(GlobalApplication.getInstance(), R.string.recording_pause, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (ScreenRecorder.getInstance().getCurrentState() == RecordState.PAUSED) {
                    LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREEN_RECORD_RESUME, null);
                    UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_RECORD_RESUME, null);
                    closeFAB_layout();
                    Toast.makeText(mContext, R.string.record_restart, Toast.LENGTH_SHORT).show();
                }
            }
            img2.setSelected(!img2.isSelected());
        }
    };

    /**
     * Pixel sizes filled in by init and zero before it. iBBigBtnDip sizes the button window, and
     * iBigBtnDip sizes the child buttons and drives the clamping.
     */
    private int iBBigBtnDip = 0;
    private int iBigBtnDip = 0;
    private int iSmallBtnDip = 0;
    private int iHalfBigBtnDip = 0;
    private int iBtnBottowDip = 0;
    /**
     * Last rotation handled by initViewPosition.
     */
    private int mCurrentRotation = 0;
    private int mAnchorX;
    private int mAnchorY;
    /**
     * The orientation-corrected screen size, set by initViewPosition.
     */
    private int mScreenCurrentWidth;
    private int mScreenCurrentHeight;
    /**
     * Cached status bar height in pixels. 0 means it has not been read yet.
     */
    int mStatusBarHeight;

    /**
     * Looks up the status_bar_height resource id through reflection and converts it to pixels. If
     * that fails, the cache stays 0, the method returns 0, and the next call tries again.
     */
    private int getStatusBarHeight(Context context) {
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                mStatusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mStatusBarHeight;
    }

    /**
     * Raw screen coordinates at the press, used as the fixed origin for the drag threshold.
     */
    float downx;
    float downy;
    boolean isMove = false;

    /**
     * Returning true consumes every event, so the click listener on fab_img never fires. A tap is
     * recognized in ACTION_UP when no drag happened, and it is forwarded to MenuClick.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "menuView action down");
                    downx = event.getRawX();
                    downy = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // After a drag, the button snaps to the nearer side edge. For example, with W
                    // 1080 and anchorX 656, which is more than 540, x becomes 1080 - 88 = 992 and
                    // the button docks right.
                    if (isMove) {
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            Log.d(TAG, "竖屏");
                            if (mAnchorX > mScreenW / 2) {
                                mAnchorX = mScreenW - iBigBtnDip;
                                mParams.horizontalMargin = 1f;
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
                                llp.leftMargin = iBtnBottowDip;
                                fab_img.setLayoutParams(llp);
                            } else {
                                mAnchorX = 0;
                                mParams.horizontalMargin = 0f;
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
                                llp.leftMargin = -iBtnBottowDip;
                                fab_img.setLayoutParams(llp);
                            }
                        }
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Log.d(TAG, "横屏");
                            if (mAnchorX > mScreenH / 2) {
                                mAnchorX = mScreenH - iBigBtnDip;
                                mParams.horizontalMargin = 1f;
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
                                llp.leftMargin = iBtnBottowDip;
                                fab_img.setLayoutParams(llp);
                            } else {
                                mAnchorX = 0;
                                mParams.horizontalMargin = 0f;
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
                                llp.leftMargin = -iBtnBottowDip;
                                fab_img.setLayoutParams(llp);
                            }
                        }
                        // Pushes the snapped x through the same clamp and update path that the
                        // drag uses.
                        updateViewPosition();
                    } else {
                        MenuClick.onClick(fab_img);
                    }
                    isMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move is measured against the press point, not the last move, with a
                    // 20px threshold on either axis. Moves back within 20px of the start leave the
                    // button where it is.
                    if (Math.abs(event.getRawX() - downx) > 20 || Math.abs(event.getRawY() - downy) > 20) {
                        Log.d(TAG, "ACTION_MOVE");
                        if (fab_img.isSelected()) {
                            fab_img.setSelected(false);
                        }
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iSmallBtnDip, iSmallBtnDip);
                        fab_img.setLayoutParams(llp);
                        // Clears the side marker and the inner offset during the drag. Only the
                        // snap on release sets them again.
                        mParams.horizontalMargin = 0;
                        isMove = true;
                        // Centers the button under the finger. The status bar height is subtracted
                        // from the raw Y before it becomes the anchor.
                        mAnchorX = (int) (event.getRawX() - iBBigBtnDip / 2);
                        mAnchorY = (int) (event.getRawY() - iBBigBtnDip / 2 - getStatusBarHeight(mContext));
                        updateViewPosition();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
}
