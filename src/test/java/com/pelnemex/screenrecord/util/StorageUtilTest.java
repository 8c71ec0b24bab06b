/*
 * Checks where StorageUtil puts the app's record folder. It must sit under the first storage
 * volume StorageManager reports, exist as a directory, and contain SettingManager's default output
 * folder.
 */
package com.pelnemex.screenrecord.util;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.screenrecord.manager.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Test
    public void theRecordFolderLiesOnTheVolumeHoldingTheLogsAndHoldsTheDefaultOutFolder() throws Exception {
        // GlobalApplication.onCreate has filled the volumes and StorageUtil's paths
        String root = new File(StorageManager.getStoragePaths().get(0)).getCanonicalPath();
        // The volume's path is made canonical so that links and relative parts are resolved before
        // the string comparison with the path StorageUtil returns.
        String recordPath = StorageUtil.getSdScreenRecordPath();

        assertEquals(root + "/com.pelnemex/screenrecord/", recordPath);
        assertTrue(new File(recordPath).isDirectory());
        // The default output folder is the record path plus "record/".
        assertEquals(recordPath + "record/", SettingManager.getInstance().getOutFolder());
    }
}
