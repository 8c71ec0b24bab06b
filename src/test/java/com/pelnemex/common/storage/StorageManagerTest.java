/*
 * Checks how StorageManager turns the app's external files folders into volume roots: each path is
 * cut back to the part before Android/data, and every root after the first is reported as an SD
 * card. A second init with the Robolectric application checks that an app subfolder it creates
 * lies under the single root found.
 */
package com.pelnemex.common.storage;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void volumeRootsComeFromTheAppFilesFoldersAndHoldTheAppDirs() {
        StorageManager.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // The null middle entry is expected to be skipped, leaving two roots in their
                // original order.
                return new File[]{new File("/storage/emulated/0/Android/data/p/files"), null,
                        new File("/storage/1A2B-3C4D/Android/data/p/files")};
            }
        });
        assertEquals(Arrays.asList("/storage/emulated/0", "/storage/1A2B-3C4D"), StorageManager.getStoragePaths());
        assertEquals(Collections.singletonList("/storage/1A2B-3C4D"), StorageManager.getSdCardPaths());

        // StorageUtil picks the volume that holds the Logs folder; it must be one of the roots
        Application app = RuntimeEnvironment.getApplication();
        StorageManager.init(app);
        List<String> roots = StorageManager.getStoragePaths();
        assertEquals(1, roots.size());
        File logs = StorageManager.getAppSubDir(app, "Logs");
        assertTrue(logs.isDirectory());
        // The trailing slash stops a sibling folder whose name merely starts with the root path
        // from passing the check.
        assertTrue(logs + " on " + roots, logs.getAbsolutePath().startsWith(roots.get(0) + "/"));
        assertTrue(StorageManager.getSdCardPaths().isEmpty());
    }
}
