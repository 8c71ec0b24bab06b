/*
 * Tests UpdateManager.checkUpdateIfDue against a local SupportServer that serves a version file
 * and an APK from a temporary folder. setUp points Protocol.POST_URL at the server, resets the
 * last check time to 0 so a check is due, and starts a bare Activity. Each test writes the version
 * it wants served, calls the check, then either polls the main looper with until() for a dialog or
 * started intent, or joins the UpdateHelper threads with awaitChecks(). checkStarted() reports
 * whether a receiver for the update action is registered, meaning a check is still in progress.
 * tearDown stops the server and restores the locale.
 */
package com.pelnemex.screenrecord.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.melvovan.client.update.UpdateHelper;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.util.StorageUtil;
import com.pelnemex.supportserver.SupportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The automatic update check of the home screen against the support server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * One hour in milliseconds, used to place the last check 11 or 13 hours back.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SupportServer server;
    private File versionXml;
    private File apk;
    private Activity activity;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        versionXml = tmp.newFile("version.xml");
        apk = tmp.newFile("app.apk");
        // Only the file's length matters later, when it is compared with the downloaded copy.
        Files.write(apk.toPath(), new byte[30000]);
        server = new SupportServer(0, versionXml, apk, tmp.newFolder("store"));
        // Sends the client's requests to this test's server instead of the configured one.
        Protocol.POST_URL = server.url();
        // A last check at time 0 lies far more than twelve hours back, so the first call in each
        // test is due.
        SettingManager.getInstance().setLastCheckUpdateTime(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    private void serveVersion(String version) throws Exception {
        // The changelog has an English and a French item; under a French default locale the dialog
        // must show the French one.
        Files.write(versionXml.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + version
                + "</version><url>${server}/app.apk</url><changelog>"
                + "<item lang=\"en\"><![CDATA[<p>faster</p>]]></item>"
                + "<item lang=\"fr\"><![CDATA[<p>plus rapide</p>]]></item></changelog></update>").getBytes("UTF-8"));
    }

    /** Runs the main looper until the worker's answer gives a result (20 s at most). */
    private static <T> T until(Callable<T> result) throws Exception {
        // Polls every 20 ms and idles the main looper each round, so messages the worker posted
        // are handled. The test fails after 20 s without an answer.
        long end = System.currentTimeMillis() + 20000;
        T t;
        while ((t = result.call()) == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return t;
    }

    /** Waits for the helper's check threads, then runs the messages they sent. */
    private static void awaitChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches UpdateHelper itself and any nested or anonymous thread class declared in it,
            // and joins each one for at most 20 s.
            if (t.getClass().getName().startsWith(UpdateHelper.class.getName())) {
                t.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checkStarted() {
        // A registered receiver for the update action means a check or download started and has
        // not finished.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.pelnemex.notifications.update.intent.action")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newerVersionShowsChangeLogAndUpdateInstallsTheDownload() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        serveVersion("9.9.9");
        UpdateManager.checkUpdateIfDue(activity);
        Dialog dialog = until(new Callable<Dialog>() {
            public Dialog call() {
                return ShadowDialog.getLatestDialog();
            }
        });
        // The title is update_tip followed by " (v" + served version + ")".
        assertEquals(activity.getString(R.string.update_tip) + " (v9.9.9)",
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("<p>plus rapide</p>",
                shadowOf((WebView) dialog.findViewById(R.id.wv_update_log)).getLastLoadData().data);

        dialog.findViewById(R.id.bt_update).performClick();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification is read under id 106, the same id later checked for the
        // finished text. A maximum of 100 means progress is shown in percent.
        ShadowNotification progress = shadowOf(shadowOf(nm).getNotification(106));
        assertEquals(100, progress.getMax());
        Intent install = until(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved as upgrade.apk under the screen record folder, with exactly the served
        // length.
        assertEquals(apk.length(), new File(StorageUtil.getSdScreenRecordPath(), "upgrade.apk").length());
        assertEquals(activity.getString(R.string.update_complete),
                shadowOf(shadowOf(nm).getNotification(106)).getContentText().toString());

        // tapping the finished notification opens the installer again; then nothing listens any more
        shadowOf(nm).getNotification(106).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the final tap no update receiver stays registered.
        assertFalse(checkStarted());
    }

    @Test
    public void noNewerVersionStaysSilentAndStoresTheCheckTime() throws Exception {
        // Serving the app's own version means nothing newer is available.
        serveVersion(GlobalApplication.getVersionName());
        long before = System.currentTimeMillis();
        UpdateManager.checkUpdateIfDue(activity);
        // The check time is stored when the call is made, before any answer comes back.
        assertTrue(SettingManager.getInstance().getLastCheckUpdateTime() >= before);
        awaitChecks();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        // the finished check leaves no receiver behind
        assertFalse(checkStarted());
    }

    @Test
    public void insideTwelveHoursOrOfflineNothingIsSent() {
        SettingManager settings = SettingManager.getInstance();
        // 11 hours is inside the 12-hour wait, so no check starts and the stored time stays
        // unchanged.
        long lastCheck = System.currentTimeMillis() - 11 * HOUR;
        settings.setLastCheckUpdateTime(lastCheck);
        UpdateManager.checkUpdateIfDue(activity);
        assertEquals(lastCheck, settings.getLastCheckUpdateTime());
        assertFalse(checkStarted());

        lastCheck -= 2 * HOUR;
        settings.setLastCheckUpdateTime(lastCheck);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile and no Wi-Fi network info the device counts as offline. A last check 13
        // hours back still sends nothing and keeps its time.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        UpdateManager.checkUpdateIfDue(activity);
        assertEquals(lastCheck, settings.getLastCheckUpdateTime());
        assertFalse(checkStarted());
    }

    @Test
    public void checksAfterTwelveHoursAndWhenTheLastCheckLiesAhead() throws Exception {
        SettingManager settings = SettingManager.getInstance();
        settings.setLastCheckUpdateTime(System.currentTimeMillis() - 13 * HOUR);
        UpdateManager.checkUpdateIfDue(activity);
        assertTrue(checkStarted());
        long checked = settings.getLastCheckUpdateTime();
        // A check that runs stores the current time.
        assertTrue(System.currentTimeMillis() - checked < HOUR);

        // a check time ahead of the clock counts as never checked
        settings.setLastCheckUpdateTime(System.currentTimeMillis() + HOUR);
        UpdateManager.checkUpdateIfDue(activity);
        // The time in the future is replaced by one that is not ahead of the clock.
        assertTrue(settings.getLastCheckUpdateTime() <= System.currentTimeMillis());
        // Lets the started checks finish before tearDown stops the server.
        awaitChecks();
    }
}
