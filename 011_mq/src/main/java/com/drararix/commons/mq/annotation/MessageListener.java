package com.drararix.commons.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a listener class and read by reflection at runtime. Only consumerGroup and topic must
 * be given. The rest default to a tag selector of "*", concurrent consumption, the clustering
 * model and message tracing on. Thread counts are strings and default to empty.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MessageListener {

    /**
     * 消费组ID
     *
     * @return
     */
    String consumerGroup();

    /**
     * topic
     *
     * @return
     */
    String topic();

    /**
     * <p>selectorType default is {@link SelectorType#TAG}.
     * Type of  selector.
     * - can be {@link SelectorType#TAG} and {@link SelectorType#SQL92}.
     */
    SelectorType selectorType() default SelectorType.TAG;

    /**
     * <p>expression default is "*".
     * Selector expression, interpreted according to {@link #selectorType()}.
     */
    String expression() default "*";

    /**
     * 消费模式
     *
     * @return
     */
    ConsumeMode consumeMode() default ConsumeMode.CONCURRENTLY;

    /**
     * 消息类型
     *
     * @return
     */
    MessageModel messageModel() default MessageModel.CLUSTERING;

    /**
     * 消费的最大线程数
     *
     * @return
     */
    String consumeThreadMax() default "";

    /**
     * 消费的最小线程数
     *
     * @return
     */
    String consumeThreadMin() default "";

    /**
     * 是否开启消息轨迹
     *
     * @return
     */
    boolean enableMsgTrace() default true;

    /**
     * 是否回复消息轨迹
     *
     * @return
     */
    boolean enableReplyMsgTrace() default true;
}
