/*
 * WebSocket endpoint carrying the mirrored screen stream and its control commands. A mirror
 * connection is accepted only when a control channel from the same IP is already registered in
 * ChannelSocketServlet. On open, it copies that channel's version, device type and cast type into
 * shared settings and requests screen projection. When the projection is ready, any recording is
 * stopped and projection info is posted on RecordEventBus. Clients live in a static copy-on-write
 * list, and sendMessage and sendBytes broadcast to every open client. When the last mirror client
 * closes, both screen readers are stopped.
 */
package com.pelnemex.mirrorcast.screencast.servlet;

import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mirrorcast.screencast.control.ScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitmapScreenReader;
import com.pelnemex.recordmodule.event.RecordEventBus;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class MirrorSocketServlet extends WebSocketServlet {
    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        Logger.log("MirrorSocketServlet", "doWebSocketConnect");
        // Created before the channel check and simply discarded when the connection is refused.
        MirrorClient client = new MirrorClient();
        String remoteAddr=request.getRemoteAddr();
        //没有同一IP的通道连接时拒绝镜像连接（Jetty回复503）
        if (!ChannelSocketServlet.getClients().containsKey(remoteAddr)) {
            return null;
        }
        client.setRemoteAddr(remoteAddr);
        // Listed before onOpen, so its connection is null until then; sendBytes skips such
        // clients.
        clients.add(client);
        return client;
    }

    public class MirrorClient implements WebSocket.OnBinaryMessage, WebSocket.OnTextMessage {
        private Connection connection;
        Timer timer;
        String remoteAddr;
        int retryCount = 0;
        int idleCount = 0;
        final int frameRate = 25;

        public void setRemoteAddr(String remoteAddr) {
            this.remoteAddr = remoteAddr;
        }

        @Override
        public void onClose(int closeCode, String message) {
            Logger.log("MirrorSocketServlet", "onClose");
            removeClient(this);
            // getClients here is this servlet's mirror list; the readers stop only when no mirror
            // client remains after this removal.
            if (getClients().size() < 1) {
                notifyRemoteClose();
            }
            cancelTimer();
            // Posted on every close, whether or not the readers were stopped.
            CastEventBus.getInstance().post("DEVICE_DISCONNECT", this);
        }

        @Override
        public void onOpen(Connection connection) {
            Logger.log("MirrorSocketServlet", "onOpen MaxIdleTime : " + connection.getMaxIdleTime());
            this.connection = connection;
            // Idle timeout is 5 * 60 * 1000 = 300000 ms; heartbeat requests count as traffic and
            // keep the connection alive.
            this.connection.setMaxIdleTime(5 * 60 * 1000);
            // sendMessage resolves to the static broadcast, so below Lollipop every mirror client
            // receives the support-0 reply, with no DEVICE_CONNECT and no projection request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                sendMessage("cmd-MpSupport-Resp:0");
            } else {
                //沿用同一IP的通道连接上报的设备参数
                if (!TextUtils.isEmpty(remoteAddr)) {
                    // These values are process-wide, so the most recently opened mirror connection
                    // overwrites them for all clients.
                    AppInfo.castDeviceVersion = ChannelSocketServlet.getClients().get(remoteAddr).getDeviceInfo().getVersion();
                    AppInfo.castDeviceType = ChannelSocketServlet.getClients().get(remoteAddr).getDeviceInfo().getDeviceType();
                    SettingManager.getInstance().setCastType(ChannelSocketServlet.getClients().get(remoteAddr).getDeviceInfo().getCastType());
                }
                CastEventBus.getInstance().post("DEVICE_CONNECT", this);
                startProjection();
            }

        }

        private void cancelTimer() {
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Also called again by the Refresh command. Each call issues a new request, and its
         * callback either delivers a projection or reports denial.
         */
        private void startProjection() {
            MpHostForCastActivity.requestProjection(GlobalApplication.getAppContext(), new MpHostForCastActivity.ProjectionCallback() {
                @Override
                public void onProjectionReady(MediaProjection projection) {
                    //开始新的Mp projection
                    if (RecordController.getInstance().isRecording()) {
                        RecordController.getInstance().stopRecord();
                    }
                    // Size and dpi come from AppInfo rather than from the projection itself.
                    MpHostForCastActivity.ProjectionInfo projectionInfo = new MpHostForCastActivity.ProjectionInfo();
                    projectionInfo.projection = projection;
                    projectionInfo.densityDpi = AppInfo.screenDpi;
                    projectionInfo.height = AppInfo.screenHeight;
                    projectionInfo.width = AppInfo.screenWidth;
                    projectionInfo.result = MpHostForCastActivity.ProjectionResult.SUCCESS;
                    RecordEventBus.getInstance().post(261, projectionInfo);
                }

                @Override
                public void onPermissionDenied() {
                    // Runs on TaskExecutor rather than the callback's thread. It sends
                    // GetMP-Resp:0 to every mirror client, then posts MEDIA_PROJECTION_STOP.
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            sendStopResponse();
                            CastEventBus.getInstance().post("MEDIA_PROJECTION_STOP", null);
                        }
                    });
                }
            });
        }

        private void sendStopResponse() {
            MirrorSocketServlet.sendMessage("cmd-GetMP-Resp:0");
        }

        @Override
        public void onMessage(byte[] data, int offset, int length) {
            handleCommand(new String(data, offset, length));
        }

        @Override
        public void onMessage(String data) {
            handleCommand(data);
        }

        private void handleCommand(String msg) {
            Logger.log("MirrorSocketServlet", "onMessage ：" + msg);
            if (TextUtils.isEmpty(msg)) return;
            // Checks only the reader matching the current cast type (1 means ScreenReaderManager,
            // anything else BitScreenReaderManager); the text after the colon is ignored.
            if (msg.startsWith("cmd-Refresh-Req:")) {
                int castType = SettingManager.getInstance().getCastType();
                boolean alive = false;
                if (1 == castType) {
                    alive = ScreenReaderManager.getInstance().isRunning();
                } else {
                    alive = BitScreenReaderManager.getInstance().isRunning();
                }
                if (!alive) {
                    startProjection();
                }
            } else if (msg.startsWith("cmd-Resolution-Req:")) {
                String resolution = msg.replace("cmd-Resolution-Req:", "");
                if (!StringUtil.isInteger(resolution)) return;
                // Swaps the shared BitmapScreenReader statics in place so that width is always the
                // short side.
                if (BitmapScreenReader.screenWidth > BitmapScreenReader.screenHeight) {
                    int temp = BitmapScreenReader.screenWidth;
                    BitmapScreenReader.screenWidth = BitmapScreenReader.screenHeight;
                    BitmapScreenReader.screenHeight = temp;
                }
                // Width is clamped to 1 through the reader's short side. Example with AppInfo
                // 1080x2340 and reader width 1080: request 720 gives height 2340*720/1080 = 1560,
                // and request 5000 clamps to 1080 with height 2340.
                int width = Integer.valueOf(resolution);
                if (width < 1) {
                    width = 1;
                } else if (width > BitmapScreenReader.screenWidth) {
                    width = BitmapScreenReader.screenWidth;
                }
                //按屏幕长宽比计算高度
                int longSide = AppInfo.screenHeight;
                int shortSide = AppInfo.screenWidth;
                if (longSide < shortSide) {
                    int temp = shortSide;
                    shortSide = longSide;
                    longSide = temp;
                }
                // Integer division truncates, so a request of 500 gives 1170000/1080 = 1083. The
                // clamp uses the reader's statics, while the ratio uses AppInfo's size.
                int height = longSide * width / shortSide;

                if (1 == SettingManager.getInstance().getCastType()) {
                    ScreenReaderManager.getInstance().changeSurfaceSize(width, height);
                } else {
                    BitScreenReaderManager.getInstance().changeSurfaceSize(width, height);
                }
            } else if (msg.startsWith("cmd-HeartBeat-Req:")) {
                // Echoes the payload, e.g. "cmd-HeartBeat-Req:42" becomes "cmd-HeartBeat-Resp:42",
                // broadcast to all mirror clients.
                sendMessage("cmd-HeartBeat-Resp:" + msg.replace("cmd-HeartBeat-Req:", ""));
            }
        }

        public Connection getConnection() {
            return connection;
        }
    }

    /**
     * Copy-on-write, so the loops in sendBytes and closeClients iterate a snapshot even while
     * onClose removes entries.
     */
    private static List<MirrorClient> clients = new CopyOnWriteArrayList<MirrorClient>();

    public static List<MirrorClient> getClients() {
        return clients;
    }

    public static void removeClient(MirrorClient client) {
        Logger.log("MirrorSocketServlet", "removeClient");
        WebSocket.Connection connection = client.getConnection();
        if (null != connection && connection.isOpen()) {
            connection.close();
        }
        clients.remove(client);
    }

    /**
     * Closes every open connection, then empties the list in one step.
     */
    public static void closeClients() {
        Logger.log("MirrorSocketServlet", "closeClients");
        for (MirrorSocketServlet.MirrorClient client : clients) {
            WebSocket.Connection connection = client.getConnection();
            if (null != connection && connection.isOpen()) {
                connection.close();
            }
        }
        clients.clear();
    }

    /**
     * Stops both readers regardless of the current cast type.
     */
    public static void notifyRemoteClose() {
        Logger.log("MirrorSocketServlet", "remoteCloseCallback");
        ScreenReaderManager.getInstance().stop();
        BitScreenReaderManager.getInstance().stop();
    }

    public static void sendMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Logger.log("MirrorSocketServlet", "sendMessage msg:" + msg);
        // Encoded with the default charset and delivered as a binary frame, not a text frame.
        sendBytes(msg.getBytes());
    }

    /**
     * An IOException on one client is logged, and the loop continues with the remaining clients.
     */
    public static void sendBytes(byte[] bytes) {
        if (null == bytes || bytes.length == 0) return;
        for (MirrorSocketServlet.MirrorClient client : clients) {
            WebSocket.Connection connection = client.getConnection();
            if (null != connection) {
                try {
                    if (connection.isOpen()) {
                        connection.sendMessage(bytes, 0, bytes.length);
                    }
                } catch (IOException e) {
                    Logger.logException(e, "sendMessage() exception : ");
                    e.printStackTrace();
                }
            }
        }
    }
}
