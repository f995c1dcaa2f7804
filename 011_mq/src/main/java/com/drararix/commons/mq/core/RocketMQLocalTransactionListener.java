package com.drararix.commons.mq.core;

import org.springframework.messaging.Message;

/**
 * 事务消息的发送
 */
public interface RocketMQLocalTransactionListener {

    /**
     * 执行本地事务
     *
     * @param message the message
     * @param arg     附加参数
     * @return the transaction state
     */
    RocketMQLocalTransactionState executeLocalTransaction(final Message message, final Object arg);

    /**
     * 事务消息检查接口
     *
     * @param message the message
     * @return the transaction state
     */
    RocketMQLocalTransactionState checkLocalTransaction(final Message message);

}
