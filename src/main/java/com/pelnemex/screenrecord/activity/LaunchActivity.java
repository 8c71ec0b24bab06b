/*
 * Entry screen that requires the two storage permissions before the home screen opens. If they are
 * denied, it starts PermissionsActivity for a result. onActivityResult then either shows a
 * retry-or-quit dialog or, once permissions are granted, sets up logging and the record file and
 * opens HomeActivity2. Every path that opens HomeActivity2 also finishes this activity.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.pelnemex.common.PermissionChecker;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;

public class LaunchActivity extends AppCompatActivity {
    /**
     * Both storage permissions, checked together in onCreate and in onActivityResult.
     */
    private final String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    //权限申请码
    private final int requestCode = 1;
    private final String tag = "LaunchActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flags = getIntent().getFlags();
        // When launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, it closes at once without registering
        // with ActivityStack or running the permission flow.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_launch);
        if (PermissionChecker.isPermissionDenied(this, requiredPermissions)) {
            Logger.debug("LaunchActivity", "检测没有权限 弹框授权");
            // The outcome returns to onActivityResult under requestCode 1.
            PermissionsActivity.startForResult(this, false, requestCode, requiredPermissions);
        } else {
            // Logging and the record file are set up only after permissions are granted, and
            // before the home screen starts.
            GlobalApplication.getInstance().initLog();
            GlobalApplication.getInstance().initRecordFile();
            startHomeActivity();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult: ");
        super.onActivityResult(requestCode, resultCode, data);
        // Results carrying any other request code are ignored.
        if (requestCode == this.requestCode) {
            if (PermissionChecker.isPermissionDenied(this, requiredPermissions)) {
                DialogConfig dialogConfig = new DialogConfig();
                dialogConfig.setCancelable(true);
                dialogConfig.setCanceledOnTouchOutside(false);
                dialogConfig.setTitle(getString(R.string.fab_permission_dialog_title));
                dialogConfig.setMessage(getString(R.string.record_need_permission_tips));
                dialogConfig.setCancelText(getString(R.string.fab_permission_dialog_commit));
                dialogConfig.setConfirmText(getString(R.string.i_know));
                NormalAlertDialog dialog = new NormalAlertDialog(this, dialogConfig, new ConfirmListener() {
                    @Override
                    public void onConfirm() {

                        // Confirm closes this screen and exits the app.
                        LaunchActivity.this.finish();
                        FloatActionBtnManager.getInstance().exitApp();

                    }

                    @Override
                    public void onCancel() {
                        // Cancel requests the permissions again with the flag set to true, which
                        // leads back into onActivityResult.
                        PermissionsActivity.startForResult(LaunchActivity.this, true, LaunchActivity.this.requestCode, requiredPermissions);
                    }
                });
                dialog.show();
                return;
            }
            GlobalApplication.getInstance().initLog();
            GlobalApplication.getInstance().initRecordFile();
            startHomeActivity();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    private void startHomeActivity() {
        this.startActivity(new Intent(LaunchActivity.this, HomeActivity2.class));
        // Disables the transition, and finish removes this screen so that Back from the home
        // screen does not return to it.
        this.overridePendingTransition(0,0);
        finish();
    }


}
