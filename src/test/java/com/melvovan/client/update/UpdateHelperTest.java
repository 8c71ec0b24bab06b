/*
 * Robolectric tests of UpdateHelper's version comparison, request signing, update check and
 * download, run against a local SupportServer built from temporary files. setUp points
 * Protocol.POST_URL at that server. It also installs a handler whose sendMessageAtTime records
 * each message in a blocking queue instead of delivering it, so next() can wait for the helper's
 * background results. The same handler cancels any download as soon as it starts. Each test gets
 * fresh files, server and helper.
 */
package com.melvovan.client.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvovan.client.facade.Protocol;
import com.melvovan.client.util.MD5;
import com.pelnemex.supportserver.SupportServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Update check and download against the support server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SupportServer server;
    private File versionXml;
    private File store;
    private UpdateHelper helper;
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        versionXml = tmp.newFile("version.xml");
        File apk = tmp.newFile("app.apk");
        // 20000 zero bytes give the download a body to fetch.
        Files.write(apk.toPath(), new byte[20000]);
        store = tmp.newFolder("store");
        // The server answers from versionXml and apk and saves submitted reports in store.
        server = new SupportServer(0, versionXml, apk, store);
        // A static field, rewritten in each test so that requests built from it reach this test's
        // server.
        Protocol.POST_URL = server.url();
        helper = new UpdateHelper(RuntimeEnvironment.getApplication());
        // records each message as the helper's thread sends it
        helper.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Message.obtain(msg) takes a copy, since the original can be recycled after
                // sending; every sendMessage variant passes through sendMessageAtTime.
                messages.add(Message.obtain(msg));
                if (msg.what == UpdateHelper.MSG_DOWNLOAD_START) {
                    // Cancelling right at the start makes any download end in MSG_DOWNLOAD_CANCEL.
                    helper.cancelDownload();
                }
                // Returning true without queueing means no message ever runs on the main looper.
                return true;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Message next() throws InterruptedException {
        Message m;
        do {
            // Waits up to 20 s for each message and skips the START notices, so tests see only
            // outcomes.
            m = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer from the helper", m);
        } while (m.what == UpdateHelper.MSG_GET_CONFIG_START || m.what == UpdateHelper.MSG_DOWNLOAD_START);
        return m;
    }

    private void serveVersion(String version) throws Exception {
        // The ${server} placeholder comes back as server.base(), as checkReportsNewerVersion
        // asserts.
        Files.write(versionXml.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + version
                + "</version><url>${server}/app.apk</url><changelog><item lang=\"en\"><![CDATA[<p>new</p>]]>"
                + "</item></changelog></update>").getBytes("UTF-8"));
    }

    private List<NameValuePair> updateCheckParams() {
        // Action 4 with the helper's own version: the form of an update-check request.
        return Protocol.encryptData("{\"app_version\":\"" + helper.getVersionName() + "\"}",
                System.currentTimeMillis(), 4);
    }

    @Test
    public void compareVersionName() {
        // Parts compare as numbers, so 10 beats 9, which a string comparison would not give.
        assertTrue(helper.compareVersionName("1.10", "1.9") > 0);
        assertTrue(helper.compareVersionName("1.0", "2.0") < 0);
        assertEquals(0, helper.compareVersionName("1.0", "1.0"));
        assertEquals(0, helper.compareVersionName("v2", "1.0"));
        // a further part after equal common parts: newer unless it is zero
        assertTrue(helper.compareVersionName("1.0.1", "1.0") > 0);
        assertEquals(0, helper.compareVersionName("1.0.0", "1.0"));
    }

    @Test
    public void protocolFieldsAsTheServerChecksThem() throws Exception {
        // Escaped non-ASCII text checks that the report keeps every character, which is asserted
        // on the saved file below.
        String json = "{\"contact\":\"a@b.c\",\"description\":\"d\\u00e9j\\u00e0 vu\"}";
        List<NameValuePair> params = Protocol.encryptData(json, 1234L, 3);
        // Parameter layout: 0 is the payload, 1 the hash of payload + PRIVATE_KEY + timestamp, 2
        // the action, 3 the timestamp.
        assertEquals("3", params.get(2).getValue());
        assertEquals("1234", params.get(3).getValue());
        assertEquals(MD5.GetMD5(params.get(0).getValue() + Protocol.PRIVATE_KEY + "1234"), params.get(1).getValue());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.GetMD5(""));
        // A correctly signed action 3 is accepted with {"state":1}, and its JSON is saved as
        // 3-1.json.
        assertEquals("{\"state\":1}", EntityUtils.toString(UpdateHelper.getEntity(Protocol.POST_URL, params, 2)));
        assertEquals(json, new String(Files.readAllBytes(new File(store, "3-1.json").toPath()), "UTF-8"));

        params.set(1, new BasicNameValuePair("hash", MD5.GetMD5("other")));
        // A hash that does not match the payload gets no entity back.
        assertNull(UpdateHelper.getEntity(Protocol.POST_URL, params, 2));
        // Action 5 is refused by encryptData itself.
        assertNull(Protocol.encryptData(json, 1234L, 5));
    }

    @Test
    public void checkReportsNewerVersion() throws Exception {
        serveVersion("9.9.9");
        helper.checkUpdate(Protocol.POST_URL, updateCheckParams());
        Message m = next();
        assertEquals(UpdateHelper.MSG_GET_CONFIG_END, m.what);
        VersionModel model = (VersionModel) m.obj;
        assertEquals("9.9.9", model.mVersion);
        assertEquals(server.base() + "/app.apk", model.mUrl);
        assertEquals("<p>new</p>", model.mChangelogMap.get("en"));
    }

    @Test
    public void checkReportsNoUpdate() throws Exception {
        serveVersion(helper.getVersionName());
        helper.checkUpdate(Protocol.POST_URL, updateCheckParams());
        assertEquals(UpdateHelper.MSG_NO_UPDATE, next().what);
    }

    @Test
    public void cancelledDownloadIsReported() throws Exception {
        VersionModel model = new VersionModel();
        model.mUrl = server.base() + "/app.apk";
        // Only mUrl is set; the handler cancels the download on MSG_DOWNLOAD_START.
        helper.downloadApk(model, tmp.getRoot().getPath(), "upgrade.apk");
        assertEquals(UpdateHelper.MSG_DOWNLOAD_CANCEL, next().what);
    }
}
