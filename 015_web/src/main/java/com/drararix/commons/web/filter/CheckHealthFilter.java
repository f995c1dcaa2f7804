package com.drararix.commons.web.filter;

import com.drararix.commons.util.HeartHealthUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CheckHealthFilter implements Filter {
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // This runs before the chain, so every request updates the time, even one that later
        // fails. LocalDateTime.now() uses the JVM zone but is read as +8, so the millis match real
        // time only on a UTC+8 JVM. On a UTC JVM it is 28,800,000 ms early.
        HeartHealthUtil.updateTime(LocalDateTime.now().toInstant(ZoneOffset.of("+8")).toEpochMilli());
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
