/*
 * Hosts SampleListFragment in a bare FragmentActivity and taps through it in one test: each menu
 * row must start its screen, Exit must stop FloatWindowService, kill the process and call
 * System.exit(0), and the update row must fetch a version file from a local SupportServer and show
 * the changelog dialog. Exit is caught by a temporary SecurityManager that records the status and
 * throws, so the test JVM survives; the update check needs real time, so the test polls the main
 * looper until a dialog appears.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.supportserver.SupportServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old menu fragment in a plain host: its entries, Exit and the manual update check. */
@RunWith(RobolectricTestRunner.class)
public class SampleListFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesOpenTheirScreensExitEndsTheAppAndUpdateOffersTheNewVersion() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SampleListFragment()).commitNow();
        assertEquals(Build.MODEL, ((TextView) host.findViewById(R.id.mainmenu_user_tv)).getText().toString());

        int[] entries = {R.id.mainmenu_feedback_layout, R.id.mainmenu_aboutus_layout, R.id.mainmenu_set_layout};
        Class<?>[] screens = {FeedBackActivity.class, AboutUsActivity.class, SettingActivity.class};
        // entries and screens are parallel arrays: tapping entries[i] must start screens[i].
        for (int i = 0; i < entries.length; i++) {
            host.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        host.findViewById(R.id.mainmenu_Scrol_layout).performClick();
        // Only the action is checked for this row, since it starts a view intent rather than one
        // with a component.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());

        // Exit ends the app: the floating service is stopped, the process killed and the VM exited
        final List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything, so installing the manager blocks nothing else; only
        // checkExit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing keeps System.exit from ending the VM; the exception unwinds out of
                // performClick and is caught below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.findViewById(R.id.mainmenu_exit_layout).performClick();
        } catch (SecurityException expected) {
            // the test VM goes on
        } finally {
            // Removed in finally so later code runs without the manager, even if the click throws
            // something other than the expected exception.
            System.setSecurityManager(null);
        }
        assertEquals(Arrays.asList(0), exits);
        // ShadowProcess records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // the manual check against the support server stand-in on 127.0.0.1
        File version = tmp.newFile("version.xml");
        // The changelog item is wrapped in CDATA so its HTML reaches the dialog's WebView
        // unchanged, as the loadData check below expects.
        Files.write(version.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>9.9.9</version>"
                + "<url>${server}/app.apk</url><changelog><item lang=\"en\"><![CDATA[<p>faster</p>]]></item>"
                + "</changelog></update>").getBytes("UTF-8"));
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), new byte[3000]);
        SupportServer server = new SupportServer(0, version, apk, tmp.newFolder("store"));
        try {
            // Points the update request at the local server before the tap.
            Protocol.POST_URL = server.url();
            host.findViewById(R.id.mainmenu_update_layout).performClick();
            Dialog dialog = null;
            // Polls for up to 20 s of wall time in 20 ms steps, draining the looper each pass,
            // because the fetch does not finish on the main looper alone; a dialog still null
            // after that makes the next line throw.
            for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            // The update dialog must use the overlay window type that MediaUtils reports.
            assertEquals(MediaUtils.getOverlayWindowType(), dialog.getWindow().getAttributes().type);
            assertEquals("<p>faster</p>",
                    shadowOf((WebView) dialog.findViewById(R.id.wv_update_changeinfo)).getLastLoadData().data);
            // (no download here: the old path saves to the storage the device's environment names)
            dialog.findViewById(R.id.bt_cancel).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            server.stop();
        }
    }
}
