/*
 * Keeps the context holder it was built with so that its layout factory can pass it on to
 * CustomPatternLayout, which reads a size limit from that context; parsing of the JSON pattern
 * itself is inherited unchanged.
 */
package com.drararix.commons.logger.custom;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.PatternLayoutBase;
import ch.qos.logback.core.spi.ContextAware;

import com.fasterxml.jackson.core.JsonFactory;

import net.logstash.logback.pattern.LoggingEventJsonPatternParser;

public class CustomLoggingEventJsonPatternParser extends LoggingEventJsonPatternParser {
    private ContextAware contextAware;

    public CustomLoggingEventJsonPatternParser(ContextAware contextAware,JsonFactory jsonFactory) {
        super(contextAware, jsonFactory);
        this.contextAware = contextAware;
    }

    protected PatternLayoutBase<ILoggingEvent> createLayout() {
        return new CustomPatternLayout(contextAware);
    }
}
