/*
 * Tests the SD card access grant screen. grant() starts MicrosdHostActivity, confirms its dialog
 * and checks that the tree picker opened. It returns the given data as RESULT_OK and destroys the
 * screen, leaving the outcome in the static authState and in a toast. A tree URI with read and
 * write flags must give YES and a persisted permission, and an answer without data must give NO.
 * The second test calls applyMicrosdAuth from a worker thread, builds the screen it starts, leaves
 * the prompt unanswered and expects false.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicrosdHostActivityTest {

    /**
     * The same application the activities run in, so its start queue, toasts and content resolver
     * reflect their work.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the grant screen, confirms its dialog and answers the folder picker with data. */
    private MicrosdHostActivity grant(Intent data) {
        Intent start = new Intent(app, MicrosdHostActivity.class).putExtra("Bundle_Key", 1);
        ActivityController<MicrosdHostActivity> controller = Robolectric.buildActivity(MicrosdHostActivity.class, start).setup();
        MicrosdHostActivity a = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
        // Answering the picker with RESULT_OK and data drives the screen's result handling, which
        // must end by finishing the screen.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, data);
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        return a;
    }

    @Test
    public void theSdCardRootIsGrantedAndAnAnswerWithoutAFolderFails() {
        Uri root = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
        grant(new Intent().setData(root).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // authState is static, so a later grant in the same test overwrites it; each check reads
        // it right after its own grant call.
        assertEquals(MicrosdHostActivity.AuthState.YES, MicrosdHostActivity.authState);
        assertEquals(app.getString(R.string.extsd_auth_succeed), ShadowToast.getTextOfLatestToast());
        // The first persisted permission must be the root URI, so the screen took a persistable
        // grant from the flags the picker answer carried.
        assertEquals(root, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // An empty Intent carries no tree URI, so the grant must fail and set the state to NO.
        grant(new Intent());
        assertEquals(MicrosdHostActivity.AuthState.NO, MicrosdHostActivity.authState);
        assertEquals(app.getString(R.string.extsd_auth_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPromptLeftUnansweredIsNoGrant() throws Exception {
        // a write to the card asks from a worker; the prompt shows and the user does not answer
        FutureTask<Boolean> ask = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() {
                return MicrosdHostActivity.applyMicrosdAuth();
            }
        });
        new Thread(ask).start();
        Intent start = null;
        // Polls for at most 100 × 20 ms = 2 s until the worker has started the grant screen
        // through the application.
        for (int i = 0; i < 100 && start == null; i++) {
            Thread.sleep(20);
            start = shadowOf(app).getNextStartedActivity();
        }
        Robolectric.buildActivity(MicrosdHostActivity.class, start).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Waits at most 30 s for the call to return; false means an unanswered prompt counts as no
        // grant, and a timeout fails the test instead of hanging it.
        assertFalse(ask.get(30, TimeUnit.SECONDS));
    }
}
