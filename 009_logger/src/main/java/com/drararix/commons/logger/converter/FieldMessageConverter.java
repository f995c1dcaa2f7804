package com.drararix.commons.logger.converter;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.MDC;

/**
 * Numbers the lines logged on one thread. It reads sort_no from the MDC, adds one, writes the
 * result back, and prints the new value.
 */
public class FieldMessageConverter extends MessageConverter {

    // 在MDC中的变量名
    final static String SORT_NO = "sort_no";

    @Override
    public String convert(ILoggingEvent event) {
        // A missing or non-numeric value counts as 0, so the first line prints 1. If the MDC holds
        // "3", this writes and prints "4". The instance is shared by all threads, so the number is
        // kept in a local, not in a field.
        int sortNo = NumberUtils.toInt(MDC.get(SORT_NO), 0) + 1;
        MDC.put(SORT_NO, Integer.toString(sortNo));
        return Integer.toString(sortNo);
    }
}
