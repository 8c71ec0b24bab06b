/*
 * Runs the embedded Jetty server inside an Android service: the first start command spawns a
 * thread that picks a free port, builds the servlet context and blocks in join for the server's
 * life, and destroy spawns another thread that stops it. The server and its port sit in static
 * fields, so one server exists per process and other classes can read the bound port. Both
 * outcomes are announced as SERVER_STARTED events on CastEventBus.
 */
package com.pelnemex.mirrorcast.screencast.jetty;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.util.NetUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WebService extends Service {
    //服务器对象
    private static Server server;

    /**
     * Overwritten with the port actually bound, so it only describes the running server after a
     * successful start.
     */
    public static int serverPort = 5333;
    private static String logTag = "WebService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 开启服务
     *
     * @param context
     */
    public static void launch(Context context) {
        Logger.d(logTag, "start WebService");
        Intent intent = new Intent();
        intent.setClass(context, WebService.class);
        context.startService(intent);
    }

    /**
     * 停止服务
     *
     * @param context
     */
    public static void terminate(Context context) {
        Logger.d(logTag, "stop WebService");
        Intent intent = new Intent();
        intent.setClass(context, WebService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startService calls land here; only the first one, or one after a failure
        // cleared server, starts a new thread.
        if (server != null) {
            Logger.d(logTag, "服务器已经开启1");
            return super.onStartCommand(intent, flags, startId);
        }

        startServer();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping runs on its own thread, so onDestroy returns before the server has actually
        // stopped.
        stopServer();
        dropForeground();
        super.onDestroy();
    }

    //启动并运行服务器
    private synchronized void startServer() {
        Logger.d(logTag, "启动中。。。");
        prepare();
        // Started off the main thread because server.join blocks for the whole life of the server.
        new Thread(new ServerStarter()).start();
    }

    //结束服务器
    private synchronized void stopServer() {
        if (server != null) {
            new Thread(new ServerStopper()).start();
        }
    }

    public void dropForeground() {
        stopForeground(false);
    }

    private void prepare() {
    }


    class ServerStarter implements Runnable {
        @Override
        public void run() {
            // The class lock is held through join, so a second starter waits until the running
            // server stops before checking server.
            synchronized (WebService.class) {
                try {
                    //创建jetty对象并指定访问端口
                    if (server == null) {
                        Logger.d(logTag, "正在启动服务器！");
                        //查找可用端口
                        int tempPort = 5333;
                        // Probes upward from 5333 one port at a time; with 5333 and 5334 taken,
                        // 5335 is used.
                        while (NetUtil.isPortInUse(tempPort)) {
                            Logger.d(logTag, tempPort + " 端口被占用，正在尝试其他端口！");
                            tempPort++;
                        }
                        //保存当前端口
                        serverPort = tempPort;
                        Logger.d(logTag, "找到未使用端口：" + tempPort + "IP:" + NetUtil.getLocalIp(getApplicationContext()));
                        server = new Server(serverPort);
                        // A negative form size limit lifts Jetty's cap on posted form content,
                        // here both server-wide and on the context.
                        server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", -1);
                        // Set a handler
                        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
                        contextHandler.setContextPath("/");
                        contextHandler.setMaxFormContentSize(-1);
                        server.setHandler(contextHandler);
                        //注册Servlets
                        ServletRegistrar.registerServlets(contextHandler);
                        server.start();
                        Logger.d(logTag, "服务器启动成功！");
                        CastEventBus.getInstance().setServerStarted(true);
                        CastEventBus.getInstance().sendEvent("SERVER_STARTED", true);
                        // Blocks this thread until ServerStopper stops the server.
                        server.join();
                    } else {
                        Logger.d(logTag, "服务器已经开启2");
                    }
                } catch (Exception e) {
                    // Clearing server lets a later start command try again, and stopSelf ends the
                    // service.
                    server = null;
                    stopSelf();
                    Logger.e(e, "服务器启动失败！！！");
                } catch (NoClassDefFoundError e) {
                    server = null;
                    stopSelf();
                    Logger.e(e, "服务器启动失败 error！！！");
                }
            }
        }
    }


    class ServerStopper implements Runnable {
        @Override
        public void run() {
            try {
                // Nothing to stop if the start failed or another stopper already ran.
                if (server == null) {
                    return;
                }
                server.stop();
                server = null;
                CastEventBus.getInstance().setServerStarted(false);
                CastEventBus.getInstance().sendEvent("SERVER_STARTED", false);
                Logger.d(logTag, "服务器关闭！");
            } catch (Exception e) {
                server = null;
                Logger.e(e, "服务器关闭失败！！！");
            }
        }
    }
}
