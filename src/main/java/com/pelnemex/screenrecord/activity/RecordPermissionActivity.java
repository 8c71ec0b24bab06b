/*
 * Requests runtime permissions for code that has no activity. The answer is delivered through a
 * static PermissionCallback. requestPermissions either reports a grant at once or starts this
 * activity with the permission names as a string list extra. onCreate forwards them to
 * PermissionsActivity for a result. onActivityResult checks the real permission state again, calls
 * onGranted or onDenied, and finishes.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnemex.common.PermissionChecker;

import java.util.ArrayList;

/**
 * 申请权限的中转页面，结果通过回调返回
 */
public class RecordPermissionActivity extends Activity {
    /**
     * 0x1001 is 4097. Only results with this code are handled.
     */
    private final int requestCode = 0x1001;
    /**
     * Static and replaced on each request. The shown code never clears it.
     */
    private static PermissionCallback callback;

    public static void requestPermissions(Context context, PermissionCallback permissionCallback, String[] permissions) {
        callback = permissionCallback;
        // If nothing is missing, no activity starts and the grant is reported at once.
        if (PermissionChecker.lacksPermissions(context, permissions)){
            Intent intent = new Intent(context, RecordPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ArrayList<String> list = new ArrayList<>();
            for (String s : permissions) {
                list.add(s);
            }
            intent.putStringArrayListExtra("data_key",list);
            context.startActivity(intent);
        } else if (permissionCallback != null) {
            permissionCallback.onGranted();
        }
    }

    String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("RPActivity", "onCreate: ");
        super.onCreate(savedInstanceState);
        ArrayList<String> permissionList = getIntent().getStringArrayListExtra("data_key");
        if (permissionList!=null) {
            permissions = permissionList.toArray(new String[permissionList.size()]);
        }
        // A missing or empty list closes the activity without calling the callback.
        if (permissions == null || permissions.length == 0){
            finish();
            return;
        }
        PermissionsActivity.startForResult(this, false, requestCode, permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode){
            // Decides from the actual permission state, not from resultCode or data. onGranted is
            // called only when none of the permissions is still missing.
            if (PermissionChecker.lacksPermissions(this, permissions)){
                if (callback != null) {
                    callback.onDenied();
                }
            }else {
                if (callback != null) {
                    callback.onGranted();
                }
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 延迟200毫秒再销毁页面
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public interface PermissionCallback{
        void onGranted();
        void onDenied();
    }
}
