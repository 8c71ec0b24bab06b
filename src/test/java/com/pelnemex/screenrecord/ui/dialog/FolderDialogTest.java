/*
 * Exercises FolderDialog against real folders under external storage. The dialog opens at the save
 * directory from SettingManager, lists only subfolders of the current path, and moves into a
 * folder when its row is clicked. Its add button opens a naming dialog that creates the folder and
 * moves into it. Confirming the main dialog writes the current path back as the save directory and
 * calls the callback once. A name taken by a plain file cannot become a folder, so a toast is
 * shown and the path stays where it was.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The old folder picker, with its add-folder NormalDialog. */
@RunWith(RobolectricTestRunner.class)
public class FolderDialogTest {
    /**
     * Built once per test instance so that both dialogs and the settings writes share one host
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each callback is stored as "type:obj" so that a single equality check covers both the count
     * and the arguments.
     */
    private final List<String> picked = new ArrayList<>();

    @Test
    public void walksFoldersMakesOneAndSavesIt() {
        // it opens at the save folder the app has read from its settings
        FolderDialog opened = new FolderDialog(activity, null);
        opened.show();
        assertEquals(SettingManager.getInstance().getSaveDirectory(),
                ((TextView) opened.findViewById(R.id.dialog_path_tv)).getText().toString());
        opened.dismiss();

        // the device's app folder (the default comes from the device's environment)
        File root = new File(Environment.getExternalStorageDirectory(), "com.pelnemex/screenrecord/record");
        SettingManager.getInstance().setSaveDirectory(activity, root.getPath());
        // mkdirs creates the whole chain from external storage down to trips, and it returns true
        // only if trips did not already exist.
        assertTrue(new File(root, "trips").mkdirs());
        FolderDialog dialog = new FolderDialog(activity, new FolderDialog.CallBackInterface() {
            @Override
            public void callback(int type, Object obj) {
                picked.add(type + ":" + obj);
            }
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_Listview);
        // The adapter holds folder names, not full paths, and trips is the only entry.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("trips", list.getAdapter().getItem(0));
        // A null view is enough here; only the position selects the folder entered.
        list.performItemClick(null, 0, 0);
        TextView path = (TextView) dialog.findViewById(R.id.dialog_path_tv);
        assertEquals(new File(root, "trips").getAbsolutePath(), path.getText().toString());

        dialog.findViewById(R.id.add_folder_img).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        // The name field is the first child of the naming dialog's middle layout.
        RelativeLayout middle = (RelativeLayout) name.findViewById(R.id.dialog_LinearLayout);
        ((EditText) middle.getChildAt(0)).setText("day1");
        name.findViewById(R.id.dialog_ok_btn).performClick();
        File made = new File(root, "trips/day1");
        assertTrue(made.isDirectory());
        assertFalse(name.isShowing());
        // After creating day1 the picker moved into it, so the path label follows the new folder.
        assertEquals(made.getAbsolutePath(), path.getText().toString());

        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(made.getAbsolutePath(), SettingManager.getInstance().getSaveDirectory());
        // The callback fired once, with type 1000, only when the main dialog was confirmed.
        assertEquals(Arrays.asList("1000:"), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFolderThatCannotBeMadeIsNotEntered() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "com.pelnemex/screenrecord/record");
        SettingManager.getInstance().setSaveDirectory(activity, root.getPath());
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(root.mkdirs() || root.isDirectory());
        // A plain file named notes occupies the name, so a folder named notes cannot be made
        // there.
        assertTrue(new File(root, "notes").createNewFile());
        FolderDialog dialog = new FolderDialog(activity, null);
        dialog.show();

        dialog.findViewById(R.id.add_folder_img).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) ((RelativeLayout) name.findViewById(R.id.dialog_LinearLayout)).getChildAt(0)).setText("notes");
        name.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(activity.getString(R.string.sdcard_cannot_write), ShadowToast.getTextOfLatestToast());
        // On failure the label still shows the save directory it opened at; the picker did not
        // move.
        assertEquals(SettingManager.getInstance().getSaveDirectory(), ((TextView) dialog.findViewById(R.id.dialog_path_tv)).getText().toString());
    }
}
