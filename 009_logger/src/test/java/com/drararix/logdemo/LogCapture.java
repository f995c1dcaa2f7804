package com.drararix.logdemo;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/** Keeps the events of the named loggers, with the MDC as it was when each was logged. */
public class LogCapture extends AppenderBase<ILoggingEvent> implements AutoCloseable {

    public final List<ILoggingEvent> events = new CopyOnWriteArrayList<>();
    private final List<Logger> loggers = new ArrayList<>();

    public LogCapture(String... names) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        setContext(context);
        start();
        for (String name : names) {
            Logger logger = context.getLogger(name);
            logger.addAppender(this);
            loggers.add(logger);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        event.prepareForDeferredProcessing();
        events.add(event);
    }

    /** The INFO lines of one logger. */
    public List<String> infos(String logger) {
        return events.stream().filter(e -> e.getLoggerName().equals(logger) && e.getLevel() == Level.INFO)
                .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Override
    public void close() {
        loggers.forEach(logger -> logger.detachAppender(this));
        stop();
    }
}
