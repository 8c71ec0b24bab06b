/*
 * Manages a draggable floating overlay button, a separate screenshot button, and two pop-out menu
 * windows (one for each screen edge). The menus' buttons start, stop, pause or resume recording,
 * toggle the camera, hide the button or exit the app. init must run before show: it gets the
 * WindowManager, reads sizes and builds the main button. show reads the saved side and y, adds the
 * menu windows and the button, and hide saves the position and removes them. EventDispatcher
 * events and the auto-hide timer route view work through a main-looper Handler, and touch and
 * click listeners act directly. All of these share layoutParams, menuOpen, animating and
 * idleTicks. Global layout listeners watch the display rotation and move each button when it
 * changes.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.screencast.jetty.WebService;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.ActivityStack;
import com.pelnemex.screenrecord.activity.SettingActivity;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordManager;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 描述:
 * 悬浮按钮管理器
 */
public class FloatActionBtnManager {

    private static final String TAG = "FloatActionBtnManager";

    /**
     * 定时器
     */
    final int AUTO_HIDE_SECONDS = 5;
    private final int STATE_HIDDEN = 0;
    private final int STATE_MENU = 1;
    private final int STATE_DRAG = 2;
    /**
     * 消息
     */
    final int MSG_SHOW = 1;
    final int MSG_HIDE = 2;
    final int MSG_ALPHA = 3;
    /**
     * Click codes travel through the handler so a pending single click can be removed when a
     * second tap arrives inside the double-click window in fabTouchListener.
     */
    final int MSG_SINGLE_CLICK = 9;
    final int MSG_DOUBLE_CLICK = 17;
    final int MSG_SHOW_SHOT = 19;
    final int MSG_HIDE_SHOT = 21;
    /**
     * 尺寸
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int fabSizeH;
    /**
     * Both button sizes come from dimension resources in init. The button window is sized to them,
     * and right-edge snapping subtracts fabSizeW while rotation and clamping use fabSizeH.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int fabSizeW;
    /**
     * Side of the square screenshot button window; its drag release and rotation code also use it
     * to place the button flush with the right edge.
     */
    private int shotFabSize;
    /**
     * 状态
     */
    int fabRotation = 0;
    /**
     * Set only after windowManager.addView succeeds and cleared only after removeView succeeds, so
     * show and hide return early when the button is already in the requested state.
     */
    boolean fabShown = false;
    private RelativeLayout shotLayout;
    private WindowManager.LayoutParams shotParams;
    /**
     * Window params of the main button. Their x and y are its screen position, read by
     * isOnLeftSide and createMenuLayoutParams, and written to settings by hide.
     */
    WindowManager.LayoutParams layoutParams;
    private FabImageView shotFab;
    /**
     * True from a successful showMenu until hideMenu or resetMenu; showMenu refuses to open a
     * second menu while it is set.
     */
    boolean menuOpen = false;
    /**
     * Menu layout chosen by setupMenuItems: 0 shows three buttons, 1 and 2 show two. hideMenu
     * reuses it so the closing animation matches the buttons that were opened.
     */
    int menuType = 0;
    /**
     * Seconds since the last touch, counted up by the auto-hide timer thread and reset by every
     * touch. Once the timer sees it above AUTO_HIDE_SECONDS, the menu is closed.
     */
    int idleTicks;
    /**
     * Null whenever no timer is running; startAutoHideTimer only creates one when this is null.
     */
    Timer autoHideTimer;
    private WindowManager windowManager;
    private boolean shotShown;

    /**
     * Last rotation seen for the screenshot button, tracked apart from fabRotation so each button
     * reacts once to each rotation change.
     */
    private int shotRotation = 0;
    private int shotX = -10001;
    private int shotY = -10001;

    /**
     * Built once in init and reused across every show and hide cycle; only its window attachment
     * changes.
     */
    FabImageView fab;
    /**
     * Both menu windows are inflated and added in show, then removed and set to null in hide. At
     * most one of them is made visible by showMenu.
     */
    View rightLayout;
    View leftLayout;

    private Context mContext;
    /**
     * handler
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // The handler runs on the main looper, so work requested from the timer thread and from
        // EventDispatcher callbacks changes windows and views on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fast-mode single tap toggles pause. Event 5 or 7 is then dispatched, and this
                // class's own eventListener turns it into the matching icon on a visible menu's
                // second button.
                case MSG_SINGLE_CLICK: {
                    Logger.debug(TAG, "MENU_SINGLE_CLICK state:" + RecordController.getInstance().getState());
                    if (!RecordController.getInstance().isPaused()) {
                        RecordController.getInstance().pause();
                        //通知界面更改样式
                        EventDispatcher.getInstance().dispatch(5, null);
                    } else if (RecordController.getInstance().isPaused()) {
                        RecordController.getInstance().resume();
                        //通知界面更改样式
                        EventDispatcher.getInstance().dispatch(7, null);
                    }
                }
                break;

                // Fast-mode double tap starts recording only when the controller is idle and the
                // session flag is clear, and stops it while recording; otherwise nothing happens.
                case MSG_DOUBLE_CLICK: {
                    Logger.debug(TAG, "MENU_DOUBLE_CLICK state:" + RecordController.getInstance().getState());
                    if (RecordController.getInstance().isIdle() && !SettingManager.getInstance().isSessionFlag()) {
                        RecordPrepareManager.getInstance().applyRecordScreen();
                    } else if (RecordController.getInstance().isRecording()) {
                        //停止录屏
                        RecordController.getInstance().stop();
                    }
                }
                break;
                case MSG_SHOW:
                    show();
                    break;
                case MSG_HIDE:
                    hide();
                    break;
                // arg1 holds the transparency percentage read from settings, and it is applied to
                // both the main and the screenshot button.
                case MSG_ALPHA:
                    updateAlpha(msg.arg1);

                    updateShotAlpha(msg.arg1);
                    break;
                case MSG_SHOW_SHOT:
                    showShotFab();
                    break;
                case MSG_HIDE_SHOT:
                    hideShotFab();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 屏幕旋转
     */
    ViewTreeObserver.OnGlobalLayoutListener rotationListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Every layout pass reads the display rotation; updateRotation returns at once when it
            // equals fabRotation, so only an actual change moves the button.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            updateRotation(rotation);
        }
    };

    /**
     * 屏幕旋转
     */
    ViewTreeObserver.OnGlobalLayoutListener shotRotationListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Same as rotationListener but for the screenshot button, compared against
            // shotRotation in updateShotRotation.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            updateShotRotation(rotation);
        }
    };

    /**
     * 动画进行中
     */
    boolean animating = false;
    /**
     * Times of the previous and latest taps in fast mode; a gap under 300 ms counts as a double
     * click.
     */
    long previousClickTime;
    long clickTime;
    /**
     * Set by fabLongClick and cleared on release; while set, move events are ignored.
     */
    boolean longPressing = false;
    /**
     * Set once a drag passes the 20 px threshold; on release it keeps the tap from being treated
     * as a click, then it is cleared.
     */
    boolean moving = false;
    /**
     * Touch offset inside the button, subtracted from raw screen coordinates so the button's
     * corner follows the finger without jumping to it.
     */
    float downX;
    float downY;
    /**
     * Screen coordinates of the press, used only to measure whether the finger has moved far
     * enough to count as a drag.
     */
    float rawDownX;
    float rawDownY;
    /**
     * 监听
     */
    View.OnTouchListener fabTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch restarts the idle count and starts the timer if none is running, so the
            // menu stays open while the user interacts.
            resetAutoHideTimer();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    Log.d(TAG, "downX:" + downX + "downY:" + downY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (longPressing) return false;

                    // Movement must exceed 20 px on either axis. From a press at raw (500, 800)
                    // with downX 30, a move to raw (525, 800) starts a drag, closes any open menu,
                    // and sets x to 525 - 30 = 495.
                    if ((Math.abs(event.getRawX() - rawDownX) > 20) || (Math.abs(event.getRawY() - rawDownY) > 20)) {
                        resetMenu();
                        moving = true;
                        layoutParams.x = (int) (event.getRawX() - downX);
                        layoutParams.y = (int) (event.getRawY() - downY);
                        try {
                            windowManager.updateViewLayout(fab, layoutParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // The selected flag is set by fabLongClick. The release ending a long press
                    // clears it and returns before any click handling or edge snapping.
                    if (v.isSelected()) {
                        v.setSelected(false);
                        return false;
                    }

                    if (longPressing) {
                        moving = false;
                        longPressing = false;
                        break;
                    } else if (!moving) {
                        if (!SettingManager.getInstance().isFabFast()) {
                            mMenuClick.onClick(fab);
                        } else {
                            previousClickTime = clickTime;
                            clickTime = System.currentTimeMillis();

                            // Taps at 1000 and 1200 ms differ by 200 < 300: the single click
                            // queued by the first tap is removed and a double click is sent.
                            // clickTime is zeroed so a third tap cannot pair with the second. The
                            // 310 ms single-click delay is longer than the 300 ms window, so a
                            // second tap always arrives before it fires.
                            if (clickTime - previousClickTime < 300) {
                                handler.removeMessages(MSG_SINGLE_CLICK);
                                handler.sendEmptyMessage(MSG_DOUBLE_CLICK);
                                clickTime = 0L;
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK, 310);
                            }
                        }
                    }

                    // On release the button snaps to the left or right edge depending on which
                    // half of AppInfo.screenWidth its x lies in.
                    if (layoutParams.x < (AppInfo.screenWidth / 2)) {
                        layoutParams.x = 0;
                    } else {
                        Log.d(TAG, "getVirtualBarHeight height:" + getVirtualBarHeight());
                        // In portrait the right edge is AppInfo.screenWidth - fabSizeW; for
                        // example, 1080 - 150 = 930. Outside portrait, AppInfo.screenHeight serves
                        // as the horizontal extent, reduced by getNavigationBarWidth.
                        if (isPortrait()) {
                            layoutParams.x = AppInfo.screenWidth - fabSizeW;
                        } else {
                            layoutParams.x = AppInfo.screenHeight - getNavigationBarWidth() - fabSizeW;
                        }
                    }
                    // Snapping changes only x, so clampPosition then bounds y for the current
                    // orientation before the window is moved.
                    clampPosition();

                    // A failed window update is only printed, and the drag flags below are still
                    // cleared so the next gesture starts fresh.
                    try {
                        windowManager.updateViewLayout(fab, layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    moving = false;
                    longPressing = false;
                    break;
                default:
                    break;
            }

            // Returning false lets the view's own touch handling run as well, which is what lets
            // fabLongClick fire on a long press.
            return false;
        }
    };

    /**
     * Fab 按钮点击事件
     */
    View.OnClickListener mMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mMenuClick");

            // Taps during a menu open or close animation are dropped, so the two animations cannot
            // overlap on the same windows.
            if (animating) {
                Logger.debug(TAG, "动画中点击拦截");
                return;
            }

            // Opens menu type 1 while recording and type 0 otherwise; a second tap while open
            // closes it with animation.
            if (menuOpen) {
                hideMenu();
            } else {
                if (RecordController.getInstance().isRecording()) {
                    showMenu(1);
                } else {
                    showMenu(0);
                }
            }

        }
    };

    /**
     * Fab 长按事件
     */
    View.OnLongClickListener fabLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "onLongClick isMove:" + moving + "select:" + v.isSelected());

            // A long press does nothing during a drag, with a menu open, or while recording.
            // Otherwise it opens menu type 2.
            if (moving || menuOpen) return false;

            if (RecordController.getInstance().isRecording()) return false;

            // longPressing is only true around showMenu. The selected flag set next to it is what
            // makes the following ACTION_UP skip click handling and snapping.
            longPressing = true;
            v.setSelected(true);
            showMenu(2);
            longPressing = false;
            return true;
        }
    };

    /**
     * RecordingClick
     */
    View.OnClickListener recordingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "RecordingClick");
            // Recording starts only when the controller is idle and the session flag is clear; all
            // tracked activities are finished first. The menu closes in every case.
            if (RecordController.getInstance().isIdle() && !SettingManager.getInstance().isSessionFlag()) {
                finishAllActivities();
                RecordPrepareManager.getInstance().applyRecordScreen();
            }
            hideMenu();
        }
    };

    /**
     * stopRecordClick
     */
    View.OnClickListener stopRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //停止录屏
            if (RecordController.getInstance().isRecording()) {
                RecordController.getInstance().stop();
            }
            hideMenu();
        }
    };

    /**
     * pauseToggleClick
     */
    View.OnClickListener pauseToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the second button of menu type 1 gets this listener (in setupMenuItems), and
            // that button is a FabImageView.
            FabImageView view = (FabImageView) v;
            // Pausing sets type 8 and leaves the menu open; resuming sets type 6 and closes it.
            // The same two types are used by setupMenuItems and by eventListener for events 5 and
            // 7.
            if (!RecordController.getInstance().isPaused()) {
                //控件样式更改
                view.setType(8);
                RecordController.getInstance().pause();
                //通知界面更改样式
                EventDispatcher.getInstance().dispatch(5, null);
            } else if (RecordController.getInstance().isPaused()) {
                //控件样式更改
                view.setType(6);
                RecordController.getInstance().resume();
                //通知界面更改样式
                EventDispatcher.getInstance().dispatch(7, null);
                hideMenu();
            }
        }
    };

    /**
     * cameraClick
     */
    View.OnClickListener cameraClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mCameraClick");
            hideMenu();
            // The camera state check and the dispatch run on a named TaskExecutor instead of in
            // the click handler. Event 33 is sent when the camera is not showing and 35 when it
            // is.
            TaskExecutor.getNamed("notifyCamera").execute(new Runnable() {
                @Override
                public void run() {
                    if (!CameraFabManager.getInstance().isCameraShowing()) {
                        EventDispatcher.getInstance().dispatch(33, null);
                    } else {
                        EventDispatcher.getInstance().dispatch(35, null);
                    }
                }
            });
        }
    };

    /**
     * settingsClick
     */
    View.OnClickListener settingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            Intent intent = new Intent(mContext, SettingActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
            // context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * hideFabClick
     */
    View.OnClickListener hideFabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the button, stores the setting that it is off, and dispatches 41. This class's
            // eventListener maps 41 to MSG_HIDE, and hide then returns early because fabShown is
            // already false.
            hide();
            SettingManager.getInstance().setShowFab(mContext, false);
            EventDispatcher.getInstance().dispatch(41, null);
        }
    };

    /**
     * exitAppClick
     */
    View.OnClickListener exitAppClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.debug(TAG, "mExitAppClick");
            exitApp();
        }
    };

    /**
     * Fab 文字描述
     */
    String fabText = "";

    /**
     * Private so the only instance is the one created lazily by SingletonHolder when getInstance
     * is first called.
     */
    private FloatActionBtnManager() {

    }

    public static FloatActionBtnManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * init
     *
     * @param context context
     */
    public void init(Context context) {
        mContext = context;

        // The listener is added before the early return below, so every call to init registers
        // eventListener.
        EventDispatcher.getInstance().addListener(eventListener);

        Log.d(TAG, "init");

        // windowManager and the three sizes are refreshed on every call, even when the button
        // already exists.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        fabSizeH = mContext.getResources().getDimensionPixelSize(R.dimen.fab_size_h);
        fabSizeW = mContext.getResources().getDimensionPixelSize(R.dimen.fab_size_w);
        shotFabSize = mContext.getResources().getDimensionPixelSize(R.dimen.shot_fab_size);

        // A second init (FloatWindowService.onCreate after the app's) keeps the button it built,
        // which may already be on screen.
        if (fab != null) {
            return;
        }
        // layoutParams must be built after the sizes above, because createLayoutParams copies
        // fabSizeH and fabSizeW into the window size.
        layoutParams = createLayoutParams();

        fab = createFabView(context);
        fab.setType(1);
        fab.setOnTouchListener(fabTouchListener);
        fab.setOnLongClickListener(fabLongClick);
    }

    /**
     * updateRotation
     *
     * @param rotation rotation
     */
    private void updateRotation(int rotation) {
        if (fabRotation == rotation) {
            return;
        }

        // Any open menu is closed without animation, since its window was placed for the old
        // position.
        resetMenu();

        fabRotation = rotation;

        int x = layoutParams.x, y = layoutParams.y, tmp;

        // On reaching ROTATION_0, y is rescaled by AppInfo.screenHeight / AppInfo.screenWidth, otherwise by the
        // inverse. Multiplying before dividing keeps integer precision: with AppInfo.screenHeight 2000
        // and AppInfo.screenWidth 1000, y 300 becomes 600 in ROTATION_0 and 150 otherwise.
        if (rotation == Surface.ROTATION_0) {
            tmp = y * AppInfo.screenHeight / AppInfo.screenWidth;
            // An x at the left edge (0 or less) is kept; any other x is moved to 4 * fabSizeH / 5
            // from the far edge.
            if (x <= 0) {
            } else {
                x = AppInfo.screenWidth - 4 * fabSizeH / 5;
            }
            y = tmp;
        } else {
            tmp = y * AppInfo.screenWidth / AppInfo.screenHeight;
            if (x <= 0) {
            } else {
                // With AppInfo.screenHeight 2000, a navigation bar width of 100 and fabSizeH 150,
                // a right-side button lands at 2000 - 100 - 120 = 1780.
                x = AppInfo.screenHeight - getNavigationBarWidth() - 4 * fabSizeH / 5;
            }
            y = tmp;
        }

        layoutParams.x = x;
        layoutParams.y = y;
        // Rescaled y can fall outside the new screen, so it is clamped before the window is moved.
        clampPosition();

        try {
            windowManager.updateViewLayout(fab, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only unregisters eventListener; windows, timer and handler messages are left as they are.
     */
    public void release() {
        EventDispatcher.getInstance().removeListener(eventListener);
    }

    /**
     * createFabView
     *
     * @param ctx ctx
     * @return fabImageview
     */
    private FabImageView createFabView(Context ctx) {
        FabImageView iv = new FabImageView(ctx);
        // Six dp of vertical padding on each side, converted to pixels with DensityUtils.
        iv.setPadding(0, DensityUtils.dp2px(mContext, 6), 0, DensityUtils.dp2px(mContext, 6));
        return iv;
    }

    /**
     * createLayoutParams
     *
     * @return layoutParams
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath, and FLAG_NOT_TOUCH_MODAL
        // lets touches outside the small button reach other windows.
        layoutParams.type = MediaUtils.getOverlayWindowType();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL;
        // TOP|LEFT gravity makes x and y offsets from the top-left corner, which the edge snapping
        // and clamping arithmetic relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.height = fabSizeH;
        layoutParams.width = fabSizeW;
        return layoutParams;
    }

    /**
     * inflateLeftLayout
     *
     * @param context context
     * @return inflate view
     */
    private View inflateLeftLayout(Context context) {
        // Inflated without a parent, because the WindowManager becomes the parent when show adds
        // it.
        return LayoutInflater.from(context).inflate(R.layout.layout_left_fab, null);
    }

    /**
     * inflateRightLayout
     *
     * @param context context
     * @return inflate view
     */
    private View inflateRightLayout(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.layout_right_fab, null);
    }

    /**
     * showMenu
     *
     * @param type menu type noRecording or
     *             Recording or Exit
     */
    public void showMenu(int type) {
        if (menuOpen) {
            return;
        }

        // Clears any animation on the main button before the menu starts.
        fab.clearAnimation();
        menuOpen = true;
        WindowManager.LayoutParams wlp = createMenuLayoutParams();

        boolean isUpdateLayout = true;
        try {
            // The menu window was added in show with the button's params; updateViewLayout resizes
            // and moves it to wlp. Any exception, including one from a null layout, resets
            // menuOpen and aborts before animating.
            if (isOnLeftSide()) {
                leftLayout.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(leftLayout, wlp);

            } else {
                rightLayout.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(rightLayout, wlp);
            }

        } catch (Exception e) {
            isUpdateLayout = false;
            menuOpen = false;
            Logger.debug(TAG, "悬浮 Layout 更新失败！");
        }

        if (!isUpdateLayout) return;

        // Stored only after the window update succeeded, so hideMenu animates the same number of
        // buttons that were opened.
        menuType = type;
        if (!isOnLeftSide()) {
            showMenuAnimation(rightLayout, menuType, isOnLeftSide());

        } else {
            showMenuAnimation(leftLayout, menuType, isOnLeftSide());
        }
    }

    /**
     * createMenuLayoutParams
     *
     * @return Layout params
     */
    private WindowManager.LayoutParams createMenuLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The menu window is 223 by 50 dp.
        layoutParams.width = DensityUtils.dp2px(mContext, 223);
        layoutParams.height = DensityUtils.dp2px(mContext, 50);

        if (isOnLeftSide()) {
            layoutParams.x = 0;
        } else {
            if (isPortrait()) {
                layoutParams.x = AppInfo.screenWidth - layoutParams.width;
            } else {
                layoutParams.x = AppInfo.screenHeight - getNavigationBarWidth() - layoutParams.width;
            }
        }

        // Centers the menu vertically on the button: y = buttonY - (menuHeight - buttonHeight) /
        // 2. With button y 400, button height 120 and menu height 150, this gives 400 - 15 = 385.
        layoutParams.y = FloatActionBtnManager.this.layoutParams.y - (layoutParams.height - FloatActionBtnManager
                .this.layoutParams.height) / 2;

        layoutParams.type = MediaUtils.getOverlayWindowType();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                .FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        return layoutParams;
    }

    /**
     * getVirtualBarHeight
     *
     * @return 虚拟按键高度
     */
    public int getVirtualBarHeight() {
        // getRealMetrics is invoked through reflection to get the full display height. The result
        // is that height minus what getHeight reports, or 0 if the reflective call throws.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        Class displayClass;
        int height = 0;
        try {
            displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            height = metrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * hideMenu
     */
    public void hideMenu() {
        if (!menuOpen) {
            return;
        }

        // Restores the button's own icon: type 2 while recording, type 1 otherwise.
        fab.setSelected(false);
        if (RecordController.getInstance().isRecording()) {
            fab.setType(2);
        } else {
            fab.setType(1);
        }

        // menuOpen is cleared before the null check, so the menu counts as closed even when no
        // layouts exist to animate.
        menuOpen = false;
        if (null == leftLayout) {
            return;
        }

        // Animates whichever side's layout is visible; if the left one is not visible, the right
        // one is animated.
        if (leftLayout.getVisibility() == View.VISIBLE) {
            hideMenuAnimation(leftLayout, menuType, isOnLeftSide());

        } else {
            hideMenuAnimation(rightLayout, menuType, isOnLeftSide());
        }

    }

    /**
     * startAutoHideTimer
     */
    private void startAutoHideTimer() {

        // One Timer thread fires immediately and then every 1000 ms. autoHide is posted to the
        // main-looper handler with a 100 ms delay instead of being called on the timer thread.
        if (autoHideTimer == null) {
            autoHideTimer = new Timer();
            autoHideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // From a reset at 0, the checks see 0 through 5 and then 6. The sixth second
                    // is the first value above AUTO_HIDE_SECONDS = 5, so the menu closes about six
                    // seconds after the last touch.
                    if (idleTicks > AUTO_HIDE_SECONDS) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                autoHide();
                            }
                        }, 100);
                    }

                    idleTicks++;
                }
            }, 0L, 1000L);
        }
    }

    /**
     * resetAutoHideTimer
     */
    private void resetAutoHideTimer() {
        // Restarting the count is enough to postpone auto-hide; a new timer is only created if
        // none exists.
        idleTicks = 0;

        if (autoHideTimer == null) {
            startAutoHideTimer();
        }
    }

    /**
     * cancelAutoHideTimer
     */
    private void cancelAutoHideTimer() {
        idleTicks = 0;
        // A cancelled java.util.Timer cannot schedule again, so the field is nulled and the next
        // start creates a fresh one.
        if (autoHideTimer != null) {
            try {
                autoHideTimer.cancel();
            } catch (Exception e) {
                Log.e(TAG, "FAB定时器取消失败");
            }
            autoHideTimer = null;
        }
    }

    /**
     * autoHide
     */
    private void autoHide() {
        // Auto-hide stops the timer and closes the menu; the button itself stays on screen.
        cancelAutoHideTimer();
        hideMenu();
    }

    /**
     * isPortrait
     *
     * @return is Portrait
     */
    public boolean isPortrait() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * show
     */
    public void show() {
        // Returns when already shown, so the saved position is only applied on a transition from
        // hidden.
        if (fabShown) return;
        Log.d(TAG, "show");

        startAutoHideTimer();

        String fabPosition = SettingManager.getInstance().getFabPosition();

        // The saved position has the form side_y, which hide writes. Side "0" puts the button on
        // the left and any other side on the right. A y that is missing or not a number falls back
        // to 400, since that exception is caught.
        String[] tmpArr = fabPosition.split("_");
        if ("0".equals(tmpArr[0])) {
            layoutParams.x = 0;
        } else {
            if (isPortrait()) {
                layoutParams.x = AppInfo.screenWidth - fabSizeW;
            } else {
                layoutParams.x = AppInfo.screenHeight - getNavigationBarWidth() - fabSizeW;
            }
        }

        try {
            layoutParams.y = Integer.valueOf(tmpArr[1]);
        } catch (Exception e) {
            e.printStackTrace();
            layoutParams.y = 400;
        }

        // Transparency is a percentage turned into window alpha: 30 gives 1 - 0.3 = 0.7.
        layoutParams.alpha = 1 - 1.0f * SettingManager.getInstance().getFabTran() / 100;

        // Each menu window is added hidden with the button's params, and showMenu later resizes
        // it. If adding fails, the field is set back to null.
        try {
            if (null == leftLayout) {
                leftLayout = inflateLeftLayout(mContext);
                leftLayout.setVisibility(View.GONE);
                windowManager.addView(leftLayout, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "悬浮 mFabLeftLayout 添加失败！");
            leftLayout = null;
        }

        try {
            if (null == rightLayout) {
                rightLayout = inflateRightLayout(mContext);
                rightLayout.setVisibility(View.GONE);
                windowManager.addView(rightLayout, layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "悬浮 mFabRightLayout 添加失败！");
            rightLayout = null;
        }

        try {
            // Removing first clears any earlier attachment of the same view before addView. The
            // exception thrown when it is not attached is printed and ignored.
            windowManager.removeView(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != fab && null != fab.getViewTreeObserver()) {
            // The rotation listener is attached before the view is added, so the first layout pass
            // already compares the rotation against fabRotation.
            fab.getViewTreeObserver().addOnGlobalLayoutListener(rotationListener);
        }

        try {
            windowManager.addView(fab, layoutParams);
            // fabShown is set only when addView succeeds, so a failed add leaves show able to
            // retry.
            fabShown = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "悬浮 mFab 添加失败！");
        }

    }

    /**
     * hide
     */
    public void hide() {
        if (!fabShown) {
            return;
        }

        Logger.debug(TAG, "hide");

        cancelAutoHideTimer();
        resetMenu();

        // Saved in the form show reads back: x 930 on a 1080-wide screen with y 400 is stored as
        // "1_400".
        String position;
        if (layoutParams.x < (AppInfo.screenWidth / 2)) {
            position = "0_";
        } else {
            position = "1_";
        }
        position = position + layoutParams.y;
        SettingManager.getInstance().setFabPosition(mContext, position);

        try {
            if (null != rightLayout) {
                windowManager.removeView(rightLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "悬浮 mFabRightLayout 移除异常！");
        } finally {
            // The field is nulled in finally even if removal throws, so the next show always
            // inflates and adds a new layout.
            rightLayout = null;
        }

        try {
            if (null != leftLayout) {
                windowManager.removeView(leftLayout);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "悬浮 mFabLeftLayout 移除异常！");
        } finally {
            leftLayout = null;
        }

        if (null != fab && null != fab.getViewTreeObserver()) {
            fab.getViewTreeObserver().removeOnGlobalLayoutListener(rotationListener);
        }

        // If removal throws, fabShown stays true, so a later hide tries again.
        try {
            windowManager.removeView(fab);
            fabShown = false;
        } catch (Exception e) {
            Logger.error("悬浮 mFab 移除异常");
        }
    }

    /**
     * updateAlpha
     *
     * @param tran tran
     */
    public void updateAlpha(int tran) {
        if (!fabShown) {
            return;
        }

        // Any open menu is closed first, then the new alpha is applied to the button window.
        resetMenu();
        try {
            layoutParams.alpha = 1 - 1.0f * tran / 100;
            windowManager.updateViewLayout(fab, layoutParams);
        } catch (Exception e) {
            Logger.error("悬浮按钮移除异常");
        }
    }

    /**
     * updateShotAlpha
     *
     * @param tran tran
     */
    public void updateShotAlpha(int tran) {
        if (!shotShown) {
            return;
        }

        try {
            // Same percentage-to-alpha rule as updateAlpha, applied to the screenshot window; this
            // method returns early while that window is not shown.
            shotParams.alpha = 1 - 1.0f * tran / 100;
            windowManager.updateViewLayout(shotLayout, shotParams);
        } catch (Exception e) {
            Logger.error("悬浮按钮移除异常");
        }
    }

    /**
     * showMenuAnimation
     *
     * @param menuLayout menuLayout
     * @param menuType   menuType
     * @param onLeftSide isOnLeftSide
     */
    public void showMenuAnimation(View menuLayout, int menuType, boolean onLeftSide) {
        // Icons and listeners are set before animating, so each button appears with the right
        // action for menuType.
        setupMenuItems(menuType, menuLayout); // 动画执行前设置按钮的正确样式和事件

        int buttonCount = 2;
        if (menuType == 0) {
            buttonCount = 3;
        }
        menuLayout.clearAnimation();

        // The 300 ms open time is split into equal steps. Three buttons give 75 ms steps, so
        // button n starts at n × 75 and the third ends at 300. Two buttons give 100 ms steps,
        // which also end at 300.
        int stepDuration = 300 / (buttonCount + 1);
        // On the left side the pivot is 0, so the background grows out from its left edge next to
        // the button; on the right side it grows from its right edge.
        float pivotX = onLeftSide ? 0 : 1;

        ImageView background = menuLayout.findViewById(R.id.iv_bg);
        background.clearAnimation();

        // Makes mMenuClick ignore taps until the background animation ends or the 300 ms thread
        // below clears the flag.
        animating = true;

        // Only the background's width scales, from 0 to 1; the height stays at full scale around
        // the vertical center.
        ScaleAnimation bgAnim = new ScaleAnimation(0, 1, 1, 1,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, 0.5f);
        bgAnim.setDuration(300);
        bgAnim.setInterpolator(new LinearInterpolator());
        bgAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        background.startAnimation(bgAnim);

        FabImageView btn1 = menuLayout.findViewById(R.id.iv_fab_first);
        FabImageView btn2 = menuLayout.findViewById(R.id.iv_fab_second);
        FabImageView btn3 = menuLayout.findViewById(R.id.iv_fab_third);

        btn1.clearAnimation();
        btn2.clearAnimation();
        btn3.clearAnimation();

        // The buttons start hidden, and each one's start listener makes it visible when its
        // delayed animation begins.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);

        btn1.startAnimation(createItemShowAnimation(btn1, stepDuration, stepDuration));
        btn2.startAnimation(createItemShowAnimation(btn2, stepDuration * 2, stepDuration));
        // The third button only animates in for menu type 0; for the other types setupMenuItems
        // has already hidden it.
        if (buttonCount == 3) {
            btn3.startAnimation(createItemShowAnimation(btn3, stepDuration * 3, stepDuration));
        }

        // animating is also cleared on a plain background thread after 300 ms, separately from the
        // background animation's end callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                animating = false;
            }
        }).start();
    }

    /**
     * createItemShowAnimation
     *
     * @param target        target
     * @param delayMillis   delayMillis
     * @param durationMills durationMills
     * @return Animation
     */
    private Animation createItemShowAnimation(final View target, int delayMillis, int durationMills) {
        // Grows the target from nothing around its center after delayMillis. It becomes visible
        // only when the animation actually starts.
        ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setStartOffset(delayMillis);
        sa.setDuration(durationMills);

        sa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return sa;
    }

    /**
     * createItemHideAnimation
     *
     * @param delayMillis   delayMillis
     * @param durationMills durationMills
     * @return Animation
     */
    private Animation createItemHideAnimation(int delayMillis, int durationMills) {
        // fillAfter keeps the button at zero scale after it finishes, until showMenuAnimation
        // clears the animation next time.
        ScaleAnimation sa = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setStartOffset(delayMillis);
        sa.setDuration(durationMills);
        sa.setFillAfter(true);
        return sa;
    }

    /**
     * hideMenuAnimation
     *
     * @param menuLayout menuLayout
     * @param menuType   menuType
     * @param onLeftSide isOnLeftSide
     */
    public void hideMenuAnimation(final View menuLayout, int menuType, boolean onLeftSide) {
        // Set before anything else so taps during the close are ignored; the background's end
        // callback clears it.
        animating = true;

        int buttonCount = 2;
        if (menuType == 0) {
            buttonCount = 3;
        }

        menuLayout.clearAnimation();

        int stepDuration = 300 / (buttonCount + 1);
        float pivotX = onLeftSide ? 0 : 1;

        ImageView background = menuLayout.findViewById(R.id.iv_bg);
        background.clearAnimation();

        ScaleAnimation bgAnim = new ScaleAnimation(1, 0, 1, 1,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, 0.5f);
        bgAnim.setDuration(300);
        bgAnim.setInterpolator(new LinearInterpolator());
        bgAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The whole menu window is hidden only once the background has shrunk to zero
                // width.
                menuLayout.setVisibility(View.GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        background.startAnimation(bgAnim);

        FabImageView btn1 = menuLayout.findViewById(R.id.iv_fab_first);
        FabImageView btn2 = menuLayout.findViewById(R.id.iv_fab_second);
        FabImageView btn3 = menuLayout.findViewById(R.id.iv_fab_third);

        btn1.clearAnimation();
        btn2.clearAnimation();
        btn3.clearAnimation();

        // Buttons close in reverse order. With three, the step is 75 ms, so the third starts at
        // 75, the second at 150 and the first at 225, each lasting 75 ms. With two, the step is
        // 100 ms.
        if (buttonCount == 3) {
            btn3.startAnimation(createItemHideAnimation(stepDuration, stepDuration));
            btn2.startAnimation(createItemHideAnimation(stepDuration * 2, stepDuration));
            btn1.startAnimation(createItemHideAnimation(stepDuration * 3, stepDuration));
        } else {
            btn2.startAnimation(createItemHideAnimation(stepDuration, stepDuration));
            btn1.startAnimation(createItemHideAnimation(stepDuration * 2, stepDuration));
        }
    }

    /**
     * setupMenuItems
     *
     * @param menuType menuType
     * @param menuView menuView
     */
    private void setupMenuItems(int menuType, View menuView) {
        FabImageView btn1 = menuView.findViewById(R.id.iv_fab_first);
        FabImageView btn2 = menuView.findViewById(R.id.iv_fab_second);
        FabImageView btn3 = menuView.findViewById(R.id.iv_fab_third);

        // Type 0 offers record, camera and hide. Type 1 offers stop and pause/resume, with an icon
        // taken from the current paused state. Type 2, from the long press, offers hide and exit.
        switch (menuType) {
            case 0:
                //未录屏
                btn1.setType(5);
                btn1.setOnClickListener(recordingClick);
                btn2.setType(9);
                btn2.setOnClickListener(cameraClick);
                btn3.setType(10);
                btn3.setOnClickListener(hideFabClick);
                break;
            case 1:
                //录屏中
                btn1.setType(7);
                btn1.setOnClickListener(stopRecordClick);
                if (RecordController.getInstance().isPaused()) {
                    btn2.setType(8);
                } else {
                    btn2.setType(6);
                }
                btn2.setOnClickListener(pauseToggleClick);
                btn3.setVisibility(View.GONE);
                break;
            case 2:
                // 长按
                btn1.setType(10);
                btn1.setOnClickListener(hideFabClick);
                btn2.setType(17);
                btn2.setOnClickListener(exitAppClick);
                btn3.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * isOnLeftSide
     *
     * @return isOnLeftSide
     */
    private boolean isOnLeftSide() {
        // x equal to AppInfo.screenWidth / 2 counts as left here, while a drag release snaps that value
        // to the right edge.
        return layoutParams.x <= AppInfo.screenWidth / 2;
    }

    /**
     * resetMenu
     */
    private void resetMenu() {
        // Closes the menu at once without animation, for cases where the button or screen is
        // changing: drag, rotation, hide and alpha updates.
        if (!menuOpen) {
            return;
        }
        // Unlike hideMenu, this does not touch animating or menuType; it sets visibility directly
        // and clears button animations on both sides.
        menuOpen = false;

        fab.setSelected(false);
        if (RecordController.getInstance().isRecording()) {
            fab.setType(2);
        } else {
            fab.setType(1);
        }
        rightLayout.setVisibility(View.GONE);
        leftLayout.setVisibility(View.GONE);

        leftLayout.findViewById(R.id.iv_fab_first).clearAnimation();
        leftLayout.findViewById(R.id.iv_fab_second).clearAnimation();
        leftLayout.findViewById(R.id.iv_fab_third).clearAnimation();

        leftLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);
        leftLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);
        leftLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);

        rightLayout.findViewById(R.id.iv_fab_first).clearAnimation();
        rightLayout.findViewById(R.id.iv_fab_second).clearAnimation();
        rightLayout.findViewById(R.id.iv_fab_third).clearAnimation();

        rightLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);
        rightLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);
        rightLayout.findViewById(R.id.iv_fab_first).setVisibility(View.GONE);

    }

    /**
     * getNavigationBarWidth
     *
     * @return Navigation Bar Width
     */
    private int getNavigationBarWidth() {
        DisplayMetrics dsm = new DisplayMetrics();
        // getMetrics fills dsm with the display size available to the app in the current
        // orientation.
        windowManager.getDefaultDisplay().getMetrics(dsm);
        // Difference between AppInfo.screenHeight and the current display width in pixels; used as an
        // extra offset for right-edge placement outside portrait.
        return AppInfo.screenHeight - dsm.widthPixels;

    }

    /**
     * clampPosition
     */
    private void clampPosition() {
        // In landscape, AppInfo.screenWidth bounds y; in portrait, AppInfo.screenHeight does. The
        // top bound is 0 in both. Any other orientation value skips clamping.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (layoutParams.y < 0) {
                layoutParams.y = 0;
            }

            // The margin is 1.5 button heights plus the virtual bar height. With fabSizeH 120, a
            // bar of 100 and a bound of 2000, y is capped at 2000 - 280 = 1720.
            int maxHeight = fabSizeH * 3 / 2 + getVirtualBarHeight();
            if (layoutParams.y > AppInfo.screenWidth - maxHeight) {
                layoutParams.y = AppInfo.screenWidth - maxHeight;
            }
        }

        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (layoutParams.y < 0) {
                layoutParams.y = 0;
            }

            int maxHeight = fabSizeH * 3 / 2 + getVirtualBarHeight();
            if (layoutParams.y > AppInfo.screenHeight - maxHeight) {
                layoutParams.y = AppInfo.screenHeight - maxHeight;
            }
        }

    }

    /**
     * finishAllActivities
     */
    private void finishAllActivities() {
        Logger.info("清空任务栈 ");
        List<Activity> list = ActivityStack.getInstance().getActivities();
        // Finishes every tracked activity that is not already destroyed and then empties the
        // stack; an empty list is left as it is.
        if (list.size() > 0) {
            for (Activity activity : list) {
                if (activity != null && !activity.isDestroyed()) {
                    activity.finish();
                }
            }
            ActivityStack.getInstance().clear();
        }
    }

    /**
     * getFabText
     *
     * @return fabText
     */
    public String getFabText() {
        // Returns an empty string before init has built the button.
        if (null == fab) {
            return "";
        }
        return fab.getText();
    }

    /**
     * exitApp
     */
    public void exitApp() {
        Logger.debug(TAG, "exitApp");

        // Finishes activities, sets the exiting flag, stops any recording, terminates the web
        // service and stops the float window service. The process is then killed 2000 ms later on
        // the main handler.
        List<Activity> list = ActivityStack.getInstance().getActivities();
        for (Activity activity : list) {
            if (activity != null && !activity.isDestroyed()) {
                activity.finish();
            }
        }

        SettingManager.getInstance().exiting = true;

        if (RecordController.getInstance().isRecording()) {
            RecordController.getInstance().stop();
        }
        WebService.terminate(GlobalApplication.getAppContext());
        FloatWindowService.stop(GlobalApplication.getAppContext());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // killProcess ends this process, and System.exit follows it.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * showShotFab
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showShotFab() {
        // Each show builds a new button and container; only shotX and shotY carry over from
        // earlier shows.
        if (shotShown) {
            return;
        }

        Logger.debug(TAG, "showShotFab");

        shotFab = new FabImageView(mContext);
        shotFab.setType(19);
        shotFab.setOnTouchListener(new View.OnTouchListener() {
            // Drag state belongs to this listener alone and is separate from the main button's
            // fields.
            float downX, downY, rawDownX, rawDownY;
            boolean move;
            int statusBarHeight = DensityUtils.getStatusBarHeight();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        rawDownX = event.getRawX();
                        rawDownY = event.getRawY();
                        // ACTION_DOWN has no break and falls into ACTION_MOVE, so the press also
                        // positions the window. move starts true and turns false once the finger
                        // passes 20 px. Returning !move lets taps reach the click listener, while
                        // drags are consumed.
                        move = true;
                    case MotionEvent.ACTION_MOVE:
                        shotParams.x = (int) (event.getRawX() - downX);
                        // y is also shifted up by the status bar height from DensityUtils, unlike
                        // the main button's drag.
                        shotParams.y = (int) (event.getRawY() - downY - statusBarHeight);
                        if ((Math.abs(event.getRawX() - rawDownX) > 20) || (Math.abs(event.getRawY() - rawDownY) > 20)) {
                            move = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        float x = event.getRawX();
                        // Snaps to the nearer edge, with AppInfo.screenHeight as the width outside
                        // portrait. In portrait with width 1080, a release at raw x 700 is past
                        // 540, so x becomes 1080 - shotFabSize.
                        float countW = AppInfo.screenWidth;
                        if (isPortrait()) {
                            countW = AppInfo.screenWidth;
                        } else {
                            countW = AppInfo.screenHeight;
                        }
                        if (x > countW / 2) {
                            shotParams.x = (int) (countW - shotFabSize);
                        } else {
                            shotParams.x = 0;
                        }
                        break;
                }

                // Every event reaching this point updates the window and records shotX and shotY,
                // so the next showShotFab reuses the last position.
                windowManager.updateViewLayout(shotLayout, shotParams);

                shotX = shotParams.x;
                shotY = shotParams.y;
                return !move;
            }
        });
        shotFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "onClick: screenshot");
                // RecordManager is initialized with the application context on each click, right
                // before the screenshot is requested.
                RecordManager.getInstance().init(GlobalApplication.getAppContext());
                RecordManager.getInstance().startScreenshot();
            }
        });

        if (null != shotFab && null != shotFab.getViewTreeObserver()) {
            // Attached before the window is added, so the first layout pass compares the rotation
            // against shotRotation.
            shotFab.getViewTreeObserver().addOnGlobalLayoutListener(shotRotationListener);
        }

        shotLayout = new RelativeLayout(mContext);
        // The button fills its container, so the shotFabSize window size set below defines its
        // size.
        shotLayout.addView(shotFab, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
                .LayoutParams.MATCH_PARENT));

        // Reuses the main button's flags, format, type and gravity, then overrides the size to a
        // square.
        shotParams = createLayoutParams();

        shotParams.width = shotFabSize;
        shotParams.height = shotFabSize;

        shotParams.alpha = 1 - 1.0f * SettingManager.getInstance().getFabTran() / 100;
        // -10001 marks no saved position; the first show places the shot button at AppInfo.screenWidth -
        // shotFabSize, 130 dp down. Later shows reuse the last position.
        if (shotX < -10000 || shotY < -10000) {
            shotX = AppInfo.screenWidth - shotFabSize;
            shotY = DensityUtils.dp2px(GlobalApplication.getAppContext(), 130);
        }
        shotParams.x = shotX;
        shotParams.y = shotY;

        try {
            windowManager.addView(shotLayout, shotParams);
            // shotShown is set only on a successful add, so a failed add can be retried.
            shotShown = true;
        } catch (Exception e) {
            Logger.log("Shot Fab add error");
        }
    }

    /**
     * hideShotFab
     */
    public void hideShotFab() {
        if (!shotShown) {
            return;
        }

        Logger.debug(TAG, "hideShotFab");

        if (null != shotFab && null != shotFab.getViewTreeObserver()) {
            shotFab.getViewTreeObserver().removeOnGlobalLayoutListener(shotRotationListener);
        }

        try {
            // If removal throws, shotShown stays true and a later call tries again.
            windowManager.removeView(shotLayout);
            shotShown = false;
        } catch (Exception e) {
            Logger.log("Shot Fab remove error");
        }
    }

    /**
     * updateShotRotation
     *
     * @param rotation rotation
     */
    private void updateShotRotation(int rotation) {
        Log.d(TAG, "updateRotation2 mShotRotation:" + fabRotation + "rotation:" + rotation);
        // Records the new rotation before moving, so later layout passes with the same rotation
        // return here.
        if (shotRotation == rotation) {
            return;
        }

        shotRotation = rotation;

        int x = shotParams.x, y = shotParams.y, tmp;

        // In ROTATION_0 the old x is compared with AppInfo.screenHeight / 2, in other rotations with
        // AppInfo.screenWidth / 2; past that the button moves to the new right edge, otherwise x is
        // kept. y is rescaled as for the main button.
        if (rotation == Surface.ROTATION_0) {
            tmp = y * AppInfo.screenHeight / AppInfo.screenWidth;
            if (x > AppInfo.screenHeight / 2) {
                x = AppInfo.screenWidth - shotFabSize;
            }
            y = tmp;
        } else {
            tmp = y * AppInfo.screenWidth / AppInfo.screenHeight;
            if (x > AppInfo.screenWidth / 2) {
                x = AppInfo.screenHeight - getNavigationBarWidth() - shotFabSize;
            }
            y = tmp;
        }

        shotParams.x = x;
        shotParams.y = y;

        // The rotated position also becomes the saved position that the next showShotFab starts
        // from.
        shotX = x;
        shotY = y;

        try {
            Log.d(TAG, "updateRotation2: x,y=" + x + "," + y);
            windowManager.updateViewLayout(shotLayout, shotParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * eventListener
     */
    EventDispatcher.Listener eventListener = new EventDispatcher.Listener() {
        @Override
        public void onEvent(int eventType, Object data) {
            // Maps dispatcher events to work on the main handler. 39 and 41 show and hide the main
            // button, and 67 and 69 do the same for the screenshot button. 49 reapplies the stored
            // transparency. The other cases update menu and button icons after a 50 ms delay.
            switch (eventType) {
                case 39: {
                    handler.sendEmptyMessage(MSG_SHOW);
                }
                break;
                case 41: {
                    handler.sendEmptyMessage(MSG_HIDE);
                }
                break;
                case 67: {
                    handler.sendEmptyMessage(MSG_SHOW_SHOT);
                }
                break;
                case 69: {
                    handler.sendEmptyMessage(MSG_HIDE_SHOT);
                }
                break;
                case 49: {
                    Message alphaMsg = new Message();
                    alphaMsg.what = MSG_ALPHA;
                    alphaMsg.arg1 = SettingManager.getInstance().getFabTran();
                    handler.sendMessage(alphaMsg);
                }
                break;
                case 1: {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideMenu();
                        }
                    }, 50);
                }
                break;
                case 9: {
                    Logger.debug(TAG, "SCREEN_RECORD_STOP");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "SCREEN_RECORD_STOP run");
                            fabText = "";
                            if (fab != null) {
                                Logger.debug(TAG, "setType UNRECORD_MENU_TYPE");
                                // After event 9, fabText is cleared and the button gets type 1,
                                // the icon hideMenu and resetMenu use when not recording, and then
                                // any menu closes.
                                fab.setType(1);
                            }
                            hideMenu();
                        }
                    }, 50);
                }
                break;
                case 5: {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FabImageView pauseResume = null;
                            // Only a visible menu's second button is updated; the right layout is
                            // checked first. If neither menu is visible, nothing changes.
                            if (rightLayout != null && rightLayout.getVisibility() == View.VISIBLE) {
                                pauseResume = rightLayout.findViewById(R.id.iv_fab_second);
                            } else if (leftLayout != null && leftLayout.getVisibility() == View.VISIBLE) {
                                pauseResume = leftLayout.findViewById(R.id.iv_fab_second);
                            }

                            if (pauseResume == null) return;

                            if (pauseResume.getType() != 8) {
                                pauseResume.setType(8);
                            }
                        }
                    }, 50);
                }
                break;
                case 7: {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FabImageView pauseResume = null;
                            if (rightLayout != null && rightLayout.getVisibility() == View.VISIBLE) {
                                pauseResume = rightLayout.findViewById(R.id.iv_fab_second);
                            } else if (leftLayout != null && leftLayout.getVisibility() == View.VISIBLE) {
                                pauseResume = leftLayout.findViewById(R.id.iv_fab_second);
                            }

                            if (pauseResume == null) return;

                            if (pauseResume.getType() != 6) {
                                pauseResume.setType(6);
                            }
                        }
                    }, 50);
                }
                break;
                case 11: {
                    // The text is stored at once on the dispatching thread, but shown only in the
                    // delayed runnable. There the button also switches to type 2, the icon used
                    // while recording.
                    fabText = (String) data;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fab == null) {
                                return;
                            }
                            if (fab.getType() != 2) {
                                fab.setType(2);
                            }
                            fab.setText(fabText);
                        }
                    }, 50);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Holder class: INSTANCE is created by JVM class initialization the first time getInstance
     * reads it.
     */
    private static class SingletonHolder {
        public static final FloatActionBtnManager INSTANCE = new FloatActionBtnManager();
    }

}
