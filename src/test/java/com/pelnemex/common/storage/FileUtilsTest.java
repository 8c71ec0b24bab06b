/*
 * Runs FileUtils over plain java.io paths inside a temporary folder: nested folder creation, a
 * write probe, copying, renaming, size totals and recursive deletion. Each step works on the files
 * the one before left behind, so the steps cannot be reordered freely.
 */
package com.pelnemex.common.storage;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void plainPathsAreHandledWithJavaIo() throws Exception {
        File root = tmp.newFolder("record");
        File folder = new File(root, "a/b");
        assertTrue(FileUtils.mkdirs(context, folder));
        assertTrue(folder.isDirectory());

        // SetPathActivity's probe: created by canWrite, removed by deleteTestFile
        File probe = new File(folder, "123.mp4");
        // canWrite is expected to leave the probe file on disk, which is why deleteTestFile has to
        // follow it.
        assertTrue(FileUtils.canWrite(context, probe));
        assertTrue(probe.exists());
        FileUtils.deleteTestFile(context, probe);
        assertFalse(probe.exists());

        File clip = new File(folder, "clip.mp4");
        Files.write(clip.toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        File copy = new File(folder, "copy.mp4");
        assertTrue(FileUtils.copyFile(context, clip, copy));
        assertEquals("12345", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        File lost = new File(folder, "lost.mp4");
        // A missing source makes copyFile return false and must not leave an empty destination
        // file behind.
        assertFalse(FileUtils.copyFile(context, new File(folder, "missing.mp4"), lost));
        assertFalse(lost.exists());

        File trip = new File(folder, "trip.mp4");
        // After the rename, a/b holds clip.mp4 and trip.mp4, five bytes each.
        assertTrue(FileUtils.renameFile(context, copy, trip));
        assertFalse(copy.exists());
        assertTrue(trip.exists());

        // GlobalApplication.moveRecordFiles: size of the old folder, then delete with contents
        assertEquals(0, FileUtils.getFileSize(root, false));
        // Only the recursive count reaches the two files in a/b, 5 + 5 = 10; the call with false
        // sees just folder a directly under root and gives 0.
        assertEquals(10, FileUtils.getFileSize(root, true));
        assertTrue(FileUtils.deleteFile(root, true));
        assertFalse(root.exists());
    }
}
