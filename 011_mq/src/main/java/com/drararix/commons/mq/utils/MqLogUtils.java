package com.drararix.commons.mq.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the message records at INFO to the logger "mq_topic"; the logging setup routes that
 * logger wherever the records are collected.
 */
public class MqLogUtils {

    private static final Logger MQ_TOPIC = LoggerFactory.getLogger("mq_topic");

    public static void info(String line) {
        MQ_TOPIC.info(line);
    }
}
