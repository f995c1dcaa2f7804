/*
 * Renders events like a normal pattern layout but cuts each result to at most the length set in
 * the context property KAFKA_LOG_MAX_SIZE.
 */
package com.drararix.commons.logger.custom;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.ContextAware;

public class CustomPatternLayout extends PatternLayout {
    private Integer maxLen;

    public CustomPatternLayout(ContextAware contextAware) {
        // A missing, blank or non-numeric value leaves maxLen null, because the parse error is
        // swallowed, and output is then never cut.
        try {
            String lenStr = contextAware.getContext().getProperty("KAFKA_LOG_MAX_SIZE");
            if (null != lenStr && lenStr.trim().length() > 0) {
                this.maxLen = Integer.parseInt(lenStr);
            }
        } catch (Exception e) {
        }
    }

    protected String writeLoopOnConverters(ILoggingEvent event) {
        String str = super.writeLoopOnConverters(event);
        // With a limit of 5, "abcdefg" becomes "abcde"; strings at or under the limit pass through
        // unchanged.
        return  (null != this.maxLen && null != str && str.length() > this.maxLen)?str.substring(0,this.maxLen):str;
    }
}
