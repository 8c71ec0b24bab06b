/*
 * Sends feedback from the feedback screen to a SupportServer on the local host, then reads what
 * the server stored. Each test gets a fresh temporary store folder and server, points
 * Protocol.POST_URL at it, builds the activity and fills the delegate's email, title and content
 * fields; tearDown stops the server. send() presses the button and pumps the main looper until the
 * delegate's isSending flag clears. The tests check the stored JSON, the log attachment, the toast
 * and whether the screen finishes.
 */
package com.pelnemex.screenrecord.activity;

import android.os.Looper;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.delegate.FeedbackDelegate;
import com.pelnemex.supportserver.SupportServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sending feedback from the feedback screen to the support server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SupportServer server;
    private File store;
    private FeedBackActivity activity;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        server = new SupportServer(0, tmp.newFile("version.xml"), null, store);
        Protocol.POST_URL = server.url();
        activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        FeedbackDelegate d = activity.delegate;
        d.emailEdit.setText("user@example.com");
        d.titleEdit.setText("Pause");
        d.contentEdit.setText("It stops after pausing");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Presses send and runs the main looper until the delegate has the answer (20 s at most). */
    private void send(int presses) throws Exception {
        FeedbackDelegate d = activity.delegate;
        // Each press calls the click handler directly; with two presses the second one arrives
        // while the first send is still in flight.
        for (int i = 0; i < presses; i++) {
            activity.findViewById(R.id.feedback_send_btn).performClick();
        }
        long end = System.currentTimeMillis() + 20000;
        // Sleeping alone would not clear isSending, because the result reaches the delegate
        // through the main looper. The deadline fails the test after 20 s instead of hanging it.
        while (d.isSending) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String stored(String name) throws Exception {
        return new String(Files.readAllBytes(new File(store, name).toPath()), "UTF-8");
    }

    @Test
    @Config(qualifiers = "b+zh+Hans+CN")
    public void sendsWithTheRunningLog() throws Exception {
        // Written to the app log before sending, so the attached running log can be searched for
        // this exact line.
        Logger.info("FeedBackActivityTest", "log line 7431");
        send(1);
        // The first submission is stored as 3-1.json with its running log beside it as
        // 3-1-running_log.txt; the double-press test checks that no 3-2.json appears.
        JSONObject json = new JSONObject(stored("3-1.json"));
        assertEquals("user@example.com", json.getString("contact"));
        // Title and content are joined with a newline into the single description field.
        assertEquals("Pause\nIt stops after pausing", json.getString("description"));
        // the locale as Android 7+ names it: zh_CN_#Hans
        assertEquals("ChineseSimplified", json.getString("app_language"));
        assertTrue(stored("3-1-running_log.txt").contains("log line 7431"));
        assertEquals(activity.getString(R.string.feedback_send_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "da")
    public void sendsWithoutTheLogWhenSwitchedOff() throws Exception {
        // Clicking the log row switches the attachment off, so the store must hold only the JSON
        // file afterwards.
        activity.findViewById(R.id.feedback_log_layout).performClick();
        send(1);
        JSONObject json = new JSONObject(stored("3-1.json"));
        assertEquals("user@example.com", json.getString("contact"));
        assertEquals("Danish", json.getString("app_language"));
        assertEquals(1, store.list().length);
        assertEquals(activity.getString(R.string.feedback_send_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondPressWhileSendingSendsNothing() throws Exception {
        send(2);
        // A single toast means the second press produced no second send result.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(new File(store, "3-2.json").exists());
    }

    @Test
    public void serverDownShowsFailure() throws Exception {
        // Stopping the server before sending makes the post fail, so the failure toast must show
        // and the screen must stay open for another try.
        server.stop();
        send(1);
        assertEquals(activity.getString(R.string.feedback_send_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
