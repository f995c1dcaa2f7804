/*
 * Holds two string constants naming a RocketMQ transaction annotation processor bean and a default
 * global transaction name.
 */
package com.drararix.commons.mq.configuration;

public class RocketMQConfigUtils {

    public static final String ROCKETMQ_TRANSACTION_ANNOTATION_PROCESSOR_BEAN_NAME =
            "com.drararix.framework.mq.internalRocketMQTransAnnotationProcessor";
    public static final String ROCKETMQ_TRANSACTION_DEFAULT_GLOBAL_NAME = "rocketmq_transaction_default_global_name";

}
