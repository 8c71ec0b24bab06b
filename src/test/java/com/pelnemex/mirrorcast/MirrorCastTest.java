/*
 * Runs the phone side of PC mirroring end to end under Robolectric. MirrorCastActivity starts
 * WebService, which sends UDP announcements and accepts websocket connections on a channel path
 * and a mirror path. A mirror connection requests consent through MpHostForCastActivity, and the
 * granted projection travels on RecordEventBus to readerHost, which starts the bitmap reader or
 * the encoder cast. Tests play the PC with Jetty clients, read announcements on a loopback socket
 * and wait for CastEventBus server events. Much of the work runs on server threads, so tests poll
 * with deadlines while idling the main looper.
 */
package com.pelnemex.mirrorcast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.screencast.control.ScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitmapScreenReader;
import com.pelnemex.mirrorcast.screencast.discovery.MulticastServer;
import com.pelnemex.mirrorcast.screencast.jetty.WebService;
import com.pelnemex.mirrorcast.screencast.servlet.ChannelSocketServlet;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.mirrorcast.ui.MirrorCastActivity;
import com.pelnemex.mirrorcast.util.NetUtil;
import com.pelnemex.recordmodule.event.RecordEventBus;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.DeviceInfo;
import com.pelnemex.screenrecord.service.CastScreenService;
import com.pelnemex.screenrecord.util.AppInfo;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mirroring to a PC: a Jetty 8 websocket client on 127.0.0.1 plays the PC viewer; the system's
 * consent and projection are handed in as the host would (a MediaProjectionManager shadow and a
 * MediaProjection whose virtual display shows the screen images of RecordHost.ShadowScreenImage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirrorCastTest.HostProjectionManager.class, RecordHost.ShadowScreenImage.class})
public class MirrorCastTest {
    // JSON sent as the Key query parameter of the channel path; the two %d slots take castType and
    // deviceType, and castType 0 is what keeps readerHost on the BitScreenReaderManager branch.
    private static final String CHANNEL_KEY = "{\"deviceName\":\"studio-pc\",\"version\":120,\"castType\":%d,\"deviceType\":%d}";

    /** The system's consent answer: the projection for RESULT_OK, none when the user denies. */
    @Implements(MediaProjectionManager.class)
    public static class HostProjectionManager {
        /**
         * Static so the shadow instance Robolectric creates can return the projection setUp
         * builds; while it is null, RESULT_OK yields no projection, the same as a denial.
         */
        static MediaProjection granted;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK ? granted : null;
        }
    }

    /** The PC viewer: keeps what the phone sends (String for text frames, byte[] for binary). */
    static class Viewer implements WebSocket.OnTextMessage, WebSocket.OnBinaryMessage {
        /**
         * Unbounded queue filled on Jetty's threads and drained by next on the test thread.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Counted down once by onClose; isClosed waits on it.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Set by onOpen; tests send commands through it, and tearDown closes it if it is still
         * open.
         */
        Connection connection;

        @Override public void onOpen(Connection connection) { this.connection = connection; }
        @Override public void onClose(int code, String message) { closed.countDown(); }
        @Override public void onMessage(String data) { received.add(data); }
        @Override public void onMessage(byte[] data, int offset, int length) {
            // Copies just offset to offset + length, so each queued array holds exactly one
            // message.
            received.add(Arrays.copyOfRange(data, offset, offset + length));
        }

        /** The next message starting with prefix (text or ASCII bytes), within 10 s. */
        Object next(String prefix) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            // Polls in 50 ms slices until the deadline, idling the main looper first in each round
            // so handler work that answers the viewer can run.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Object m = received.poll(50, TimeUnit.MILLISECONDS);
                // A message that does not start with prefix is dropped, not requeued, so a later
                // call never sees it.
                if (m != null && text(m).startsWith(prefix)) return m;
            }
            throw new AssertionError("viewer got nothing starting " + prefix);
        }

        byte[] nextJpeg() throws Exception {
            // Binary frames are matched through text, which maps each byte to one ISO-8859-1
            // character, so this two-character prefix tests the first two bytes; the cast assumes
            // the match was a binary message.
            return (byte[]) next("\u00ff\u00d8");
        }

        boolean isClosed() throws InterruptedException {
            // Returns false instead of throwing when no close arrives within 10 s, so callers wrap
            // it in assertTrue.
            return closed.await(10, TimeUnit.SECONDS);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Viewer> viewers = new ArrayList<>();
    // serverState counts these down on SERVER_STARTED events; runWebService waits on serverUp and
    // tearDown waits on serverDown.
    private final CountDownLatch serverUp = new CountDownLatch(1);
    private final CountDownLatch serverDown = new CountDownLatch(1);
    private final CastEventBus.CastCallback<Object> serverState = new CastEventBus.CastCallback<Object>() {
        @Override
        public void onEvent(String event, Object data) {
            // Any data other than Boolean.TRUE, null included, counts as the server going down.
            if ("SERVER_STARTED".equals(event)) (Boolean.TRUE.equals(data) ? serverUp : serverDown).countDown();
        }
    };
    /** Stands in for FloatWindowService, which hosts the readers on RecordEventBus 261. */
    private final RecordEventBus.RecordDataListener readerHost = new RecordEventBus.RecordDataListener() {
        @Override
        public void onDataChanged(int msgType, Object data) {
            if (msgType != 261) return;
            MpHostForCastActivity.ProjectionInfo info = (MpHostForCastActivity.ProjectionInfo) data;
            // Records the full screen size on BitmapScreenReader before any reader is created.
            BitmapScreenReader.screenWidth = info.width;
            BitmapScreenReader.screenHeight = info.height;
            // Scales the height to a width of 720 and rounds it up to an even number: a 720x1281
            // screen gives 1281, and (1281 + 1) / 2 * 2 = 1282, while an even 1280 stays 1280.
            int height = (720 * info.height / info.width + 1) / 2 * 2;
            // With castType 0 the bitmap reader starts, and its frames reach the mirror viewer as
            // binary messages; any other value prepares and starts the ScreenReaderManager cast.
            if (SettingManager.getInstance().getCastType() == 0) {
                BitScreenReaderManager.getInstance().createReader(info.projection, 720, height, info.densityDpi, true).start();
            } else {
                ScreenReaderManager.getInstance().prepare(info.projection, 720, height, info.densityDpi);
                ScreenReaderManager.getInstance().startCast();
            }
        }
    };
    private WebSocketClientFactory viewerFactory;
    // These stay null unless the test builds them; tearDown destroys only the ones that are set.
    private ServiceController<WebService> webService;
    private ServiceController<CastScreenService> castService;
    private ActivityController<MirrorCastActivity> screen;
    // Captured from the proxied start call; revokedProjectionClosesViewers calls onStop on it to
    // act as the system revoking the projection.
    private IMediaProjectionCallback systemSide;
    // Loopback UDP socket on port 4486, bound only by tests that read announcements and closed in
    // tearDown.
    private DatagramSocket announcements;

    @Before
    public void setUp() throws Exception {
        System.setProperty(MulticastServer.DESTINATION_PROPERTY, "127.0.0.1");
        CastEventBus.getInstance().register(serverState);
        RecordEventBus.getInstance().register(readerHost);
        // The projection's binder is a dynamic proxy: it keeps the callback passed to start,
        // answers true to boolean methods and 0 to int methods, and returns null for everything
        // else.
        HostProjectionManager.granted = new MediaProjection(app, (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("start")) systemSide = (IMediaProjectionCallback) args[0];
                        Class<?> type = method.getReturnType();
                        // Primitive return types need a boxed value, because a proxy whose handler
                        // returns null for a boolean or int method throws NullPointerException.
                        return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                    }
                }));
        // One client factory serves every Viewer in a test; it must be started before
        // newWebSocketClient is called, and tearDown stops it.
        viewerFactory = new WebSocketClientFactory();
        viewerFactory.start();
    }

    @After
    public void tearDown() throws Exception {
        // Dismisses any dialog still showing, then idles 100 ms so the callbacks it posts run
        // before the teardown goes on.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        idle(100);
        // Viewers close first, then the screen, the cast service and the web service, in that
        // order.
        for (Viewer v : viewers) if (v.connection != null && v.connection.isOpen()) v.connection.close();
        if (screen != null) screen.destroy();
        if (castService != null) castService.destroy();
        if (webService != null) {
            webService.destroy();
            // Destroying WebService is expected to report SERVER_STARTED false; waiting for it
            // keeps the next test from meeting a server that is still shutting down.
            assertTrue(serverDown.await(10, TimeUnit.SECONDS));
        }
        viewerFactory.stop();
        if (announcements != null) announcements.close();
        BitScreenReaderManager.getInstance().release();
        // the reader singletons outlive the test: forget this test's session
        for (Object manager : new Object[]{BitScreenReaderManager.getInstance(), ScreenReaderManager.getInstance()}) {
            // Throws NoSuchFieldException if either manager's class does not itself declare a
            // field named running.
            Field running = manager.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.set(manager, false);
        }
        // Clears the static client maps and the callback on MpHostForCastActivity so the next test
        // starts without them.
        MpHostForCastActivity.clearCallback();
        ChannelSocketServlet.getClients().clear();
        MirrorSocketServlet.getClients().clear();
        // Unregistered last, so serverState is still listening when serverDown fires above.
        RecordEventBus.getInstance().unregister(readerHost);
        CastEventBus.getInstance().unregister(serverState);
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs what becomes due; Viewer.next
        // only runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MirrorCastActivity openScreen() {
        // setup runs create, start, post-create, resume and visible, so the views can be clicked
        // at once; the controller is kept for tearDown.
        screen = Robolectric.buildActivity(MirrorCastActivity.class).setup();
        return screen.get();
    }

    /** Runs the WebService Play asked for (or a fresh one) as the host would, until Jetty listens. */
    private void runWebService(Intent launched) throws Exception {
        // Play's click only records the service start in the shadow application, so the service is
        // built from that Intent here, started with startId 1, and the test fails unless
        // SERVER_STARTED true arrives within 10 s.
        webService = (launched == null ? Robolectric.buildService(WebService.class)
                : Robolectric.buildService(WebService.class, launched)).create().startCommand(0, 1);
        assertTrue("server started", serverUp.await(10, TimeUnit.SECONDS));
    }

    private Viewer connect(String path) throws Exception {
        Viewer viewer = new Viewer();
        WebSocketClient client = viewerFactory.newWebSocketClient();
        // Raises the client's binary message limit to 8 << 20 = 8,388,608 bytes.
        client.setMaxBinaryMessageSize(8 << 20);
        // serverPort is read at connect time, so this must follow runWebService; open waits up to
        // 5 s and throws if the handshake fails, which mirrorWithoutChannelIsRefused relies on.
        client.open(new URI("ws://127.0.0.1:" + WebService.serverPort + path), viewer, 5, TimeUnit.SECONDS);
        // Added only after open succeeds, so tearDown sees only viewers that connected.
        viewers.add(viewer);
        return viewer;
    }

    private Viewer connectChannel(String keyJson) throws Exception {
        // The key is URL-encoded because its quotes and braces are not valid raw in a query
        // string.
        return connect("/channel.do?Key=" + URLEncoder.encode(keyJson, "UTF-8"));
    }

    /** The consent screen the mirror connection asked for, opened as the system would. */
    private MpHostForCastActivity consentScreen() throws Exception {
        // Each round pops one started activity from the shadow application and retries every 50 ms
        // for up to 10 s, since the request can arrive after connect returns.
        long end = System.currentTimeMillis() + 10000;
        Intent request = null;
        while (request == null && System.currentTimeMillis() < end) {
            request = shadowOf(app).getNextStartedActivity();
            // skip the system consent dialog an earlier host screen opened
            if (request != null && !MpHostForCastActivity.class.getName().equals(request.getComponent().getClassName())) request = null;
            if (request == null) Thread.sleep(50);
        }
        assertNotNull("consent requested", request);
        // Builds the consent activity from the captured Intent so it gets the extras the request
        // carried.
        return Robolectric.buildActivity(MpHostForCastActivity.class, request).setup().get();
    }

    private void answerConsent(MpHostForCastActivity host, int resultCode) {
        ShadowActivity shadow = shadowOf(host);
        // The host activity is expected to have started the system consent for a result; that
        // result is fed straight back with an empty data Intent, and HostProjectionManager turns
        // it into the projection or null.
        ShadowActivity.IntentForResult dialog = shadow.getNextStartedActivityForResult();
        assertNotNull(dialog);
        shadow.receiveResult(dialog.intent, resultCode, new Intent());
    }

    /** The screen the system mirrors into the reader's virtual display: filled with one colour. */
    private void showScreen(int color) throws Exception {
        Surface surface = null;
        // Waits up to 100 x 50 ms = 5 s for the bitmap reader to create its VirtualDisplay,
        // reading the private fields bitmapReader and virtualDisplay by reflection.
        for (int i = 0; i < 100 && surface == null; i++) {
            Object reader = field(BitScreenReaderManager.getInstance(), "bitmapReader");
            VirtualDisplay display = reader == null ? null : (VirtualDisplay) field(reader, "virtualDisplay");
            surface = display == null ? null : display.getSurface();
            if (surface == null) Thread.sleep(50);
        }
        assertNotNull("reader's virtual display", surface);
        // Sets the colour ShadowScreenImage will report, then posts an empty canvas so the
        // display's surface delivers a new image.
        RecordHost.ShadowScreenImage.color = color;
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared by the object's own class, not inherited ones, and throws
        // if the name is absent.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String text(Object message) {
        // Strings pass through whole, but a byte array becomes at most its first 40 bytes, one
        // ISO-8859-1 character per byte, so a binary reply compared with assertEquals must be
        // shorter than 40 bytes.
        return message instanceof String ? (String) message : new String((byte[]) message, 0,
                Math.min(40, ((byte[]) message).length), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Channel, mirror connection and granted consent on the JPEG path; returns the mirror viewer. */
    private Viewer startJpegSession() throws Exception {
        // The channel must be open before the mirror connection, which is refused without one;
        // castType 0 in the key puts the session on the bitmap reader.
        runWebService(null);
        connectChannel(String.format(CHANNEL_KEY, 0, 0));
        Viewer mirror = connect("/mirror.do");
        answerConsent(consentScreen(), Activity.RESULT_OK);
        // Gives the main looper 50 ms to deliver the projection on RecordEventBus so that
        // readerHost starts the reader.
        idle(50);
        return mirror;
    }

    @Test
    public void screenColoursPcAndViewerSite() {
        TextView step1 = (TextView) openScreen().findViewById(R.id.tv_step1);
        Spanned text = (Spanned) step1.getText();
        for (String word : new String[]{"PC", "r.screencaster.example"}) {
            int at = text.toString().indexOf(word);
            ForegroundColorSpan[] spans = text.getSpans(at, at + word.length(), ForegroundColorSpan.class);
            // Exactly one span must cover each word, and it must be in the purple text colour.
            assertEquals(word, 1, spans.length);
            assertEquals(app.getResources().getColor(R.color.textcolor_clock_time_purple), spans[0].getForegroundColor());
        }
    }

    @Test
    public void helpOpensFaqInBrowser() {
        openScreen().findViewById(R.id.tv_help).performClick();
        // The click is only recorded: the shadow hands back the VIEW Intent, whose URL must end in
        // the FAQ path.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/faq/how-to-use-android-recorder.html"));
    }

    @Test
    public void playStartsServerAndAnnouncesOnLoopback() throws Exception {
        // Bound before Play is clicked, so the first announcements are not missed.
        announcements = new DatagramSocket(4486, InetAddress.getByName("127.0.0.1"));
        announcements.setSoTimeout(5000);
        ServerSocket taken = null;
        try {
            // Occupies port 5333 when it is free; if it is already in use, the catch leaves taken
            // null. Either way the server has to end up on a higher port.
            taken = new ServerSocket(5333);
        } catch (java.io.IOException alreadyTaken) {
        }
        openScreen().findViewById(R.id.iv_mirror_play).performClick();
        runWebService(shadowOf(app).getNextStartedService());
        assertTrue(WebService.serverPort > 5333);
        if (taken != null) taken.close();

        // the announcement names the port the server found free
        JSONObject info = null;
        // Reads up to four packets and stops at the first whose PORT equals serverPort; each
        // receive throws SocketTimeoutException after 5 s of silence.
        for (int i = 0; i < 4 && (info == null || info.getInt("PORT") != WebService.serverPort); i++) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            announcements.receive(packet);
            info = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
        }
        assertEquals("DeviceDiscovery", info.getString("Key"));
        assertEquals(NetUtil.getIpAddress(app), info.getString("IP"));
        assertEquals(WebService.serverPort, info.getInt("PORT"));
        // DEVICE must be two runs of digits and dots joined by an asterisk.
        assertTrue(info.getString("DEVICE").matches("[0-9.]+\\*[0-9.]+"));

        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + WebService.serverPort + "/index.html").openConnection();
        // The server answers plain HTTP but has no index.html to serve, so it returns 404.
        assertEquals(404, page.getResponseCode());
        page.disconnect();
    }

    @Test
    public void viewerShowsInDialogAndPickingItSendsStartCast() throws Exception {
        announcements = new DatagramSocket(4486, InetAddress.getByName("127.0.0.1"));
        openScreen().findViewById(R.id.iv_mirror_play).performClick();
        runWebService(shadowOf(app).getNextStartedService());
        // A channel connection alone is enough to list the PC in the scan dialog.
        Viewer channel = connectChannel(String.format(CHANNEL_KEY, 0, 0));
        idle(50);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView devices = (ListView) dialog.findViewById(R.id.lv_device_list);
        // With a device listed, the scanning indicator is hidden and the one row shows the
        // viewer's address.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_scanning).getVisibility());
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        devices.performItemClick(row, 0, 0);
        // Picking the row sends StartCast JSON on the channel with the server port and IDCode 80.
        JSONObject startCast = new JSONObject((String) channel.next("{"));
        assertEquals("StartCast", startCast.getString("Action"));
        assertEquals(WebService.serverPort, startCast.getInt("Port"));
        assertEquals(80, startCast.getInt("IDCode"));
        idle(50);
        assertFalse(dialog.isShowing());
        // dismissing the dialog stops the announcement
        assertNotAnnouncing();
    }

    /** Once the announcements already sent are drained, no further one arrives. */
    private void assertNotAnnouncing() throws Exception {
        // Waits 600 ms for announcements already in flight, then drains up to 20 queued packets
        // with 100 ms timeouts; a following 1.2 s without any packet counts as stopped.
        Thread.sleep(600);
        announcements.setSoTimeout(100);
        try {
            // The loop ends at the first 100 ms timeout, which the empty catch absorbs.
            for (int i = 0; i < 20; i++) announcements.receive(new DatagramPacket(new byte[1024], 1024));
        } catch (SocketTimeoutException drained) {
        }
        announcements.setSoTimeout(1200);
        try {
            announcements.receive(new DatagramPacket(new byte[1024], 1024));
            // fail throws AssertionError, not SocketTimeoutException, so the catch below does not
            // swallow it.
            fail("still announcing");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void screenDestroyedWithTheDialogOpenStopsAnnouncing() throws Exception {
        announcements = new DatagramSocket(4486, InetAddress.getByName("127.0.0.1"));
        announcements.setSoTimeout(5000);
        openScreen().findViewById(R.id.iv_mirror_play).performClick();
        runWebService(shadowOf(app).getNextStartedService());
        // One announcement must arrive first, which shows the sender is running before the screen
        // goes away.
        announcements.receive(new DatagramPacket(new byte[1024], 1024));
        // e.g. a rotation while the scan dialog shows
        screen.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the activity a second time.
        screen = null;
        assertNotAnnouncing();
    }

    @Test
    public void channelReconnectedBeforeTheOldOneClosesStaysListedAndReachable() throws Exception {
        openScreen().findViewById(R.id.iv_mirror_play).performClick();
        runWebService(shadowOf(app).getNextStartedService());
        // Released by DEVICE_DOWN, the sign that the server has handled the old channel's close.
        final CountDownLatch oldClosed = new CountDownLatch(1);
        CastEventBus.CastCallback<Object> downs = new CastEventBus.CastCallback<Object>() {
            @Override
            public void onEvent(String event, Object data) {
                if ("DEVICE_DOWN".equals(event)) oldClosed.countDown();
            }
        };
        Viewer old = connectChannel(String.format(CHANNEL_KEY, 0, 0));
        Viewer channel = connectChannel(String.format(CHANNEL_KEY, 0, 0));
        CastEventBus.getInstance().register(downs);
        try {
            old.connection.close();
            assertTrue("old channel closed", oldClosed.await(10, TimeUnit.SECONDS));
        } finally {
            // Unregistered in finally so the local callback never outlives the test.
            CastEventBus.getInstance().unregister(downs);
        }
        idle(50);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView devices = (ListView) dialog.findViewById(R.id.lv_device_list);
        // Closing the old channel must not drop the newer one: one device is still listed, and
        // StartCast reaches the second viewer.
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertEquals("StartCast", new JSONObject((String) channel.next("{")).getString("Action"));
    }

    @Test
    public void mirrorStreamsJpegFramesAndAnswersCommands() throws Exception {
        Viewer mirror = startJpegSession();
        // Right after consent the mirror viewer gets a rotation response with the value 0.
        assertEquals("cmd-Rotation-Resp:0", text(mirror.next("cmd-Rotation-Resp:")));

        showScreen(Color.RED);
        byte[] first = mirror.nextJpeg();
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(first));
        // Frames are 720 wide, the width readerHost passes to createReader.
        assertEquals(720, frame.getWidth());
        int pixel = frame.getRGB(10, 10);
        // JPEG compression is lossy, so the pixel is checked against loose red bounds, not an
        // exact colour.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);

        // The heartbeat reply echoes the request's token, here 7.
        mirror.connection.sendMessage("cmd-HeartBeat-Req:7");
        assertEquals("cmd-HeartBeat-Resp:7", text(mirror.next("cmd-HeartBeat-Resp:")));

        // 240 wide: the height follows the screen's aspect ratio
        mirror.connection.sendMessage("cmd-Resolution-Req:240");
        // Scales the long side by 240 over the short side: a 1080x1920 screen gives 1920 * 240 /
        // 1080 = 426 with integer division.
        int expectedHeight = Math.max(AppInfo.screenHeight, AppInfo.screenWidth) * 240 / Math.min(AppInfo.screenHeight, AppInfo.screenWidth);
        // The new size takes effect on the reader's thread, so each round lets time pass, shows a
        // new image and reads the next frame, until one is 240 wide or 40 rounds have passed.
        for (int i = 0; i < 40; i++) {
            idle(20);
            Thread.sleep(50);
            showScreen(Color.BLUE);
            byte[] jpeg = mirror.nextJpeg();
            frame = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (frame.getWidth() == 240) break;
        }
        assertEquals(240, frame.getWidth());
        assertEquals(expectedHeight, frame.getHeight());
    }

    @Test
    public void stopClosesViewersAndShowsPlay() throws Exception {
        MirrorCastActivity activity = openScreen();
        Viewer mirror = startJpegSession();
        idle(100);
        // With the session running, the stop button is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_mirror_stop).getVisibility());

        activity.findViewById(R.id.iv_mirror_stop).performClick();
        assertTrue("viewer closed", mirror.isClosed());
        // The sleep and idle let the server drop the closed client and the screen swap its buttons
        // back.
        Thread.sleep(200);
        idle(100);
        assertTrue(MirrorSocketServlet.getClients().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_mirror_play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_mirror_stop).getVisibility());
    }

    @Test
    public void revokedProjectionClosesViewers() throws Exception {
        Viewer mirror = startJpegSession();
        mirror.next("cmd-Rotation-Resp:");
        // bitmapReader holds the reader thread; it is read by reflection so the test can wait for
        // the thread to end.
        Thread reader = (Thread) field(BitScreenReaderManager.getInstance(), "bitmapReader");
        Thread.sleep(250);
        // Calling onStop on the captured callback plays the system revoking the projection; the
        // viewer must close, and the reader thread must end within 5 s.
        systemSide.onStop();
        idle(50);
        assertTrue("viewer closed", mirror.isClosed());
        reader.join(5000);
        assertFalse("reader thread ended", reader.isAlive());
    }

    @Test
    public void deniedConsentSendsGetMpResp0() throws Exception {
        MirrorCastActivity activity = openScreen();
        runWebService(null);
        connectChannel(String.format(CHANNEL_KEY, 0, 0));
        Viewer mirror = connect("/mirror.do");
        // RESULT_CANCELED makes HostProjectionManager return null, and the viewer is told GetMP 0.
        answerConsent(consentScreen(), Activity.RESULT_CANCELED);
        assertEquals("cmd-GetMP-Resp:0", text(mirror.next("cmd-GetMP-Resp:")));
        // the screen hears MEDIA_PROJECTION_STOP and ends the session
        assertTrue("viewer closed", mirror.isClosed());
        Thread.sleep(200);
        idle(100);
        // Once the session has ended, the screen shows Play again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_mirror_play).getVisibility());
    }

    @Test
    public void h264ViewerGetsEncoderResolution() throws Exception {
        runWebService(null);
        // castType 1 takes the encoder path, so after consent the app starts CastScreenService
        // instead of the bitmap reader.
        connectChannel(String.format(CHANNEL_KEY, 1, 1));
        Viewer mirror = connect("/mirror.do");
        answerConsent(consentScreen(), Activity.RESULT_OK);
        Intent cast = shadowOf(app).getNextStartedService();
        assertEquals(CastScreenService.class.getName(), cast.getComponent().getClassName());
        // The service start is only recorded, so it is built and started here from that Intent.
        castService = Robolectric.buildService(CastScreenService.class, cast).create().startCommand(0, 1);
        // The same even-rounded height that readerHost computes, sent as width_height, for example
        // 720_1280 for a 1080x1920 screen.
        int height = (720 * AppInfo.screenHeight / AppInfo.screenWidth + 1) / 2 * 2;
        assertEquals("cmd-Resolution-Resp:720_" + height, text(mirror.next("cmd-Resolution-Resp:")));
    }

    @Test
    public void mirrorWithoutChannelIsRefused() throws Exception {
        runWebService(null);
        try {
            // Without a channel the mirror handshake is refused, so open throws.
            connect("/mirror.do");
            fail("mirror connection accepted without a channel");
        } catch (Exception expected) {
        }
        // Nothing was registered, and no consent screen was requested.
        assertTrue(MirrorSocketServlet.getClients().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void channelAndMirrorCommandsAreParsed() throws Exception {
        runWebService(null);
        // no castType in the key: images (0); no deviceName: the address
        Viewer channel = connectChannel("{\"version\":120,\"deviceType\":1}");
        // Clients are keyed by remote address, here 127.0.0.1.
        DeviceInfo device = ChannelSocketServlet.getClients().get("127.0.0.1").getDeviceInfo();
        assertEquals("127.0.0.1", device.getDeviceName());
        assertEquals(120, device.getVersion());
        assertEquals(0, device.getCastType());
        assertEquals(1, device.getDeviceType());

        // CastServerStarted false sets castServerStopped and true clears it; the channel handles
        // these off the test thread, so each flag is polled for up to 100 x 20 ms.
        channel.connection.sendMessage("{\"Action\":\"NotifyCastServer\",\"CastServerStarted\":false}");
        for (int i = 0; i < 100 && !SettingManager.getInstance().castServerStopped; i++) Thread.sleep(20);
        assertTrue(SettingManager.getInstance().castServerStopped);
        channel.connection.sendMessage("{\"Action\":\"NotifyCastServer\",\"CastServerStarted\":true}");
        for (int i = 0; i < 100 && SettingManager.getInstance().castServerStopped; i++) Thread.sleep(20);
        assertFalse(SettingManager.getInstance().castServerStopped);

        Viewer mirror = connect("/mirror.do");
        // consentScreen waits until the mirror connection has requested consent, and by then the
        // channel's version, device type and cast type are expected in AppInfo and SettingManager.
        consentScreen();
        assertEquals(120, AppInfo.castDeviceVersion);
        assertEquals(1, AppInfo.castDeviceType);
        assertEquals(0, SettingManager.getInstance().getCastType());
        // resize requests before any reader runs change nothing; the connection keeps answering
        mirror.connection.sendMessage("cmd-Resolution-Req:wide");
        mirror.connection.sendMessage("cmd-Resolution-Req:240");
        // Commands are also accepted as binary messages; the heartbeat goes out as UTF-8 bytes.
        byte[] heartbeat = "cmd-HeartBeat-Req:x1".getBytes("UTF-8");
        mirror.connection.sendMessage(heartbeat, 0, heartbeat.length);
        assertEquals("cmd-HeartBeat-Resp:x1", text(mirror.next("cmd-HeartBeat-Resp:")));
        // no reader running: a refresh asks for consent again
        mirror.connection.sendMessage("cmd-Refresh-Req:");
        // consentScreen fails the test if no new consent request arrives within 10 s.
        assertNotNull(consentScreen());
    }
}
