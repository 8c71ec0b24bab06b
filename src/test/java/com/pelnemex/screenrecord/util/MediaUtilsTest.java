/*
 * Checks two MediaUtils helpers against files in a temporary folder: choosing a free file name
 * next to a taken one, and writing a bitmap to a path.
 */
package com.pelnemex.screenrecord.util;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aTakenNameGetsTheFirstFreeNumber() throws Exception {
        File clip = new File(dir.getRoot(), "clip.mp4");
        // A free name is returned unchanged. Once it is taken, "(1)" is put before the extension,
        // and if that is also taken the number rises to 2.
        assertEquals(clip.getAbsolutePath(), MediaUtils.getNewFileName(clip));
        clip.createNewFile();
        assertEquals(new File(dir.getRoot(), "clip(1).mp4").getAbsolutePath(), MediaUtils.getNewFileName(clip));
        new File(dir.getRoot(), "clip(1).mp4").createNewFile();
        assertEquals(new File(dir.getRoot(), "clip(2).mp4").getAbsolutePath(), MediaUtils.getNewFileName(clip));
    }

    @Test
    public void aBitmapSavedWithRecycleWhenFinishedIsRecycled() {
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String path = new File(dir.getRoot(), "shot.png").getAbsolutePath();
        // The returned value is the path written to. The file must have content and, because the
        // last argument is true, the bitmap must be recycled afterwards.
        assertEquals(path, MediaUtils.saveBitmap(shot, null, false, path, true));
        assertTrue(new File(path).length() > 0);
        assertTrue(shot.isRecycled());
    }
}
