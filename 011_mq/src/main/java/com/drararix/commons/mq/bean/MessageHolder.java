package com.drararix.commons.mq.bean;

/**
 * The received message handed to RocketMQListener.recvMessage, its payload converted to T.
 * Only the type is declared so far: the consumer side fills it (payload, id, topic, tag, keys and
 * the producer's user properties).
 */
public class MessageHolder<T> {
}
