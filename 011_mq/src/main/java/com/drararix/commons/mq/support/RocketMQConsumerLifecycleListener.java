package com.drararix.commons.mq.support;

/**
 * Called with the consumer before it starts, to adjust its settings.
 */
public interface RocketMQConsumerLifecycleListener<T> {

    void prepareStart(T consumer);
}
