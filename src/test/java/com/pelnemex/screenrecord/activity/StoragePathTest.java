/*
 * Tests choosing the recording output folder on a device with two volumes. setUp makes temporary
 * "phone" and "sd" roots and hands StorageManager a context whose getExternalFilesDirs returns app
 * directories under those roots. It then initializes the shared SettingManager, so both activities
 * see the two volumes. Tests drive MainPathActivity (the volume list) and SetPathActivity (the
 * folder browser) through Robolectric, checking visible marks, started intents, activity results
 * and the stored out folder. tearDown puts StorageManager back on the plain application because
 * its state is static.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the output folder: the volume screen (phone memory / SD card) and the folder browser.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePathTest {
    /**
     * Gives every test a fresh root, deleted afterwards, so folders made by one test never show up
     * in another's listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance the activities read, so an out folder set here is what the screens show,
     * and what they store can be read back here.
     */
    private final SettingManager settings = SettingManager.getInstance();
    private File phone;
    private File sd;

    @Before
    public void setUp() throws Exception {
        phone = tmp.newFolder("phone");
        sd = tmp.newFolder("sd");
        // a phone with an SD card
        StorageManager.init(new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // Only paths are returned; nothing is created under them. The screens must work
                // back from these app directories to the volume roots, which the browser intent's
                // path (phone.getPath(), sd.getPath()) proves.
                return new File[]{new File(phone, "Android/data/p/files"), new File(sd, "Android/data/p/files")};
            }
        });
        settings.init(app);
    }

    @After
    public void tearDown() {
        // Re-initializing with the real application replaces the wrapper kept by the static
        // StorageManager.
        StorageManager.init(app);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Starts the browser the way MainPathActivity does, with type 0 and a root path. setup() runs
     * create, start and resume, so the list is filled before this returns.
     */
    private SetPathActivity browse(File root) {
        Intent start = new Intent(app, SetPathActivity.class).putExtra("type", 0).putExtra("path", root.getPath());
        return Robolectric.buildActivity(SetPathActivity.class, start).setup().get();
    }

    @Test
    public void theVolumeHoldingTheOutFolderIsCheckedAndTheBrowserAnswerMovesTheMark() {
        // An out folder on the SD volume, with a trailing slash. The SD row must be checked, and
        // the button text is dialog_folder followed by this path unchanged.
        settings.setOutFolder(app, sd.getPath() + "/Movies/");
        MainPathActivity a = Robolectric.buildActivity(MainPathActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.external_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.checked_img_ex).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.checked_img_in).getVisibility());
        assertEquals(a.getString(R.string.dialog_folder) + sd.getPath() + "/Movies/", text(a, R.id.savePath_btn));

        a.findViewById(R.id.internal_layout).performClick();
        // A click only starts the browser for that volume. The check mark moves only when the
        // browser's answer comes back, below.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(SetPathActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(0, browser.getIntExtra("type", -1));
        assertEquals(phone.getPath(), browser.getStringExtra("path"));
        // Feeds back a browser result under the screen's own request code. The path has no
        // trailing slash, and the button then shows it as it came.
        shadowOf(a).receiveResult(browser, MainPathActivity.requestCode,
                new Intent().putExtra("path", phone.getPath() + "/DCIM").putExtra("type", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.checked_img_in).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.checked_img_ex).getVisibility());
        assertEquals(a.getString(R.string.dialog_folder) + phone.getPath() + "/DCIM", text(a, R.id.savePath_btn));

        // a writable SD card root is browsed the same way
        a.findViewById(R.id.external_layout).performClick();
        browser = shadowOf(a).getNextStartedActivity();
        // The SD volume is browsed with type 1, the phone volume with type 0.
        assertEquals(1, browser.getIntExtra("type", -1));
        assertEquals(sd.getPath(), browser.getStringExtra("path"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aNewFolderBecomesTheOutFolder() {
        // Of these three folders the hidden ".thumbnails" is not listed, so the list holds two
        // entries, with Movies at position 1.
        new File(phone, "Movies").mkdirs();
        new File(phone, "DCIM").mkdirs();
        new File(phone, ".thumbnails").mkdirs();
        SetPathActivity a = browse(phone);
        ListView folders = (ListView) a.findViewById(R.id.savePath_list);
        // At a volume root the title shows the volume's name, not the folder's name.
        assertEquals(a.getString(R.string.phone_memory), text(a, R.id.title_tv));
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals(new File(phone, "Movies"), folders.getAdapter().getItem(1));
        // The view argument may be null here; position 1 opens Movies, whose name becomes the
        // title.
        folders.performItemClick(null, 1, 1);
        assertEquals("Movies", text(a, R.id.title_tv));

        a.findViewById(R.id.add_folder).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The name field is the first child of the add dialog's content layout.
        EditText name = (EditText) ((ViewGroup) add.findViewById(R.id.dialog_LinearLayout)).getChildAt(0);
        // the name field's text is as large as the dimension says, at any density
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen.add_dialog_edit_textSize), name.getTextSize(), 0.5f);
        name.setText("Clips");
        add.findViewById(R.id.dialog_ok_btn).performClick();
        // Confirming closes the dialog, creates the folder inside the current one and moves the
        // browser into it.
        assertFalse(add.isShowing());
        assertTrue(new File(phone, "Movies/Clips").isDirectory());
        assertEquals("Clips", text(a, R.id.title_tv));

        a.findViewById(R.id.savePath_btn).performClick();
        String chosen = new File(phone, "Movies/Clips").getPath();
        // The stored out folder ends with a slash, while the result's "path" extra carries none.
        // The result code is MainPathActivity.requestCode, not RESULT_OK.
        assertEquals(chosen + "/", settings.getOutFolder());
        assertEquals(MainPathActivity.requestCode, shadowOf(a).getResultCode());
        assertEquals(chosen, shadowOf(a).getResultIntent().getStringExtra("path"));
        assertTrue(a.isFinishing());
        // Choosing a folder must leave nothing inside it, so any write check the browser makes
        // cleans up after itself.
        assertEquals(0, new File(phone, "Movies/Clips").list().length);
    }

    @Test
    public void aFolderThatCannotBeWrittenIsRefused() {
        // The folder exists when the browser builds its list, then is deleted underneath it.
        // Position 0 still shows it, but choosing it must fail.
        File gone = new File(phone, "Removed");
        gone.mkdirs();
        settings.setOutFolder(app, phone.getPath() + "/");
        SetPathActivity a = browse(phone);
        gone.delete();
        ((ListView) a.findViewById(R.id.savePath_list)).performItemClick(null, 0, 0);
        a.findViewById(R.id.savePath_btn).performClick();
        assertEquals(a.getString(R.string.sdcard_cannot_write), ShadowToast.getTextOfLatestToast());
        // A refused choice leaves the earlier out folder stored and the browser open.
        assertEquals(phone.getPath() + "/", settings.getOutFolder());
        assertFalse(a.isFinishing());

        // back climbs to the root, and leaves there
        a.findViewById(R.id.back_layout).performClick();
        assertFalse(a.isFinishing());
        // The first back left "Removed" for the root; a back at the root finishes the browser.
        a.findViewById(R.id.back_layout).performClick();
        assertTrue(a.isFinishing());
    }
}
