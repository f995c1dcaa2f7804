/*
 * Base for listeners that take a whole batch of raw RocketMQ messages with an orderly context and
 * return an orderly consume status. The single-message recvMessage is deprecated here and returns
 * null.
 */
package com.drararix.commons.mq.client;

import com.drararix.commons.mq.bean.MessageHolder;
import com.drararix.commons.mq.core.RocketMQListener;
import com.drararix.commons.web.result.IResult;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.common.message.MessageExt;

public abstract class AbstractBatchConsumeMessage<T> implements RocketMQListener<T> {

    @Deprecated
    @Override
    public IResult recvMessage(MessageHolder<T> mesasgeHolder) {
        return null;
    }

    public abstract ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context);
}
