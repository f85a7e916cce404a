/*
 * get() hands out the current thread's map; doFilter discards it once the rest of the chain
 * returns or throws, so the next get() on that thread starts with an empty map.
 */
package com.torrotro.deployit.plumbing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Keeps values for the request that the current thread serves, and forgets them when the request ends.
 */
public class RequestLocal implements Filter {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, Object> get() {
        return VALUES.get();
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            // Server threads are pooled and serve many requests, so without this a value would
            // reach the next request on the same thread.
            VALUES.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
