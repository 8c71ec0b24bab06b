/*
 * Control-channel WebSocket endpoint that each receiver opens before mirroring. On connect, device
 * details are parsed from a JSON string in the "Key" request parameter and wrapped in a
 * ChannelClient. The client is stored in the static clients map keyed by remote IP and announced
 * with DEVICE_UP; on close it is removed and DEVICE_DOWN is posted. MirrorSocketServlet checks
 * this map to accept mirror connections and reads the stored device parameters from it. Incoming
 * messages only update the cast-server-stopped flag, and outgoing text is routed by IP.
 */
package com.pelnemex.mirrorcast.screencast.servlet;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.screenrecord.manager.SettingManager;

public class ChannelSocketServlet extends WebSocketServlet {
    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        Logger.log("ChannelSocketServlet", "doWebSocketConnect");
        ChannelClient client = new ChannelClient();
        String IP = request.getRemoteAddr();
        String key = request.getParameter("Key");
        String deviceName = null;
        int version = 0;
        // With no Key the current cast-type setting is kept; once a Key parses, a missing castType
        // means 0.
        int castType = SettingManager.getInstance().getCastType();
        int deviceType=0;
        Logger.log("ChannelSocketServlet","IP:"+IP+" key:"+key);
        if (!TextUtils.isEmpty(key)) {
            boolean parseJsonError = false;
            try {
                JSONObject jsonObject=new JSONObject(key);
                // Name falls back to the remote IP when the key is absent.
                deviceName = jsonObject.optString("deviceName", IP);
                if(jsonObject.has("version")){
                    version=jsonObject.optInt("version",0);
                }
                if(jsonObject.has("castType")){
                    // getInt throws JSONException on a non-numeric value, which sets
                    // parseJsonError, while fields already assigned keep their parsed values.
                    castType=jsonObject.getInt("castType");
                } else {
                    castType=0;
                }
                if(jsonObject.has("deviceType")){
                    deviceType=jsonObject.getInt("deviceType");
                }
            } catch (JSONException e) {
                parseJsonError = true;
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            //解析失败时沿用该IP之前记录的设备信息
            if (parseJsonError && deviceInfos.containsKey(IP)) {
                deviceName = deviceInfos.get(IP).getDeviceName();
                version = deviceInfos.get(IP).getVersion();
                castType = deviceInfos.get(IP).getCastType();
                deviceType = deviceInfos.get(IP).getDeviceType();
            }
        }
        // Covers a missing or unparsable key and an empty deviceName string in the JSON.
        if(TextUtils.isEmpty(deviceName)){
            deviceName=IP;
        }
        com.pelnemex.screenrecord.model.DeviceInfo deviceInfo = new com.pelnemex.screenrecord.model.DeviceInfo(IP, deviceName, version,castType,deviceType);
        client.setDeviceInfo(deviceInfo);
        // Only the first record per IP is cached; later connects never refresh it, though each new
        // client always gets its own freshly built info.
        if (!deviceInfos.containsKey(IP)) {
            deviceInfos.put(IP, deviceInfo);
        }
        // Replaces any earlier client for this IP without closing it; removeClient's identity
        // check depends on this.
        clients.put(IP, client);
        // Posted before onOpen has run, so the client's getConnection still returns null at this
        // point.
        CastEventBus.getInstance().post("DEVICE_UP", client);
        return client;
    }

    /**
     * One per channel connection; text and binary frames both go to handleMessage, binary decoded
     * with the default charset.
     */
    public class ChannelClient implements WebSocket.OnBinaryMessage, WebSocket.OnTextMessage {
        private Connection connection;
        private com.pelnemex.screenrecord.model.DeviceInfo deviceInfo;


        public void setDeviceInfo(com.pelnemex.screenrecord.model.DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public com.pelnemex.screenrecord.model.DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        @Override
        public void onClose(int closeCode, String message) {
            Logger.log("ChannelSocketServlet", "onClose closeCode:" + closeCode + "msg:" + message);
            removeClient(this);
            // Clears the whole cache for every IP, not just this one, so the parse-failure
            // fallback needs a fresh successful connect afterwards.
            deviceInfos.clear();
        }

        @Override
        public void onOpen(Connection connection) {
            Logger.log("ChannelSocketServlet", "onOpen MaxIdleTime : " + connection.getMaxIdleTime());
            this.connection = connection;
        }

        @Override
        public void onMessage(String message) {
            handleMessage(message);
        }

        public Connection getConnection() {
            return connection;
        }

        @Override
        public void onMessage(byte[] data, int offset, int length) {
            handleMessage(new String(data, offset, length));
        }

        /**
         * 处理接受的socket消息
         *
         * @param message
         */
        private void handleMessage(String message) {
            Logger.log("ChannelSocketServlet", "onMessage ：" + message);
            if (TextUtils.isEmpty(message)) return;
            try {
                JSONObject jsonObject = new JSONObject(message);
                // A missing "Action" throws and is only printed; actions other than
                // NotifyCastServer are ignored.
                String action = jsonObject.getString("Action");
                switch (action) {
                    case "NotifyCastServer":
                        if (jsonObject.has("CastServerStarted")) {
                            // Stored inverted: CastServerStarted true sets castServerStopped
                            // false, and a non-boolean value counts as started.
                            SettingManager.getInstance().castServerStopped = !jsonObject.optBoolean("CastServerStarted", true);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Static and concurrent, so it is shared across servlet instances and can be read by mirror
     * connects and sends while channels connect and close.
     */
    private static Map<String, ChannelClient> clients = new ConcurrentHashMap<String, ChannelClient>();
    /**
     * Per-servlet cache of first-seen device info by IP, used only for the parse-failure fallback.
     */
    private Map<String, com.pelnemex.screenrecord.model.DeviceInfo> deviceInfos = new HashMap<String, com.pelnemex.screenrecord.model.DeviceInfo>();

    public static Map<String, ChannelClient> getClients() {
        return clients;
    }

    /**
     * Closes the connection if open, drops the map entry only if it still points at this client,
     * and always posts DEVICE_DOWN.
     */
    public static void removeClient(ChannelClient client) {
        Logger.log("ChannelSocketServlet", "removeClient");
        WebSocket.Connection connection = client.getConnection();
        if (null != connection && connection.isOpen()) {
            connection.close();
        }
        // a newer connection from the same address keeps its place
        if (clients.get(client.getDeviceInfo().getIp()) == client) {
            clients.remove(client.getDeviceInfo().getIp());
        }
        CastEventBus.getInstance().post("DEVICE_DOWN", client);
    }

    public static void sendMessage(ChannelClient client, String msg) {
        if (null != client) {
            sendMessageByIp(client.getDeviceInfo().getIp(), msg);
        }
    }

    /**
     * Silently does nothing for an empty ip, a null msg, an unknown IP, or a connection that is
     * not yet set or already closed. An IOException is logged, not rethrown, and the message goes
     * out as a text frame.
     */
    public static void sendMessageByIp(String ip, String msg) {
        if (TextUtils.isEmpty(ip) || null == msg) return;
        //向指定ip的客户端发送消息
        Logger.log("ChannelSocketServlet", "sendMsg : " + msg + "ip:" + ip);
        ChannelClient client = clients.get(ip);
        if (null != client) {
            Logger.log("ChannelSocketServlet", "sendMsg client: " + client);
            WebSocket.Connection connection = client.getConnection();
            if (null != connection) {
                try {
                    if (connection.isOpen()) {
                        Logger.log("ChannelSocketServlet", "sendMsg connection: ");
                        connection.sendMessage(msg);
                    }
                } catch (IOException e) {
                    Logger.logException(e, "sendMessage() exception : ");
                    e.printStackTrace();
                }
            }
        }
    }
}
