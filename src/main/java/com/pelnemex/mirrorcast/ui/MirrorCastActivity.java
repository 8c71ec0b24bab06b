/*
 * Screen that drives mirroring: the play button starts the web service, begins multicast
 * announcements on two ports and opens a DeviceScanDialog, and the scanners stop when that dialog
 * is dismissed or the activity is destroyed. Which button shows follows the mirror servlet's
 * client count at creation and then DEVICE_CONNECT and DEVICE_DISCONNECT events from CastEventBus,
 * while the stop button and MEDIA_PROJECTION_STOP close all mirror clients. Button swaps are
 * posted to the main thread with a short delay so they can be requested from any thread.
 */
package com.pelnemex.mirrorcast.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mirrorcast.screencast.discovery.MulticastServer;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.mirrorcast.screencast.jetty.WebService;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.ActivityStack;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.MediaUtils;

/**
 * <pre>
 *     desc   : 镜像投屏界面
 * </pre>
 */
public class MirrorCastActivity extends AppCompatActivity {
    /**
     * Main-looper handler used only to post the delayed button swaps.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
    };

    // views
    private TextView helpText;
    private TextView step1Text;
    private ImageView playButton;
    private ImageView stopButton;

    //服务
    private MulticastServer primaryScanner;
    /**
     * Like the primary scanner, created once on first start and reused by later starts and stops.
     */
    private MulticastServer secondaryScanner;
    /**
     * Static, so it outlives this activity; it holds the IP of the last device picked in the scan
     * dialog and starts empty.
     */
    private static String remoteAddress = "";

    private CastEventBus.CastCallback<Object> castEventListener = new CastEventBus.CastCallback<Object>() {
        @Override
        public void onEvent(String event, Object data) {
            switch (event) {
                // Projection ending from outside this screen is handled the same way as the stop
                // button.
                case "MEDIA_PROJECTION_STOP":
                    Logger.d("MirrorCastActivity", "MEDIA_PROJECTION_STOP");
                    // The lock is the listener object itself, so it serialises stop requests
                    // arriving through this callback only.
                    synchronized (this) {
                        stopMirror();
                    }
                    break;
                case "DEVICE_CONNECT":
                    Logger.d("MirrorCastActivity", "DEVICE_CONNECT");
                    showStopUi();
                    break;
                case "DEVICE_DISCONNECT":
                    Logger.d("MirrorCastActivity", "DEVICE_DISCONNECT");
                    showPlayUi();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("MirrorCastActivity", "onCreate");
        setContentView(R.layout.activity_mirror_cast);
        // Registered in ActivityStack here and removed again in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        SettingManager.getInstance().setHaveNewFunction(this, false);
        initViews();
        // The initial state is read from the servlet before registering, so later changes arrive
        // as events.
        refreshCastState();
        CastEventBus.getInstance().register(castEventListener);
    }

    private void refreshCastState() {
        Log.d("MirrorCastActivity", "initModel");
        if (MirrorSocketServlet.getClients().size() > 0) {
            showStopUi();
        } else {
            showPlayUi();
        }
    }

    private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.title_tv);
        titleText.setText(R.string.cast_title);
        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithTransition();
            }
        });
        helpText = (TextView) findViewById(R.id.tv_help);
        step1Text = (TextView) findViewById(R.id.tv_step1);
        // Colours given words in the step-one text: for "Open PC client", "PC" starts at index 5
        // and gets a span over 5 to 7; only the first occurrence of each word is coloured.
        String step1Message = step1Text.getText().toString();
        SpannableStringBuilder styledText
                = new SpannableStringBuilder(step1Message);
        ForegroundColorSpan colorSpan =
                new ForegroundColorSpan(getResources().getColor(R.color.textcolor_clock_time_purple));
        String word = "PC";
        if (step1Message.contains(word)) {
            int wordStart = step1Message.indexOf(word);
            styledText.setSpan(colorSpan, wordStart,
                    wordStart + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        word = "r.screencaster.example";
        // A new span object is needed because setting the same span again on the builder would
        // move it off "PC" rather than add a second range.
        colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.textcolor_clock_time_purple));
        if (step1Message.contains(word)) {
            int wordStart = step1Message.indexOf(word);
            styledText.setSpan(colorSpan, wordStart,
                    wordStart + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        step1Text.setText(styledText);
        playButton = (ImageView) findViewById(R.id.iv_mirror_play);
        stopButton = (ImageView) findViewById(R.id.iv_mirror_stop);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help page path is built from the locale suffix returned by MediaUtils.
                Uri uri = Uri.parse(String.format("http://www.screencaster.example/%s/faq/how-to-use-android-recorder.html", MediaUtils.getLocaleSuffix()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MpHostForCastActivity.clearCallback();
                startMirror();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MpHostForCastActivity.clearCallback();
                stopMirror();
            }
        });
    }

    private void showPlayUi() {
        Logger.d("MirrorCastActivity", "showMirrorPlayUI");
        // Posted with a 50 ms delay on the main looper, so calls from bus threads work and, with
        // equal delays, the later call decides the final visibility.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
            }
        }, 50);
    }

    private void showStopUi() {
        Logger.d("MirrorCastActivity", "showMirrorStopUI");
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    //启动端口扫描
    private void startScan() {
        Logger.d("MirrorCastActivity", "startScan!");
        try {
            // Ports 4486 and 34486 get one announcer each; if the first throws, the second is not
            // started and the error is only logged.
            if (primaryScanner == null) {
                primaryScanner = new MulticastServer(getApplicationContext(), 4486);
            }
            primaryScanner.startSend();
            if (secondaryScanner == null) {
                secondaryScanner = new MulticastServer(getApplicationContext(), 34486);
            }
            secondaryScanner.startSend();
        } catch (Exception e) {
            Logger.e(e, "Start MulticastServer exception:");
        }
    }

    //停止端口扫描
    private void stopScan() {
        Logger.d("MirrorCastActivity", "stopScan!");
        if (primaryScanner != null) {
            primaryScanner.stopSend();
        }
        if (secondaryScanner != null) {
            secondaryScanner.stopSend();
        }
    }

    //开始镜像发现
    private void startMirror() {
        Logger.d("MirrorCastActivity", "startMirror");
        //通过Service启动服务，开始发现设别
        WebService.launch(getApplicationContext());
        //开始扫描
        startScan();
        DeviceScanDialog dialog = new DeviceScanDialog(MirrorCastActivity.this, new DeviceScanDialog.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(String name, String address) {
                // Only remembers the address; casting itself is started by the dialog's StartCast
                // message.
                remoteAddress = address;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("MirrorCastActivity", "onDismiss");
                // Dismissal of the dialog, by selection or by the user, ends the announcements.
                stopScan();
            }
        });
        dialog.show();
    }

    //停止镜像
    private void stopMirror() {
        Logger.d("MirrorCastActivity", "stopMirror");
        // Closing clients runs on a background task; when none are connected only the play button
        // is restored.
        if (MirrorSocketServlet.getClients().size() > 0) {
            // 在子线程停止镜像
            TaskExecutor.getDefault().execute(new Runnable() {
                @Override
                public void run() {
                    MirrorSocketServlet.closeClients();
                }
            });
        } else {
            showPlayUi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        // Unregistering stops bus events from posting view changes for a finished activity.
        CastEventBus.getInstance().unregister(castEventListener);
        // a scan dialog still showing never reports its dismissal
        stopScan();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeWithTransition();
    }

    protected void closeWithTransition() {
        finish();
        // Applied right after finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.sm_translate_left_in, R.anim.sm_translate_right_out);
    }
}
