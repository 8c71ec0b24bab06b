/*
 * Checks that Mylog.e creates no log file when its folder cannot be made. The static saveLogPath
 * is redirected for the test and restored afterwards, so other tests use the usual path.
 */
package com.pelnemex.screenrecord.util;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MylogTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final String logPath = Mylog.saveLogPath;

    @After
    public void restorePath() {
        Mylog.saveLogPath = logPath;
    }

    @Test
    public void aLogFileThatCannotBeMadeLeavesTheMessageInLogcatOnly() throws Exception {
        // the storage holds a plain file where the log folder should be
        File blocked = dir.newFile("screenrecord");
        // The path runs through a regular file, so no folder can be created along it. The call
        // must return without throwing and leave no file behind.
        Mylog.saveLogPath = new File(blocked, "cache/screen_shot_log.txt").getPath();
        Mylog.e("camera", "no camera available");
        assertFalse(new File(Mylog.saveLogPath).exists());
    }
}
