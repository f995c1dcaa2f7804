package com.drararix.commons.mq.annotation;

/**
 * How a consumer group shares a topic's messages.
 */
public enum MessageModel {
    /**
     * 广播消费
     */
    BROADCASTING,
    /**
     * 集群消费
     */
    CLUSTERING
}
