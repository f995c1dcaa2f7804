/*
 * Turns MQ events into structured log records: a sent message, a batch send, a consumption and a
 * transactional commit. Each public notice method fills a data object and serializes it to JSON.
 * It wraps that string in a KafkaMessageHolder labelled with the record kind, serializes the
 * holder again and passes the text to MqLogUtils.info. Every notice method returns at once when
 * INFO is off on the "mq_topic" logger, and catches any exception so the caller's send or consume
 * path is not interrupted. The shared HostInfo supplies the client IP for send and consume
 * records.
 */
package com.drararix.commons.mq.core;

import cn.hutool.system.HostInfo;

import com.drararix.commons.core.util.EnvUtil;
import com.drararix.commons.mq.bean.KafkaMessageHolder;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.cons.MsgTypeEnum;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;
import com.drararix.commons.mq.db.dal.model.MQDataLogDO;
import com.drararix.commons.mq.db.dal.model.MqBatchDataLogDO;
import com.drararix.commons.mq.db.dal.model.MqCommitDataLogDO;
import com.drararix.commons.mq.db.dal.model.MqConsumeDataLogDO;
import com.drararix.commons.mq.utils.MqLogUtils;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.JsonUtil;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

public class KafkaNoticeSupport {

    private static final Logger log = LoggerFactory.getLogger("mq_topic");

    @Autowired
    private Lz4Serialization lz4Serialization;

    @Autowired
    private MqConfig mqConfig;

    private HostInfo hostInfo = new HostInfo();

    public void noticeMqWithKafka(String groupId, Integer msgType, String topic, String tag, String key, Object o,
                                  String partitionId, Long cid, String bid, String msgId, Integer msgStatus,
                                  String suffix, String memo) {
        // Returning here avoids building and serializing the record at all when INFO is off for
        // "mq_topic"; the same gate opens every notice method.
        if (!log.isInfoEnabled()) {
            return;
        }
        try {
            MQDataLogDO logDataDO = getMqDataLogDO(groupId, msgType, topic, tag, key, o, partitionId, cid, bid, msgId, msgStatus, suffix, memo);
            // The record is JSON inside JSON: the data object becomes a string field of the holder
            // of kind "mq_message_record", and the holder itself is then serialized.
            KafkaMessageHolder holder = new KafkaMessageHolder("mq_message_record", JsonUtil.toJson(logDataDO));
            MqLogUtils.info(JsonUtil.toJson(holder));
        } catch (Exception e) {
            // Failures are logged with the original payload and swallowed, so they never reach the
            // sender.
            log.error("sendkafka failure, msg:{}", o, e);
        }
    }

    public void noticeBatchMqWithKafka(String topic, String tag, String traceId, Integer msgType,
                                       String groupId, String suffix,
                                       String headers, Long cid, Integer msgStatus, String description,
                                       List<ArchMqMessageDO> msgs, String msgIds) {
        if (!log.isInfoEnabled()) {
            return;
        }
        try {
            MqBatchDataLogDO mqBatchDataLogDO = new MqBatchDataLogDO();
            mqBatchDataLogDO.setTopic(topic);
            mqBatchDataLogDO.setTag(tag);
            mqBatchDataLogDO.setTraceId(traceId);
            mqBatchDataLogDO.setMsgType(msgType);
            mqBatchDataLogDO.setGroupId(groupId);
            mqBatchDataLogDO.setSuffix(suffix);

            mqBatchDataLogDO.setHeaders(headers);
            mqBatchDataLogDO.setCid(cid);
            mqBatchDataLogDO.setMsgStatus(msgStatus);
            mqBatchDataLogDO.setDescription(description);
            mqBatchDataLogDO.setMsgs(msgs);
            mqBatchDataLogDO.setMsgIds(msgIds);

            // The message list and the msgIds string go into one batch record as given, with no
            // per-message records.
            KafkaMessageHolder holder =
                    new KafkaMessageHolder("BATCH_MESSAGE_RECORD", JsonUtil.toJson(mqBatchDataLogDO));
            MqLogUtils.info(JsonUtil.toJson(holder));
        } catch (Exception e) {
            log.error("sendkafka failure, msg:{}", msgs, e);
        }
    }

    public void noticMqConsume(MessageExt messageExt, String consumerGroup, Integer consumeStatus, String description) {
        if (!log.isInfoEnabled()) {
            return;
        }
        // Delegates with a null cost time, so the consume duration stays unset.
        noticMqConsume(messageExt, consumerGroup, consumeStatus, description, null);
    }

    public void noticMqConsume(MessageExt messageExt, String consumerGroup,
                               Integer consumeStatus, String description, Long costTime) {
        if (!log.isInfoEnabled()) {
            return;
        }
        try {
            MqConsumeDataLogDO logDO = new MqConsumeDataLogDO();
            Map<String, String> properties = messageExt.getProperties();
            // The cid travels as the "USERS_cid" message property. Missing, blank or the literal
            // text "null" all become -1, so "42" gives 42 and "null" gives -1. A non-numeric value
            // such as "abc" makes Long.valueOf throw; the catch below logs it and no record is
            // written.
            String reCid = properties.get("USERS_cid");
            logDO.setCid(Long.valueOf(StringUtils.isBlank(reCid) || reCid.equals("null") ? "-1" : reCid));
            logDO.setGroupId(consumerGroup);
            logDO.setMsgBid(properties.getOrDefault("USERS_bid", ""));
            logDO.setMsgId(messageExt.getMsgId());
            // Reconsume times counts redeliveries, so adding one gives the total number of
            // attempts: a first delivery has 0 and is recorded as 1.
            logDO.setConsumptionTimes(messageExt.getReconsumeTimes() + 1);
            logDO.setDescription(description);
            logDO.setConsumeStatus(consumeStatus);
            // The duration is narrowed with intValue, so a cost above Integer.MAX_VALUE wraps
            // around.
            if (costTime != null)
                logDO.setConsumeDuration(costTime.intValue());
            logDO.setClientIp(hostInfo.getAddress());

            KafkaMessageHolder holder = new KafkaMessageHolder("mq_consume_record", JsonUtil.toJson(logDO));
            MqLogUtils.info(JsonUtil.toJson(holder));
        } catch (Exception e) {
            log.error("send mq consume info to kafka faild", e);
        }

    }

    public void doCommit(String bid, String topic, String msgId, String msgStatus, String description) {
        if (!log.isInfoEnabled()) {
            return;
        }
        try {
            MqCommitDataLogDO commitDataLogDO = new MqCommitDataLogDO();
            commitDataLogDO.setBid(bid);
            commitDataLogDO.setTopic(topic);
            commitDataLogDO.setMsgId(msgId);
            commitDataLogDO.setMsgStatus(msgStatus);
            commitDataLogDO.setDescription(description);

            KafkaMessageHolder holder = new KafkaMessageHolder("TRANSACTIONAL_MQ_COMMIT", JsonUtil.toJson(commitDataLogDO));
            MqLogUtils.info(JsonUtil.toJson(holder));
        } catch (Exception e) {
            log.error("send Transactional message commit info to kafka faild", e);
        }
    }


    /**
     * Always holds both keys; with no current user the "X-Auth-User" entry is an empty string. The
     * send side reads these same two keys back from its headers string.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> data = new HashMap<>();
        data.put("language", EnvUtil.getCurrentLanguage());
        data.put("X-Auth-User", WebUser.getCurrentUser() != null ? WebUser.getCurrentUser().getInfo().get() : "");
        return data;
    }


    /**
     * Stamps the creation time, MDC trace id and header snapshot at call time, so it reflects the
     * state of the calling thread.
     */
    public MQDataLogDO getMqDataLogDO(String groupId, Integer msgType, String topic, String tag, String key, Object o,
                                      String partitionId, Long cid, String bid, String msgId, Integer msgStatus,
                                      String suffix, String memo) {
        MQDataLogDO logDataDO = new MQDataLogDO();
        logDataDO.setBid(bid);
        logDataDO.setGroupId(groupId);
        logDataDO.setMsgType(msgType);
        logDataDO.setGmtCreate(LocalDateTime.now());
        logDataDO.setPartitionId(partitionId);
        // An explicit msgType is kept. When it is null the kind follows the partition: partitionId
        // "p1" gives ORDERLY_MSG, and a null or blank one gives ORDINARY_MSG.
        if (msgType == null) {
            if (StringUtils.isNotBlank(partitionId)) {
                logDataDO.setMsgType(MsgCons.ORDERLY_MSG);
            } else {
                logDataDO.setMsgType(MsgCons.ORDINARY_MSG);
            }
        }

        logDataDO.setMsgRole(MsgTypeEnum.SEND.getName());
        logDataDO.setMsgId(msgId);
        logDataDO.setMsgStatus(msgStatus);
        logDataDO.setMsgKey(key);
        logDataDO.setTopic(topic);
        logDataDO.setMemo(memo);
        logDataDO.setTag(tag);
        logDataDO.setCid(cid);
        logDataDO.setSuffix(suffix);
        // Strings are stored as they are, so a body abc stays abc rather than becoming a quoted
        // JSON string; other objects are serialized to JSON.
        if (o instanceof String) {
            logDataDO.setBody((String) o);
        } else {
            logDataDO.setBody(JsonUtil.toJson(o));
        }
        logDataDO.setPartitionId(partitionId);

        logDataDO.setClientIp(hostInfo.getAddress());
        // Null when the calling thread has no "traceId" in its MDC.
        logDataDO.setTraceId(MDC.get("traceId"));
        logDataDO.setHeader(JsonUtil.toJson(getHeaders()));
        return logDataDO;
    }


}
