/*
 * Replaces the parser of the logstash pattern JSON provider with
 * CustomLoggingEventJsonPatternParser, so pattern values are rendered through CustomPatternLayout.
 */
package com.drararix.commons.logger.custom;

import ch.qos.logback.classic.spi.ILoggingEvent;

import net.logstash.logback.composite.loggingevent.LoggingEventPatternJsonProvider;
import net.logstash.logback.pattern.AbstractJsonPatternParser;

public class CustomEventPatternJsonProvider extends LoggingEventPatternJsonProvider {

    @Override
    protected AbstractJsonPatternParser<ILoggingEvent> createParser() {
        return new CustomLoggingEventJsonPatternParser(this, jsonFactory);
    }
}
