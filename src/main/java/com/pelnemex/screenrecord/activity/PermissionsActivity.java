/*
 * Asks the user for a set of runtime permissions behind a blank screen and closes itself with the
 * outcome. A caller launches it through startForResult or start, which put the permission names in
 * the intent extra that onCreate insists on and onResume reads. onResume asks only when the
 * checker says something is still missing. onRequestPermissionsResult then either finishes with
 * RESULT_OK or shows a dialog that offers the app's settings page. isRequireCheck keeps the resume
 * that follows the system prompt from asking again, and is re-armed for the resume after it.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelnemex.screenrecord.R;
import com.pelnemex.common.PermissionChecker;

/**
 * 进行运行时权限申请的Activity
 */
public class PermissionsActivity extends Activity {
    /**
     * Decides in onResume whether any of the requested permissions still have to be asked for.
     */
    private PermissionChecker permissionChecker;
    /**
     * True means the next onResume checks and, if needed, asks; it is cleared once a request
     * result has been handled.
     */
    private boolean isRequireCheck;

    /**
     * Asks for the permissions; the caller gets onActivityResult with requestCode once they are
     * granted or the user gave up. retry is not read.
     */
    public static void startForResult(Activity activity, boolean retry, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("permission.extra_permission", permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * Asks for the permissions from any context (a service too); nothing is reported back.
     */
    public static void start(Context context, boolean retry, String... permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra("permission.extra_permission", permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both static launchers always put this extra, so a launch without it is a misuse and
        // fails at once.
        if (getIntent() == null || !getIntent().hasExtra("permission.extra_permission")) {
            throw new RuntimeException(
                    "PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }

        setContentView(R.layout.white_layout);
        permissionChecker = new PermissionChecker(this);
        // Makes the first onResume run the check.
        isRequireCheck = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PermissionsActivity", "onresume isRequireCheck:" + isRequireCheck);
        // Closing the system prompt or coming back from the settings page both bring a resume.
        // When a result has cleared the flag, this pass only re-arms it, and the check runs on the
        // resume after that.
        if (isRequireCheck) {
            String[] permissions = getPermissionsExtra();
            if (permissionChecker.needsRequest(permissions)) {
                requestPermissions(permissions); // 请求权限
            } else {
                finishAllGranted(); // 全部权限都已获取
            }
        } else {
            isRequireCheck = true;
        }
    }

    /**
     * 获取请求权限中需要授权的权限
     */
    private String[] getPermissionsExtra() {
        return getIntent().getStringArrayExtra("permission.extra_permission");
    }

    /**
     * 申请权限
     */
    private void requestPermissions(String... permissions) {
        Log.i("PermissionsActivity", "requestPermissions0");
        // Request code 0 is the only code onRequestPermissionsResult acts on; other codes fall
        // through both branches there.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    /**
     * 已经授权过了，直接finish
     */
    private void finishAllGranted() {
        // A startForResult caller sees RESULT_OK only through this path.
        setResult(RESULT_OK);
        Log.i("PermissionsActivity", "allPermissionsGranted");
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i("PermissionsActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("PermissionsActivity", "onRequestPermissionsResult");
        // Both branches clear the flag so the onResume that follows the prompt does not ask again.
        if (requestCode == 0 && hasAllPermissionsGranted(grantResults)) {
            isRequireCheck = false;
            finishAllGranted();
            Log.i("PermissionsActivity", "onRequestPermissionsResult all");
        } else {
            if (requestCode == 0) {
                Log.i("PermissionsActivity", "onRequestPermissionsResult not");
                isRequireCheck = false;
                showPermissionDialog();
            }
        }
    }

    /**
     * 检查多个权限的授权结果，全部都授权了就return true
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty results array (an interrupted request) counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            Log.i("PermissionsActivity", "hasAllPermissionsGranted grantResult:" + grantResult);
            // Only PERMISSION_DENIED fails the check, and any other value counts as granted. For
            // results {0, -1} the loop stops at the second entry and returns false.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(R.string.permission_tips);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closes without setResult, so a startForResult caller gets RESULT_CANCELED.
                finish();
            }
        });
        builder.setPositiveButton(R.string.permission_setting,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This screen stays open behind the settings page; on return, onResume
                        // re-arms the check rather than running it.
                        openAppSettings();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the details screen at this app.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
