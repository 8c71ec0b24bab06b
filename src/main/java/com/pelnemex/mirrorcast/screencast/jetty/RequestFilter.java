/*
 * Servlet filter that hands each request straight to the rest of the chain, without inspecting or
 * changing it.
 */
package com.pelnemex.mirrorcast.screencast.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Passes every request on to the servlets.
 */
public class RequestFilter implements Filter {
    /**
     * Needs no setup or cleanup, since it holds no state.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Skipping this call would leave every request unanswered by the servlets.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
