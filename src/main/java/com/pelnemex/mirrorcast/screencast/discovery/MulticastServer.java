/*
 * Periodically sends a UDP datagram announcing this device: a JSON object with a fixed discovery
 * key, the local IP, the web server port and the screen size in dp. startSend builds the packet
 * and starts a thread whose run loop calls broadcast until stopSend clears the running flag. Each
 * round rebuilds the packet so the current WebService.serverPort is announced, sends it, then
 * sleeps 500 ms. The destination is the system property when set. Otherwise it is the limited
 * broadcast address, except on the 192.168.43.x subnet, where every host address gets its own
 * copy.
 */
package com.pelnemex.mirrorcast.screencast.discovery;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnemex.mirrorcast.util.NetUtil;
import com.pelnemex.mirrorcast.screencast.jetty.WebService;
import com.pelnemex.screenrecord.GlobalApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class MulticastServer implements Runnable{
    /**
     * 系统属性：公告的目的地址。未设置时发往广播地址（热点网段下逐个地址发送）；
     * 设置后（测试与本机运行设为127.0.0.1）只发往该地址。
     */
    public static final String DESTINATION_PROPERTY = "mirrorcast.discovery.host";
    private final String broadcastAddress = System.getProperty(DESTINATION_PROPERTY, "255.255.255.255");
    /**
     * Destination UDP port for every datagram; the constructor overwrites this default.
     */
    public int port = 4486;
    private final int sleepInterval = 500;
    private Thread thread = null;
    private Context context = null;
    /**
     * Created once in the constructor on an ephemeral local port; if creation fails the exception
     * is only printed and the field stays null.
     */
    private DatagramSocket socket;
    private DatagramPacket packet;
    /**
     * Loop flag for run: startSend sets it true and stopSend sets it false.
     */
    private boolean running=true;

    public MulticastServer(Context context,int port) throws Exception {
        this.port=port;
        Log.d("MulticastServer","######## MulticastServer ##########");
        this.context=context;
        //初始化DatagramSocket
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen size is reported in dp, width first. For example, 1080x2340 px at density 3.0 gives
     * "360.0*780.0". Rounding keeps three decimals: 2340 / 2.625 = 891.42857, times 1000 rounds to
     * 891429, which becomes 891.429.
     */
    private void buildPacket() throws Exception {
        JSONObject info = new JSONObject();
        try {
            info.put("Key","DeviceDiscovery");
            info.put("IP", NetUtil.getIpAddress(context));
            info.put("PORT", WebService.serverPort);
            //换算dp，getRealMetrics 包含虚拟键高度
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            //宽和高的像素
            float width = dm.widthPixels;
            float height= dm.heightPixels;
            //分辨率密度 又名屏幕像素密度
            float density = dm.density;
            //保留三位小数点
            float screenHeight = Math.round(height / density * 1000) / 1000f;
            float screenWidth = Math.round(width / density * 1000) / 1000f;
            info.put("DEVICE",screenWidth+"*"+screenHeight);
        } catch (JSONException ex) {
            Log.e("MulticastServer","initData() ex"+ex.getMessage());
        }

        //数据为空时发送空字符串
        String data = null!=info.toString()?info.toString():"";
        byte buffer[] = data.getBytes();
        //发往广播地址
        packet = new DatagramPacket(buffer, buffer.length, new InetSocketAddress(broadcastAddress, port));
    }

    /**
     * 开始发包线程
     * @throws Exception
     */
    public void startSend() throws Exception {
        Log.d("MulticastServer","startSend");
        running=true;
        // A thread is created only when none exists, so a second call while sending just resets
        // running; after stopSend the field is null and the next call starts a new thread.
        if(null==thread){
            buildPacket();
            thread = new Thread(this);
            thread.start();
        }
    }
    //停止发包
    public void stopSend(){
        // The thread is not interrupted, so it exits after finishing its current round, including
        // up to 500 ms of sleep.
        running=false;
        thread=null;
    }

    @Override
    public void run() {
        while (running){
            broadcast();
        }
    }

    /**
     * 发送一轮广播包后等待发送间隔
     */
    private void broadcast() {
        try {
            //每轮重建，公告服务器实际占用的端口
            buildPacket();
            //手机热点网段（192.168.43.x）下逐个地址发送
            if(System.getProperty(DESTINATION_PROPERTY) == null && NetUtil.getIpAddress(GlobalApplication.getAppContext()).startsWith("192.168.43")){
                // Sends 254 datagrams per round, to .1 through .254, skipping .0 and .255.
                for (int i = 1; i < 255; i++) {
                    String broadcastIp="192.168.43."+i;
                    packet.setSocketAddress(new InetSocketAddress(broadcastIp, port));
                    socket.send(packet);
                }
            }else{
                packet.setSocketAddress(new InetSocketAddress(broadcastAddress, port));
                socket.send(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //发送间隔为500毫秒
            Thread.sleep(sleepInterval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
