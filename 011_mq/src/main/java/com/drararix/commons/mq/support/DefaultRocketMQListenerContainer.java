package com.drararix.commons.mq.support;

/**
 * The container of one @MessageListener bean. Only the members its listeners call are declared so
 * far; the consumer side makes it the container that builds and runs the push consumer.
 */
public abstract class DefaultRocketMQListenerContainer {

    /**
     * Whether the message being consumed is a request that expects a reply.
     */
    public abstract boolean needReply();

    /**
     * Answers the request being consumed with the given body.
     */
    public abstract void doReply(Object object) throws Exception;
}
