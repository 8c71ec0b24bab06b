/*
 * Checks that a FilePrinter added after Logger.init appends to a log file that already holds text.
 * Each call writes its level letter, tag and message: debug and error use the tag given to init,
 * info uses the tag passed in, and error follows its message with the exception's class and
 * message.
 */
package com.pelnemex.common.logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filePrinterAppendsToTheRunningLog() throws Exception {
        File log = tmp.newFile("running_log.txt");
        Files.write(log.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));

        // as GlobalApplication.initLogger sets it up
        Logger.init(new ConsolePrinter(), "SR").addPrinter(new FilePrinter(log.getPath(), true, true));
        // The finally puts the global Logger back to console output alone, so tests that run later
        // do not keep writing into this temporary file.
        try {
            Logger.debug("logPath:" + log);
            Logger.info("MicrosdHostActivity", "auth");
            Logger.error(new IllegalStateException("boom"), "wifi failed");
        } finally {
            Logger.init(new ConsolePrinter(), "SR");
        }

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("earlier run\n"));
        assertTrue(text, text.contains(" D/SR: logPath:" + log + "\n"));
        assertTrue(text, text.contains(" I/MicrosdHostActivity: auth\n"));
        assertTrue(text, text.contains(" E/SR: wifi failed\njava.lang.IllegalStateException: boom"));
    }
}
