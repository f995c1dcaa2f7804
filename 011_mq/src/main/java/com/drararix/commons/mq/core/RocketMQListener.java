/*
 * Contract for message handlers. recvMessage gets the wrapped message and returns an IResult, and
 * the container accessors do nothing by default.
 */
package com.drararix.commons.mq.core;

import com.drararix.commons.mq.bean.MessageHolder;
import com.drararix.commons.mq.support.DefaultRocketMQListenerContainer;
import com.drararix.commons.web.result.IResult;

/**
 *
 * mq消息监听接口
 *
 *
 */
public interface RocketMQListener<T> {

    IResult recvMessage(MessageHolder<T> messageHolder);

    default DefaultRocketMQListenerContainer getContainer() {
        return null;
    }

    default void setContainer(DefaultRocketMQListenerContainer container) {

    }
}
