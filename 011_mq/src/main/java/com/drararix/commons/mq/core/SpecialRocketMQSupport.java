/*
 * Sends messages through RocketMQTemplate and reports the outcome. sendMessage checks its
 * arguments, makes a fresh bid and wraps the payload with key, cid, suffix, language, user, trace
 * and bid headers. It then sends synchronously, in order when a partitionId is given, and turns
 * the SendResult into a ResultHolder. sendOneWayMessage sends the bare payload with none of those
 * headers and returns nothing. Both address the broker as "topic:tag".
 */
package com.drararix.commons.mq.core;

import com.drararix.commons.core.util.BidUtils;
import com.drararix.commons.core.util.EnvUtil;
import com.drararix.commons.mq.bean.ResultHolder;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.StringUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;

public class SpecialRocketMQSupport {

    private Logger logger = LoggerFactory.getLogger(RocketMQSupport.class);

    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Autowired
    private MqRecordService mqRecordService;

    @Autowired
    private MqConfig mqConfig;

    /**
     * 发送消息
     *
     * @param topic       topic
     * @param tag         tag
     * @param key         key
     * @param message     消息
     * @param partitionId 分区id
     * @param cid         cid
     * @param suffix      suffix
     * @param headers     headers
     * @return 消息发送结果
     */
    public ResultHolder sendMessage(String topic, String tag, String key, Object message, String partitionId,
                                    Long cid, String suffix, String headers) {
        // Topic, tag and message must be non-null or Assert throws IllegalArgumentException; key,
        // partitionId, cid, suffix and headers may be null.
        Assert.notNull(topic, "topic cann't null");
        Assert.notNull(tag, "tag cann't null");
        Assert.notNull(message, "message cann't null");
        // Each call makes a new bid for the "bid" header, so two sends of the same message carry
        // different bids.
        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);

        // This JSON text only feeds the debug log; the original object is the payload that is
        // sent.
        String body = message instanceof String ? (String) message : JsonUtil.toJson(message);
        if (logger.isDebugEnabled()) {
            logger.debug("mq sendMessage, topic:{}, tag:{},key:{},msg:{},partitionId:{}", topic, tag, key, body, partitionId);
        }
        SendResult sendResult = null;
        // A non-blank partitionId is passed as the ordering key for an ordered send; a blank or
        // null one falls back to a plain synchronous send.
        if (StringUtils.isNotBlank(partitionId)) {
            // 顺序消息发送
            sendResult = rocketMQTemplate.syncSendOrderly(wrapDestination(topic, tag), wrapMessage(key, message, bid, cid, suffix, headers), partitionId);
        } else {
            // 普通消息发送
            sendResult = rocketMQTemplate.syncSend(wrapDestination(topic, tag), wrapMessage(key, message, bid, cid, suffix, headers));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("mq sendMessage end, result:{}", sendResult != null ? sendResult.toString() : "");
        }
        ResultHolder resultHolder = null;
        if (sendResult != null) {
            // Only SEND_OK counts as success; a status such as FLUSH_DISK_TIMEOUT gives false even
            // though a msgId is returned.
            resultHolder = new ResultHolder(sendResult.getMsgId(), topic, sendResult.getSendStatus().equals(SendStatus.SEND_OK) ? true : false);
        } else {
            // A null result gives an empty msgId and false.
            resultHolder = new ResultHolder("", topic, false);
        }
        return resultHolder;
    }

    /**
     * 单向消息（不保证消息的到达）
     *
     * @param topic   topic
     * @param tag     tag
     * @param message 消息
     */
    public void sendOneWayMessage(String topic, String tag, Object message) {
        Assert.notNull(topic, "topic cann't null");
        Assert.notNull(tag, "tag cann't null");
        Assert.notNull(message, "message cann't null");
        // The payload goes out unwrapped, so no bid, trace, cid or language headers are added.
        rocketMQTemplate.sendOneWay(wrapDestination(topic, tag), message);
    }

    private String wrapDestination(String topic, String tag) {
        // For example, "order" and "paid" give "order:paid".
        return topic.concat(":").concat(tag);
    }

    private Message<Object> wrapMessage(String key, Object message, String bid, Long cid, String suffix, String headers) {
        MessageBuilder<Object> messageBuilder = MessageBuilder.withPayload(message);
        // The same key is set under both "bizKey" and "KEYS"; a blank key adds neither.
        if (StringUtils.isNotBlank(key)) {
            messageBuilder.setHeader("bizKey", key);
            messageBuilder.setHeader("KEYS", key);
        }
        if (cid != null) {
            messageBuilder.setHeader("cid", cid);
        }

        // The headers string is a JSON object holding the "language" and "X-Auth-User" keys. When
        // it is blank, no language header is set at all. When it is present but its language is
        // missing or blank, the configured default language is used instead.
        if (StringUtils.isNotBlank(headers)) {
            Map<String, Object> headData = JsonUtil.toMap(headers);
            Object value = headData.get("language");
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                messageBuilder.setHeader("language", value.toString());
            } else {
                messageBuilder.setHeader("language", mqConfig.getDefaultLanguage());
            }

            value = headData.get("X-Auth-User");
            // The user header is copied only when it is non-blank.
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                messageBuilder.setHeader("X-Auth-User", value.toString());
            }
        }

        if (StringUtil.isNotBlank(suffix)) {
            messageBuilder.setHeader("suffix", suffix);
        }

        // Trace id and bid are added to every message, whatever the headers string held.
        return messageBuilder
                .setHeader("traceId", EnvUtil.getCurrentTraceId())
                .setHeader("bid", bid)
                .build();
    }

}
