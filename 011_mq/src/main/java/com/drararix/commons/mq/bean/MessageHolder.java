package com.drararix.commons.mq.bean;

import java.util.Map;

import lombok.Data;

/**
 * The received message handed to RocketMQListener.recvMessage, its payload converted to T: String
 * and byte[] take the body as it is, any other type is read from JSON. properties holds the user
 * properties the producer set, named as its headers were (cid, bid, traceId, language, bizKey,
 * X-Auth-User, suffix ...); cid, bid and traceId are also given on their own.
 */
@Data
public class MessageHolder<T> {

    private T payload;

    private String msgId;

    private String topic;

    private String tag;

    private String keys;

    /**
     * Null when the producer sent no cid or a non-numeric one.
     */
    private Long cid;

    private String bid;

    private String traceId;

    /**
     * How often the message was redelivered before; 0 on the first delivery.
     */
    private int reconsumeTimes;

    private Map<String, String> properties;
}
