package com.drararix.commons.mq.core;

import com.drararix.commons.mq.support.RocketMQConsumerLifecycleListener;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;

/**
 *
 * push模式消费生命周期监听器
 *
 */
public interface RocketMQPushConsumerLifecycleListener extends RocketMQConsumerLifecycleListener<DefaultMQPushConsumer> {
}
