/*
 * Network helpers for the casting server: picking the device's private LAN IPv4 address and
 * testing whether a port can be bound.
 */
package com.pelnemex.mirrorcast.util;

import android.content.Context;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil {

    /**
     * 本机局域网IPv4地址（WLAN或热点），没有时返回空字符串
     */
    public static String getLocalIp(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Down and loopback interfaces are skipped. The first site-local IPv4 address found
            // (10/8, 172.16/12 or 192.168/16) wins, so the result follows the order in which the
            // system lists interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // An empty string, not null, is returned when no address is found or the interface list
        // cannot be read.
        return "";
    }

    public static String getIpAddress(Context context) {
        return getLocalIp(context);
    }

    /**
     * 端口是否已被占用
     */
    public static boolean isPortInUse(int port) {
        try {
            // Binding briefly is the test. Any IOException counts as in use, including a refused
            // bind for other reasons. Port 0 binds an ephemeral port and so reports false.
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
