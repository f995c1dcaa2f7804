package com.drararix.commons.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.MDC;

/**
 * Advances sort_no in the MDC for each event that passes this filter.
 */
public class SortLogbackFilter extends Filter<ILoggingEvent> {

    // 在MDC中的变量名
    final static String SORT_NO = "sort_no";

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // A missing or non-numeric value counts as 0, so the first event stores 1. The instance is
        // shared by all threads, so the number is kept in a local, not in a field.
        int sortNo = NumberUtils.toInt(MDC.get(SORT_NO), 0) + 1;
        MDC.put(SORT_NO, Integer.toString(sortNo));
        // Always NEUTRAL, so this filter never accepts or drops an event itself.
        return FilterReply.NEUTRAL;
    }
}
