/*
 * Registers the handlers of the mirroring web server on a Jetty servlet context: a request filter
 * on every path for direct and forwarded dispatches, socket servlets on two exact paths, and a
 * fallback servlet for the rest.
 */
package com.pelnemex.mirrorcast.screencast.jetty;

import com.pelnemex.mirrorcast.screencast.servlet.ChannelSocketServlet;
import com.pelnemex.mirrorcast.screencast.servlet.FallbackServlet;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * <pre>
 *
 *     desc   : servlet管理
 * </pre>
 */

public class ServletRegistrar {

    public static void registerServlets(ServletContextHandler handler) {
        EnumSet<DispatcherType> all = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD);
        handler.addFilter(new FilterHolder(new RequestFilter()), "/*", all);
        handler.addServlet(new ServletHolder(new ChannelSocketServlet()), "/channel.do");
        handler.addServlet(new ServletHolder(new MirrorSocketServlet()), "/mirror.do");
        // Exact mappings outrank this prefix mapping, so it only receives paths other than the two
        // .do endpoints.
        handler.addServlet(new ServletHolder(new FallbackServlet()), "/*");
    }
}
