/*
 * Checks that CrashHandler, once initialized with a log path, writes an uncaught exception to that
 * file and then passes the same exception to the handler that was the default before init. The
 * earlier default handler is restored in finally so no other test runs under the crash handler.
 */
package com.pelnemex.screenrecord.crash;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashIsWrittenThenHandedOn() throws Exception {
        File log = new File(tmp.getRoot(), "Logs/crash_log.txt");
        // An array so the anonymous handler can record the exception it receives.
        final Throwable[] handedOn = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before init, so CrashHandler finds this one as the existing default and hands
        // crashes on to it, which assertSame checks.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), log.getPath());
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls the default handler, CrashHandler after init, directly instead of crashing a
            // real thread. The log's "Logs" folder does not exist beforehand, so the handler must
            // create it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
        } finally {
            // Restores the JVM-wide default handler whatever the assertions did.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
