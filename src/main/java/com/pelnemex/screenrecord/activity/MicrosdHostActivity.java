/*
 * Asks the user to grant lasting write access to a removable storage volume through the Storage
 * Access Framework, and hands the answer back through the static authState field. applyMicrosdAuth
 * starts this activity with extra "Bundle_Key" set to 1 and then blocks its own thread, polling
 * authState. onCreate shows an ExtSdDialog. Cancel sets NO. Confirm opens the system tree picker,
 * and onActivityResult checks the chosen tree, persists its permission and URI, and sets YES or
 * NO. The static authInProgress flag stops a second flow from starting until onStop clears it.
 */
package com.pelnemex.screenrecord.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.dialog.ExtSdDialog;

/**
 * 获取sdcard权限 今后每次可直接写入
 */
public class MicrosdHostActivity extends Activity {
    /**
     * NORMAL means no answer yet. It is written by the dialog and onActivityResult on the main
     * thread, and read by the polling loop in applyMicrosdAuth.
     */
    public static AuthState authState = AuthState.NORMAL;

    /**
     * Static so it also blocks a new instance while another flow is running. It is set in onCreate
     * and cleared in onStop.
     */
    private static boolean authInProgress = false;

    public enum AuthState {
        NORMAL,
        YES,
        NO
    }

    public MicrosdHostActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);

        // A missing extra reads as -1. Only the value 1 sent by applyMicrosdAuth starts the flow.
        int requestType = getIntent().getIntExtra("Bundle_Key", -1);
        if (requestType != 1) {
            //非sd卡授权请求，退出
            closeActivity();
            return;
        }

        // Closes without touching authState, so a poller waiting on this request only gets an
        // answer if another running flow sets one.
        if (!isAuthSupported() || authInProgress){
            closeActivity();
            return;
        }
        authInProgress = true;

        //显示授权弹框
        showAuthDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the intent returned by getIntent. The flow is not restarted for the new
        // request.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * 界面不可见后，重置授权流程标记
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared whenever the activity stops, so a later request can open a new flow even if this
        // one never answered.
        authInProgress = false;
    }

    private void showAuthDialog(){
        // 显示sdcard授权说明对话框
        final ExtSdDialog dialog = new ExtSdDialog(this);
        // Refusing in the dialog counts as a final NO, and the picker is never opened.
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authState = AuthState.NO;
                closeActivity();
            }
        });
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isAuthSupported()) {
                    openDocumentTree();
                }else {
                    closeActivity();
                }
            }
        });
        dialog.show();
    }

    @SuppressLint("InlinedApi")
    private void openDocumentTree() {
        Intent intent;

        try {
            // The result comes back with request code 1. If no app can handle the picker, only a
            // toast is shown and authState keeps its value.
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Logger.error(e, "OPEN_DOCUMENT_TREE fail");
            Toast.makeText(getApplicationContext(), R.string.extsd_auth_not_support, Toast.LENGTH_SHORT).show();
            closeActivity();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = data.getData();
                // A tree URI path has the form "/tree/<volume id>:<sub path>", and the checks
                // below work on that string.
                String treeUriPath = treeUri == null ? null : treeUri.getPath();
                Logger.info("onActivityResult uri:" + treeUri);
                Logger.info("onActivityResult path:" + treeUriPath);

                if (treeUri == null || treeUriPath == null) {
                    authState = AuthState.NO;
                    onAuthFailed();
                    return;
                }

                // "primary:" is the root of the built-in shared storage rather than a removable
                // card, so picking it is treated as a refusal.
                if (treeUriPath.equals("/tree/primary:")) {
                    authState = AuthState.NO;
                    onAuthFailed();
                    return;
                }

                // Only a volume root is accepted. "/tree/XXXX-XXXX:" passes, while a subfolder
                // such as "/tree/XXXX-XXXX:Movies" fails.
                if (!treeUriPath.endsWith(":")) {
                    authState = AuthState.NO;
                    onAuthFailed();
                    return;
                }

                // Keeps only the read/write bits the picker actually granted, because
                // takePersistableUriPermission accepts only those. Persisting the grant lets the
                // app write to the tree after a restart without asking again.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // 持久化该目录的读写权限
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                FileUtils.saveTreeUri(getApplication(), treeUri);

                Toast.makeText(this, R.string.extsd_auth_succeed, Toast.LENGTH_SHORT).show();
                // YES is set only after the grant and URI are stored, so a poller that returns
                // true sees them already saved.
                authState = AuthState.YES;
                Logger.info("onActivityResult getPersistedUriPermissions():" + getContentResolver().getPersistedUriPermissions());
            } else {
                // A cancelled picker, or RESULT_OK without data, also counts as a refusal.
                authState = AuthState.NO;
                onAuthFailed();
                return;
            }
        }
        closeActivity();
    }

    private void onAuthFailed() {
        Toast.makeText(this, R.string.extsd_auth_fail, Toast.LENGTH_SHORT).show();
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * 申请sdcard权限
     * @return
     */
    public static boolean applyMicrosdAuth() {
        // Uses the application context with NEW_TASK, since the caller may have no activity.
        Intent intent = new Intent(GlobalApplication.getAppContext(), MicrosdHostActivity.class);
        intent.putExtra("Bundle_Key", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApplication.getAppContext().startActivity(intent);

        // Reset before polling, so an answer left over from an earlier call is not returned.
        authState = AuthState.NORMAL;
        long totalTime = 20000;
        long waitTime = 500;
        // Checks every 500 ms while totalTime is 20000 down to 0, i.e. 41 sleeps, about 20.5 s. An
        // interrupt is only logged and polling goes on. With no answer by then it returns false.
        while (totalTime >= 0) {
            totalTime -= waitTime;
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // NORMAL only logs and keeps waiting. YES and NO end the wait.
            if (authState.equals(AuthState.NORMAL)) {
                Logger.info("MicrosdHostActivity", "applyMicrosdAuthActivity result:" + authState) ;
            } else if (authState.equals(AuthState.YES)){
                return true;
            }else if (authState.equals(AuthState.NO)){
                return false;
            }else {
                return true;
            }
        }
        return false;
    }

    /**
     * @return sdcard授权需要系统在5.0以上
     */
    public static boolean isAuthSupported(){
        // OPEN_DOCUMENT_TREE and persistable tree permissions exist from API 21 (Lollipop).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
