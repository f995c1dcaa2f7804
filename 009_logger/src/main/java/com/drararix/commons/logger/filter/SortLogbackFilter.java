package com.drararix.commons.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.MDC;

/**
 * Advances sort_no in the MDC for each event that passes this filter.
 */
public class SortLogbackFilter extends Filter<ILoggingEvent> {

    // 在MDC中的变量名
    final static String SORT_NO = "sort_no";

    AtomicInteger atomicSortNo = new AtomicInteger();


    @Override
    public FilterReply decide(ILoggingEvent event) {
        // A missing or non-numeric value counts as 0, so the first event stores 1.
        int sortNo = NumberUtils.toInt(MDC.get(SORT_NO), 0);
        atomicSortNo.set(sortNo);
        MDC.put(SORT_NO, Integer.toString(atomicSortNo.incrementAndGet()));
        // Always NEUTRAL, so this filter never accepts or drops an event itself.
        return FilterReply.NEUTRAL;
    }
}
