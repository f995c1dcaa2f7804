package com.drararix.commons.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a RocketMQLocalTransactionListener bean: a transactional producer of group
 * txProducerGroup (placeholders resolved) is started with it, and the broker's check-backs for
 * that group reach the listener.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MQTransactionListener {

    /**
     * 事务生产者分组
     */
    String txProducerGroup();
}
