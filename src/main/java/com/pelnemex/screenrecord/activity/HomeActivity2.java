/*
 * Tabbed home screen that holds three presenter fragments in a ViewPager: index 0 MenuPresenter, 1
 * HomePresenter and 2 VideoPresenter. Each presenter receives this activity as its
 * HomeTabSwitcher, so it can change pages through switchTab. The start page comes from the
 * "viewpager_item" extra and defaults to 1. onResume sends the user back to LaunchActivity while
 * read storage permission is missing, and otherwise shows the floating buttons after a delay.
 * Rotating to landscape finishes the activity and relaunches it on page 2.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.pelnemex.common.PermissionChecker;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.adapter.FragmentListPagerAdapter;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.callback.HomeTabSwitcher;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.manager.UpdateManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.video.HomePresenter;
import com.pelnemex.screenrecord.video.MenuPresenter;
import com.pelnemex.screenrecord.video.VideoPresenter;
import com.watcher.core.api.ObjectWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */

public class HomeActivity2 extends AppCompatActivity implements HomeTabSwitcher {

    private ViewPager viewPager;
    private FragmentListPagerAdapter adapter;
    private FragmentManager fragmentManager;
    private List<Fragment> fragments;
    private int currentItem;
    private final String storagePermission = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Created on the main thread, so posted runnables run on the main looper. It is used only for
     * delayed posts.
     */
    Handler handler = new Handler() {
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        Log.d("HomeActivity2", "onCreate");
        // Registered with ActivityStack here and removed again in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        try {
            // A failure to start the service is printed and ignored, so the screen still opens.
            FloatWindowService.start(GlobalApplication.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The pager and the fragment list must both exist before the adapter is built from them.
        initViewPager();
        initFragments();
        fragmentManager=getSupportFragmentManager();
        adapter = new FragmentListPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        if (getIntent() != null) {
            // A missing extra gives 1, the home page.
            currentItem = getIntent().getIntExtra("viewpager_item", 1);
        } else {
            currentItem = 1;
        }
        // Must come after setAdapter, because ViewPager ignores setCurrentItem while it has no
        // adapter.
        viewPager.setCurrentItem(currentItem);
        setupHome();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without read storage permission, LaunchActivity takes over to request it, and the
        // overlay check below is skipped on this resume.
        if (PermissionChecker.isPermissionDenied(this, storagePermission)) {
            Logger.debug("HomeActivity2", "检测没有权限 去Launch ");
            Intent intent = new Intent(HomeActivity2.this, LaunchActivity.class);
            startActivity(intent);
            this.overridePendingTransition(0, 0);
            return;
        }
        // After 1000 ms, if overlay permission is granted, dispatches the floating-button and
        // screenshot-button events according to their settings. Each resume posts a new runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MediaUtils.checkOverlayPermission(HomeActivity2.this)) {
                    if (SettingManager.getInstance().isShowFabEnabled()) {
                        // show the floating button
                        EventDispatcher.getInstance().dispatch(39, "");
                    }
                    if (SettingManager.getInstance().isScreenshot()) {
                        // show the screenshot floating button
                        EventDispatcher.getInstance().dispatch(67, "");
                    }
                }
            }
        }, 1000);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the running instance: the extra chooses the page, with 1 as the default.
        currentItem = intent.getIntExtra("viewpager_item", 1);
        viewPager.setCurrentItem(currentItem);
    }

    // Intentionally saves no instance state.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager_home);
    }

    /**
     * The add order fixes the page indices 0 menu, 1 home and 2 video, which onBackPressed, the
     * default page and the landscape restart extra rely on.
     */
    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        final MenuPresenter menuPresenter = new MenuPresenter();
        final HomePresenter homePresenter = new HomePresenter();
        final VideoPresenter videoPresenter = new VideoPresenter();
        menuPresenter.setNavigationListener(this);
        homePresenter.setNavigationListener(this);
        videoPresenter.setListener(this);
        fragments.add(menuPresenter);
        fragments.add(homePresenter);
        fragments.add(videoPresenter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment references and detaches the adapter before the activity leaves
        // ActivityStack.
        fragments.clear();
        fragments = null;
        viewPager.setAdapter(null);
        viewPager = null;
        Log.d("HomeActivity2", "onDestroy");
        ActivityStack.getInstance().removeActivity(this);
        // The watcher is released only when no recording is running.
        if (!RecordController.getInstance().isRecording()) {
            ObjectWatcher.unwatch(this);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("HomeActivity2", "onConfigurationChanged ：" + newConfig.orientation);
        // Only landscape triggers this. The activity finishes, and 500 ms later a new instance
        // starts in a new task on page 2.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            overridePendingTransition(0, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent restartIntent = new Intent(GlobalApplication.getAppContext(), HomeActivity2.class);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartIntent.putExtra("viewpager_item", 2);
                    startActivity(restartIntent);
                    overridePendingTransition(0, 0);
                }
            }, 500);

        }
    }

    @Override
    public void onBackPressed() {
        currentItem = viewPager.getCurrentItem();
        // Back on page 0 or 2 returns to home page 1; back on page 1 finishes the activity.
        if (currentItem != 1) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    @Override
    public void switchTab(int which) {
        // Called by the presenters; keeps currentItem in step with the pager.
        viewPager.setCurrentItem(which);
        currentItem = which;

    }

    /**
     * Same overlay flow as HomeActivity: a dialog appears when the floating button is enabled but
     * permission is missing, and otherwise the floating-button event is dispatched.
     */
    private void setupHome() {
        ObjectWatcher.watch(this);
        UpdateManager.checkUpdateIfDue(this);
        if (SettingManager.getInstance().isShowFabEnabled()) {
            if (!MediaUtils.checkOverlayPermission(this)) {
                DialogConfig dialogConfig = new DialogConfig();
                dialogConfig.setCancelText(getString(R.string.cancel));
                dialogConfig.setMessage(getString(R.string.fab_permission_dialog_content));
                dialogConfig.setConfirmText(getString(R.string.fab_permission_dialog_commit));
                dialogConfig.setTitle(getString(R.string.fab_permission_dialog_title));
                dialogConfig.setCancelable(true);
                NormalAlertDialog normalAlertDialog = new NormalAlertDialog(HomeActivity2.this, dialogConfig, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // If the overlay permission page cannot be opened, the catch falls
                            // back to the general settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MediaUtils.getAppPackageName(HomeActivity2.this)));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e1) {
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
            } else {
                // show the floating button
                EventDispatcher.getInstance().dispatch(39, "");
            }
        }
    }

}
