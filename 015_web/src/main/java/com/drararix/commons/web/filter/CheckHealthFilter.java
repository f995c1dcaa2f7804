package com.drararix.commons.web.filter;

import com.drararix.commons.util.HeartHealthUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CheckHealthFilter implements Filter {
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // This runs before the chain, so every request updates the time, even one that later
        // fails.
        HeartHealthUtil.updateTime(System.currentTimeMillis());
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
