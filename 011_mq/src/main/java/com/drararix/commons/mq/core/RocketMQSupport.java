/*
 * Publishes messages to RocketMQ "topic:tag" destinations in several modes: synchronous
 * request/reply, asynchronous request, asynchronous send, synchronous send, one-way,
 * transactional, batch and delayed. The core send methods follow the same sequence. They apply an
 * opt-in per-topic_tag rate check from MqConfig, generate a bid and a key when missing, build a
 * Spring Message through wrapMessage, and call rocketMQTemplate. They then report SENDED or
 * SENDFAILURE to KafkaNoticeSupport. The overloads only fill defaults (null key, suffix,
 * partitionId or cid) and delegate, and a non-blank partitionId selects the orderly template call
 * and ORDERLY_MSG. Transactional sends also write a record through MqRecordService and leave a
 * context map in AopTxMessageThreadContext. On failure, the synchronous send, batch and delay
 * methods return a failed ResultHolder, while the request and async methods rethrow.
 */
package com.drararix.commons.mq.core;

import com.alibaba.fastjson.JSONObject;
import com.drararix.commons.core.ratelimit.WtRateLimiter;
import com.drararix.commons.core.util.BidUtils;
import com.drararix.commons.core.util.EnvUtil;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.mq.aop.AopTxMessageThreadContext;
import com.drararix.commons.mq.bean.ResultHolder;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.mq.utils.GenerateId;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.StringUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.rocketmq.client.producer.RequestCallback;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;

/**
 * Its only fields are the logger and injected collaborators; every value belonging to one send is
 * a local variable, and caller context (user, locale, trace id) is read from the calling thread
 * when a message is wrapped.
 */
public class RocketMQSupport {

    private Logger logger = LoggerFactory.getLogger(RocketMQSupport.class);

    /**
     * Performs every broker call in this class; each path gives it a destination built by
     * wrapDestination.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;
    @Lazy
    @Autowired
    private MqRecordService mqRecordService;
    /**
     * Supplies the rate-limit switch and per-topic_tag QPS map, the normal and transactional
     * producer groups, the default suffix, the async and sync timeouts, the check count and the
     * fallback language.
     */
    @Autowired
    private MqConfig mqConfig;
    /**
     * Receives the status notices from the send paths; sendOneWayMessage never calls it.
     */
    @Autowired
    private KafkaNoticeSupport kafkaNoticeSupport;

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @return
     */
    public ResultHolder requestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, long timeout)
            throws Exception {
        // Passes a null key, so requestMessage generates one, and a null suffix, so wrapMessage
        // adds no suffix header.
        return requestMessage(topic, tag, null, o, partitionId, cid, null, timeout);
    }

    /**
     * 同步发送消息,无顺序，并发发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param cid
     * @return
     */
    public ResultHolder requestMsgWithCid(String topic, String tag, Object o, Long cid, long timeout) throws Exception {
        // With no partitionId, requestMessage takes the unordered syncRequest branch and reports
        // ORDINARY_MSG.
        return requestMessage(topic, tag, null, o, null, cid, null, timeout);
    }

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix      接收端标识,用于区分接收端应用
     * @return
     */
    public ResultHolder requestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, String suffix, long timeout)
            throws Exception {
        // Same as the ordered overload but forwards a suffix, which wrapMessage writes as the
        // suffix header.
        return requestMessage(topic, tag, null, o, partitionId, cid, suffix, timeout);
    }

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix      接收端标识,用于区分接收端应用
     * @return
     */
    public ResultHolder requestMsgWithCid(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix, long timeout)
            throws Exception {
        // Full pass-through; a blank key is still replaced inside requestMessage.
        return requestMessage(topic, tag, key, o, partitionId, cid, suffix, timeout);
    }

    /**
     * 同步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic
     * @param tag
     * @param key         业务关键字
     * @param o
     * @param partitionId
     * @return
     */
    public ResultHolder requestMessage(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix, long timeout)
            throws Exception {
        // Rate limiting happens only when the flag equals 1 and topicQpsMap has an entry for
        // topic_tag, e.g. topic "order" and tag "paid" look up "order_paid"; with no entry the
        // send goes ahead unlimited. It runs before the null checks and outside the try, so
        // anything the limiter throws reaches the caller with no log line or notice.
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        // Generated per call; it travels in the bid header and in this call's notice, linking the
        // broker message to its status record.
        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);
        // Starts empty so the catch block can log a body even when serialization never ran.
        String body = "";
        // A non-blank partitionId is the only switch for ordered sending; null, empty or
        // whitespace all mean unordered.
        int msgType = StringUtils.isNotBlank(partitionId) ? MsgCons.ORDERLY_MSG : MsgCons.ORDINARY_MSG;
        // Set to 10 only after a non-null reply; the block after the try uses it to choose the
        // SENDED or SENDFAILURE notice.
        int step = 0;
        ResultHolder resultHolder;
        Message returnMsg = null;
        try {
            // Spring's Assert throws IllegalArgumentException; being inside the try, it is logged
            // with the JSON summary and rethrown like a send failure.
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(o, "message cann't null");
            // A String payload is logged as is, other objects through JsonUtil.toJson; body only
            // feeds logging, since wrapMessage and the notices receive the original object o.
            body = o instanceof String ? (String) o : JsonUtil.toJson(o);

            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage, topic:{}, tag:{},key:{},msg:{},partitionId:{}", topic, tag, key, body, partitionId);
            }
            // A missing key is replaced by a generated unique id, so wrapMessage sets the KEYS and
            // bizKey headers and the notice carries the same key.
            if (StringUtil.isBlank(key)) {
                key = GenerateId.genUniqueIdStr();
            }
            // partitionId is passed to the orderly variant as its ordering value; timeout goes
            // through as given, with no default substituted for zero.
            if (StringUtils.isNotBlank(partitionId)) {
                returnMsg = rocketMQTemplate.syncRequestOrderly(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        partitionId, timeout);
            } else {
                returnMsg = rocketMQTemplate.syncRequest(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix), timeout);

            }
            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage end, result:{}", returnMsg != null ? returnMsg.toString() : "");
            }
            // A null reply is a failure without an exception: the caller gets success=false and
            // the block after the try sends SENDFAILURE.
            if (returnMsg != null) {
                step = 10;
                // The request id comes from the reply's user property REQUEST_MSG_ID and the reply
                // id from its UNIQ_KEY property; the reply body is decoded with the platform
                // default charset.
                String messageId = returnMsg.getUserProperty("REQUEST_MSG_ID");
                String replyMessageId = returnMsg.getProperty("UNIQ_KEY");
                resultHolder = new ResultHolder(messageId, topic, true, replyMessageId, new String(returnMsg.getBody()));
            } else {
                resultHolder = new ResultHolder("", topic, false);
                logger.error("requestmq failure, returnMsg is null");
            }

        } catch (Exception e) {
            // Logs the whole send context as one JSON line; the suffix falls back to
            // mqConfig.getSuffix() when blank, and the headers come from getHeaders rather than
            // from the wrapped message.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", body);
            jsonObject.put("bid", bid);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("partitionId", partitionId);
            jsonObject.put("cid", cid);
            logger.error("requestmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            // Rethrowing skips the notice block below, so an exception here yields log lines but
            // no Kafka notice, whereas the async methods notify before rethrowing.
            throw e;
        }
        // Reached after a non-null reply (step 10, notice with the reply's request id) or a null
        // reply (step 0, SENDFAILURE with no id).
        if (step == 10) {
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid,
                    resultHolder.getMessageId(), MsgCons.SENDED, suffix, "");
        } else {
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid,
                    null, MsgCons.SENDFAILURE, suffix, "");
        }
        return resultHolder;
    }

    /**
     * 异步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @return
     */
    public void asyncRequestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, RequestCallback requestCallback, long timeout)
            throws Exception {
        // Ordered async request with no key or suffix; asyncRequestMessage generates the key.
        asyncRequestMessage(topic, tag, null, o, partitionId, cid, null, requestCallback, timeout);
    }

    /**
     * 异步发送消息,无顺序，并发发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param cid
     * @return
     */
    public void asyncRequestMsgWithCid(String topic, String tag, Object o, Long cid, RequestCallback requestCallback, long timeout) throws Exception {
        // The null partitionId makes asyncRequestMessage use asyncRequest and report ORDINARY_MSG.
        asyncRequestMessage(topic, tag, null, o, null, cid, null, requestCallback, timeout);
    }

    /**
     * 异步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix          接收端标识,用于区分接收端应用
     * @return
     */
    public void asyncRequestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, String suffix,
                                       RequestCallback requestCallback, long timeout) throws Exception {
        // Forwards a suffix for the suffix header, otherwise like the ordered overload.
        asyncRequestMessage(topic, tag, null, o, partitionId, cid, suffix, requestCallback, timeout);
    }

    /**
     * 异步发送消息,顺序发送
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix          接收端标识,用于区分接收端应用
     * @return
     */
    public void asyncRequestMsgWithCid(String topic, String tag, String key, Object o, String partitionId, Long cid,
                                       String suffix, RequestCallback requestCallback, long timeout) throws Exception {
        asyncRequestMessage(topic, tag, key, o, partitionId, cid, suffix, requestCallback, timeout);
    }

    /**
     * 异步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic
     * @param tag
     * @param key         业务关键字
     * @param o
     * @param partitionId
     * @param cid
     * @return
     */
    public void asyncRequestMessage(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix,
                                    RequestCallback requestCallback, long timeout) throws Exception {
        // Same opt-in topic_tag rate check as requestMessage, also outside the try.
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);
        String body = "";
        int msgType = StringUtils.isNotBlank(partitionId) ? MsgCons.ORDERLY_MSG : MsgCons.ORDINARY_MSG;
        try {
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(o, "message cann't null");
            body = o instanceof String ? (String) o : JsonUtil.toJson(o);

            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage, topic:{}, tag:{},key:{},msg:{},partitionId:{}", topic, tag, key, body, partitionId);
            }
            if (StringUtil.isBlank(key)) {
                key = GenerateId.genUniqueIdStr();
            }
            // No result is read here; any reply goes to requestCallback, and the timeout is passed
            // as given.
            if (StringUtils.isNotBlank(partitionId)) {
                rocketMQTemplate.asyncRequestOrderly(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        partitionId, requestCallback, timeout);
            } else {
                rocketMQTemplate.asyncRequest(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        requestCallback, timeout);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage end");
            }
            // SENDED here only means the async call returned without throwing, not that a reply
            // arrived; no message id is known yet, so null is passed.
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid, null,
                    MsgCons.SENDED, suffix, "");
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", body);
            jsonObject.put("bid", bid);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("partitionId", partitionId);
            jsonObject.put("cid", cid);
            logger.error("requestmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            // Here the failure notice is sent before rethrowing. If the SENDED notice above
            // throws, control also lands here, so a SENDFAILURE notice follows it for the same
            // bid.
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid, null,
                    MsgCons.SENDFAILURE, suffix, "");
            throw e;
        }
    }


    /**
     * 异步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @return
     */
    public void asyncSendMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid,
                                    SendCallback sendCallback, long timeout) throws Exception {
        // Passes a null key and suffix; a zero timeout reaches asyncSendMessage unchanged and is
        // replaced there by the configured default.
        asyncSendMessage(topic, tag, null, o, partitionId, cid, null, sendCallback, timeout);
    }

    /**
     * 异步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic
     * @param tag
     * @param key             业务关键字
     * @param o
     * @param partitionId
     * @param cid
     * @return
     */
    public void asyncSendMessage(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix,
                                 SendCallback sendCallback, long timeout) throws Exception {
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);
        String body = "";
        int msgType = StringUtils.isNotBlank(partitionId) ? MsgCons.ORDERLY_MSG : MsgCons.ORDINARY_MSG;
        try {
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(o, "message cann't null");
            body = o instanceof String ? (String) o : JsonUtil.toJson(o);

            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage, topic:{}, tag:{},key:{},msg:{},partitionId:{}", topic, tag, key, body, partitionId);
            }
            if (StringUtil.isBlank(key)) {
                key = GenerateId.genUniqueIdStr();
            }
            // Only this async send maps a zero timeout to the configured asyncTimeout (minutes, in
            // milliseconds here). The async request methods pass their timeout through unchanged.
            if (timeout == 0) {
                timeout = TimeUnit.MINUTES.toMillis(mqConfig.getAsyncTimeout());
            }
            // The orderly variant is used when partitionId is non-blank; sendCallback receives the
            // broker outcome later.
            if (StringUtils.isNotBlank(partitionId)) {
                rocketMQTemplate.asyncSendOrderly(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        partitionId, sendCallback, timeout);
            } else {

                rocketMQTemplate.asyncSend(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        sendCallback, timeout);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("mq requestMessage end");
            }
            // As in asyncRequestMessage, SENDED reflects only the hand-off and the message id is
            // still unknown, so null is passed.
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid, null,
                    MsgCons.SENDED, suffix, "");
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", body);
            jsonObject.put("bid", bid);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("partitionId", partitionId);
            jsonObject.put("cid", cid);
            logger.error("requestmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid, null,
                    MsgCons.SENDFAILURE, suffix, "");
            // Rethrown after logging and the SENDFAILURE notice, matching asyncRequestMessage.
            throw e;
        }
    }


    /**
     * 同步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic
     * @param tag
     * @param key         业务关键字
     * @param o
     * @param partitionId
     * @return
     */
    public ResultHolder sendMessage(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix) {
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }

        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);
        String body = "";
        int msgType = StringUtils.isNotBlank(partitionId) ? MsgCons.ORDERLY_MSG : MsgCons.ORDINARY_MSG;
        // Step 10 marks a non-null SendResult; the notice block reads sendResult only in that
        // case, so it cannot be null there.
        int step = 0;
        SendResult sendResult = null;
        ResultHolder resultHolder;
        try {
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(o, "message cann't null");
            body = o instanceof String ? (String) o : JsonUtil.toJson(o);

            if (logger.isDebugEnabled()) {
                logger.debug("mq sendMessage, topic:{}, tag:{},key:{},msg:{},partitionId:{}", topic, tag, key, body, partitionId);
            }
            if (StringUtil.isBlank(key)) {
                key = GenerateId.genUniqueIdStr();
            }
            // No timeout argument is passed on this path, unlike the request, async and delay
            // methods.
            if (StringUtils.isNotBlank(partitionId)) {
                sendResult = rocketMQTemplate.syncSendOrderly(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                        partitionId);
            } else {
                sendResult = rocketMQTemplate.syncSend(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix));

            }
            if (logger.isDebugEnabled()) {
                logger.debug("mq sendMessage end, result:{}", sendResult != null ? sendResult.toString() : "");
            }
            // Any non-null result sets step 10 even when the status is not SEND_OK (e.g.
            // FLUSH_DISK_TIMEOUT); the holder's success flag and the notice status both follow
            // status == SEND_OK.
            if (sendResult != null) {
                step = 10;
                resultHolder = new ResultHolder(sendResult.getMsgId(), topic, sendResult.getSendStatus().equals(SendStatus.SEND_OK));
                if (!sendResult.getSendStatus().equals(SendStatus.SEND_OK)) {
                    logger.error("sendmq failure, sendResult is {}", sendResult.getSendStatus());
                }
            } else {
                resultHolder = new ResultHolder("", topic, false);
                logger.error("sendmq failure, sendResult is null");
            }
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", body);
            jsonObject.put("bid", bid);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("partitionId", partitionId);
            jsonObject.put("cid", cid);
            logger.error("sendmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            // Exceptions are swallowed: the caller sees success=false instead of an exception, and
            // because step is still 0 when the send throws, the SENDFAILURE notice below still
            // runs.
            resultHolder = new ResultHolder("", topic, false);
        }
        if (step == 10) {
            // E.g. status SLAVE_NOT_AVAILABLE gives SENDFAILURE but still passes the broker msgId,
            // so the notice can be matched to the stored message.
            Integer msgStatus = sendResult.getSendStatus().equals(SendStatus.SEND_OK) ? MsgCons.SENDED : MsgCons.SENDFAILURE;
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid,
                    sendResult.getMsgId(), msgStatus, suffix, "");
        } else {
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, partitionId, cid, bid,
                    null, MsgCons.SENDFAILURE, suffix, "");
        }
        return resultHolder;
    }


    /**
     * 同步发送消息,顺序发送
     *
     * @param topic       主题
     * @param tag         标签
     * @param key         业务关键字
     * @param o           消息体
     * @param partitionId 消息分组
     * @return
     */
    public ResultHolder sendMessage(String topic, String tag, String key, Object o, String partitionId) {
        // Delegates with no cid or suffix; the seven-argument sendMessage handles key generation
        // and ordering.
        return sendMessage(topic, tag, key, o, partitionId, null, null);
    }

    /**
     * 同步发送消息,根据partitionId区分顺序发送，无顺序则发送空
     *
     * @param topic       主题
     * @param tag         标签
     * @param o           消息体
     * @param partitionId 消息分组
     * @return
     */
    public ResultHolder sendMessage(String topic, String tag, Object o, String partitionId) {
        // An empty key counts as blank, so sendMessage replaces it with a generated id.
        return sendMessage(topic, tag, "", o, partitionId);
    }

    /**
     * 同步发送消息,无顺序，并发发送
     *
     * @param topic 主题
     * @param tag   标签
     * @param o     消息体
     * @return
     */
    public ResultHolder sendMessage(String topic, String tag, Object o) {
        // A null partitionId gives an unordered syncSend reported as ORDINARY_MSG.
        return sendMessage(topic, tag, o, null);
    }

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic       主题
     * @param tag         标签
     * @param o           消息体
     * @param partitionId 消息分组
     * @param cid         公司ID
     * @return
     */
    public ResultHolder sendMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid) {
        // Ordered send carrying a cid; the key is generated and no suffix header is set.
        return sendMessage(topic, tag, null, o, partitionId, cid, null);
    }

    /**
     * 同步发送消息,无顺序，并发发送
     *
     * @param topic 主题
     * @param tag   标签
     * @param cid   公司ID
     * @param o     消息体
     * @return
     */
    public ResultHolder sendMsgWithCid(String topic, String tag, Object o, Long cid) {
        // Unordered send carrying a cid, with generated key and no suffix.
        return sendMessage(topic, tag, null, o, null, cid, null);
    }

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic       主题
     * @param tag         标签
     * @param o           消息体
     * @param partitionId 消息分组
     * @param cid         公司ID
     * @param suffix      接收端标识,用于区分接收端应用
     * @return
     */
    public ResultHolder sendMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, String suffix) {
        // Adds the receiver suffix header to the ordered cid send.
        return sendMessage(topic, tag, null, o, partitionId, cid, suffix);
    }

    /**
     * 同步发送消息,顺序发送
     *
     * @param topic       主题
     * @param tag         标签
     * @param o           消息体
     * @param partitionId 消息分组
     * @param cid         公司ID
     * @param suffix      接收端标识,用于区分接收端应用
     * @return
     */
    public ResultHolder sendMsgWithCid(String topic, String tag, String key, Object o, String partitionId, Long cid, String suffix) {
        // Full pass-through to sendMessage with a caller-chosen key.
        return sendMessage(topic, tag, key, o, partitionId, cid, suffix);
    }


    /**
     * One-way path: no rate check, bid, key, context headers or notice; the raw object goes to
     * sendOneWay instead of a wrapped Message, and nothing is returned.
     */
    public void sendOneWayMessage(String topic, String tag, Object o) {
        Assert.notNull(topic, "topic cann't null");
        Assert.notNull(tag, "tag cann't null");
        Assert.notNull(o, "message cann't null");
        rocketMQTemplate.sendOneWay(wrapDestination(topic, tag), o);
    }

    public TransactionSendResult sendMessageInTransaction(String topic, String tag, String key, Object o, String bid, Long cid, String suffix) {
        // Delegates with a null businessType, which is forwarded to doRecord as is.
        return sendMessageInTransaction(topic, tag, key, o, bid, cid, suffix, null);
    }

    /**
     * 事务消息发送
     *
     * @param topic
     * @param tag
     * @param key
     * @param o
     * @param bid
     * @param cid
     * @param businessType 业务类型，随事务消息记录一并保存
     * @return
     */
    public TransactionSendResult sendMessageInTransaction(String topic, String tag, String key, Object o, String bid, Long cid,
                                                          String suffix, Integer businessType) {
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        // These checks sit outside any try, so an IllegalArgumentException reaches the caller
        // directly with no log or notice. Only this path requires cid and bid, which are put into
        // the thread context and passed to doRecord.
        Assert.notNull(topic, "topic cann't null");
        Assert.notNull(tag, "tag cann't null");
        Assert.notNull(o, "message cann't null");
        Assert.notNull(cid, "cid cann't null");
        Assert.notNull(bid, "bid cann't null");

        String body = o instanceof String ? (String) o : JsonUtil.toJson(o);

        if (logger.isDebugEnabled()) {
            logger.debug("mq sendMessage, topic:{}, tag:{},key:{},msg:{}", topic, tag, key, body);
        }

        // Uses the transactional producer group from mqConfig.getTxProducerGroup() instead of the
        // normal one; the fourth argument is null and the last is mqConfig.getCheckTimes().
        TransactionSendResult sendResult = rocketMQTemplate.sendMessageInTransaction(mqConfig.getTxProducerGroup(), wrapDestination(topic, tag),
                wrapMessage(key, o, bid, String.valueOf(cid), suffix), null, mqConfig.getCheckTimes());

        if (logger.isDebugEnabled()) {
            logger.debug("mq sendMessage end, result:{}", sendResult != null ? JsonUtil.toJson(sendResult) : "");
        }
        // Only a non-null SEND_OK result is recorded; any other outcome, null included, goes to
        // the else branch and ends in BizException.
        if (sendResult != null && sendResult.getSendStatus().equals(SendStatus.SEND_OK)) {
            // 正常发送成功，则记录事务消息
            // 记录事务消息的发送情况
            Map transactionContext = new HashMap();
            // The context map holds the full send result under "sendResult" plus the cid and bid
            // under their own names.
            transactionContext.put("sendResult", sendResult);
            transactionContext.put("cid", cid);
            transactionContext.put("bid", bid);

            //向线程上下文中保存一份数据
            AopTxMessageThreadContext.set(transactionContext);
            // Inside this branch the status is already SEND_OK, so msgStatus is always SENDED.
            Integer msgStatus = sendResult.getSendStatus().equals(SendStatus.SEND_OK) ? MsgCons.SENDED : MsgCons.SENDFAILURE;
            // The context is set before doRecord and removed only if doRecord throws; on success
            // this method leaves it on the thread.
            try {
                mqRecordService.doRecord(cid, bid, sendResult.getMsgId(), 0, businessType);
                if (logger.isDebugEnabled()) {
                    logger.debug("doRecord tx message, result:{}", sendResult != null ? JsonUtil.toJson(sendResult) : "");
                }
            } catch (Exception e) {
                // Clears the thread context before throwing, so a failed record leaves none
                // behind; the BizException message asks for the local transaction to be rolled
                // back.
                AopTxMessageThreadContext.remove();
                logger.error("transaction message record fail, error: {} , stack: {}, result: {}", e.getMessage(),
                        e.getStackTrace(), sendResult != null ? JsonUtil.toJson(sendResult) : "");
                throw new BizException("transaction message record fail: cid=" + cid + ", bid=" + bid
                        + ", rollback local transaction");
            }
            // The notice uses the normal producer group, not the transactional one, with an empty
            // partitionId and the broker msgId.
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), MsgCons.TRANSACTION_MSG, topic, tag, key, o, "", cid, bid,
                    sendResult.getMsgId(), msgStatus, suffix, "");
            return sendResult;
        } else {
            logger.error("transaction message send fail, result:{}", sendResult != null ? JsonUtil.toJson(sendResult) : "");
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), MsgCons.TRANSACTION_MSG, topic, tag, key, o, "", cid, bid,
                    null, MsgCons.SENDFAILURE, suffix, "");
            // The failure is reported and then raised as BizException; doRecord is never called on
            // this branch.
            throw new BizException("transaction message send fail: cid=" + cid + ", bid=" + bid
                    + ", rollback local transaction");
        }
    }

    /**
     * 批量消息发送
     *
     * @param objects
     * @param cid
     * @return
     */
    public ResultHolder sendBatchMessage(String topic, String tag, Collection<?> objects, Long cid, String suffix) {
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        // A batch is reported as ORDINARY_MSG and sent without a partitionId.
        int msgType = MsgCons.ORDINARY_MSG;
        int step = 0;
        ResultHolder resultHolder;
        // Created before the try so the catch can log whatever records were assembled before a
        // failure.
        List<ArchMqMessageDO> archMqMessageDOList = new ArrayList<>();
        SendResult sendResult;
        try {
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(objects, "message cann't null");
            List<org.springframework.messaging.Message<Object>> msgs = new ArrayList<>();
            // Each element gets its own bid and a generated bizId that doubles as its key header,
            // plus a born time and trace id, while all share one cid and suffix. E.g. three
            // objects yield three records and three wrapped messages in the same order.
            for (Object o : objects) {
                ArchMqMessageDO archMqMessageDO = new ArchMqMessageDO();
                archMqMessageDO.setGroupId(mqConfig.getProducerGroup());
                archMqMessageDO.setMsgType(msgType);
                archMqMessageDO.setBornTime(LocalDateTime.now());
                archMqMessageDO.setTraceId(EnvUtil.getCurrentTraceId());
                archMqMessageDO.setBid(BidUtils.bid(MsgCons.MQ_GEN_BID__NUM));
                archMqMessageDO.setBody(o instanceof String ? (String) o : JsonUtil.toJson(o));
                archMqMessageDO.setBizId(GenerateId.genUniqueIdStr());
                archMqMessageDOList.add(archMqMessageDO);
                msgs.add(wrapMessage(archMqMessageDO.getBizId(), o, archMqMessageDO.getBid(), String.valueOf(cid), suffix));
            }
            // One synchronous call sends every message to the single topic:tag destination, and
            // its SendResult stands for the whole batch.
            sendResult = rocketMQTemplate.syncSendBatch(wrapDestination(topic, tag), msgs);

            if (logger.isDebugEnabled()) {
                logger.debug("mq sendMessage end, result:{}", sendResult != null ? sendResult.toString() : "");
            }
            // Set before the notices, so if a notice call throws, the catch logs it but skips the
            // second failure notice.
            step = 10;

            if (sendResult != null) {
                // One notice covers the whole batch, carrying the record list, the status name and
                // the batch msgId.
                Integer msgStatus = sendResult.getSendStatus().equals(SendStatus.SEND_OK) ? MsgCons.SENDED : MsgCons.SENDFAILURE;
                kafkaNoticeSupport.noticeBatchMqWithKafka(topic, tag, EnvUtil.getCurrentTraceId(), msgType, mqConfig.getProducerGroup(), StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix,
                        JsonUtil.toJson(getHeaders()), cid, msgStatus, sendResult.getSendStatus().name(), archMqMessageDOList, sendResult.getMsgId());
                resultHolder = new ResultHolder(sendResult.getMsgId(), topic, sendResult.getSendStatus().equals(SendStatus.SEND_OK));
            } else {
                kafkaNoticeSupport.noticeBatchMqWithKafka(topic, tag, EnvUtil.getCurrentTraceId(), msgType, mqConfig.getProducerGroup(), StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix,
                        JsonUtil.toJson(getHeaders()), cid, MsgCons.SENDFAILURE, "sendResult is null", archMqMessageDOList, "");
                resultHolder = new ResultHolder("", topic, false);
            }
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", archMqMessageDOList);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("cid", cid);
            logger.error("sendmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            // Step 0 means building or sending failed before any notice, so the batch is reported
            // as failed exactly once.
            if (step == 0) {
                kafkaNoticeSupport.noticeBatchMqWithKafka(topic, tag, EnvUtil.getCurrentTraceId(), msgType, mqConfig.getProducerGroup(), StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix,
                        JsonUtil.toJson(getHeaders()), cid, MsgCons.SENDFAILURE, "send mq failure", archMqMessageDOList, "");
            }
            // As in sendMessage, exceptions become a success=false result rather than propagating.
            resultHolder = new ResultHolder("", topic, false);
        }
        return resultHolder;
    }

    /**
     * 延迟发送消息
     *
     * @param topic
     * @param tag
     * @param o               消息体
     * @param delayLevel      延迟级别
     * @param cid             公司ID
     * @return
     */
    public ResultHolder sendDelayMessage(String topic, String tag, Object o, Long cid, Integer delayLevel, String suffix) {
        if (mqConfig.getProducerRateLimited() == 1) {
            Double ops = mqConfig.getTopicQpsMap().get(topic + "_" + tag);
            if (ops != null) {
                WtRateLimiter.limiting((topic + "_" + tag), ops);
            }
        }
        String bid = BidUtils.bid(MsgCons.MQ_GEN_BID__NUM);
        String body = "";
        // Reported as DELAY_MSG whatever the delayLevel.
        int msgType = MsgCons.DELAY_MSG;
        int step = 0;
        // Starts empty and is replaced by a generated id below; this method takes no key
        // parameter.
        String key = "";
        SendResult sendResult = null;
        ResultHolder resultHolder;

        try {
            Assert.notNull(topic, "topic cann't null");
            Assert.notNull(tag, "tag cann't null");
            Assert.notNull(o, "message cann't null");
            body = o instanceof String ? (String) o : JsonUtil.toJson(o);
            if (logger.isDebugEnabled()) {
                logger.debug("mq sendMessage, topic:{}, tag:{},key:{},msg:{},delayLevel:{}", topic, tag, key, body, delayLevel);
            }
            if (StringUtil.isBlank(key)) {
                key = GenerateId.genUniqueIdStr();
            }

            // The timeout is the configured sendMsgTimeoutMillis string parsed as long; a
            // non-numeric value throws NumberFormatException, which the catch turns into a failed
            // result. delayLevel is passed through as given.
            sendResult = rocketMQTemplate.syncSend(wrapDestination(topic, tag), wrapMessage(key, o, bid, String.valueOf(cid), suffix),
                    Long.parseLong(mqConfig.getSendMsgTimeoutMillis()), delayLevel);

            if (logger.isDebugEnabled()) {
                logger.debug("mq sendMessage end, result:{}", sendResult != null ? sendResult.toString() : "");
            }
            if (sendResult != null) {
                step = 10;
                resultHolder = new ResultHolder(sendResult.getMsgId(), topic, sendResult.getSendStatus().equals(SendStatus.SEND_OK));
            } else {
                resultHolder = new ResultHolder("", topic, false);
            }
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("topic", topic);
            jsonObject.put("tag", tag);
            jsonObject.put("body", body);
            jsonObject.put("bid", bid);
            jsonObject.put("msgType", msgType);
            jsonObject.put("producerGroup", mqConfig.getProducerGroup());
            jsonObject.put("suffix", StringUtils.isBlank(suffix) ? mqConfig.getSuffix() : suffix);
            jsonObject.put("headers", JsonUtil.toJson(getHeaders()));
            jsonObject.put("partitionId", null);
            jsonObject.put("cid", cid);
            logger.error("sendmq failure, msg:{}", jsonObject.toJSONString());
            logger.error(ExceptionUtils.getStackTrace(e));
            resultHolder = new ResultHolder("", topic, false);
        }

        if (step == 10) {
            Integer msgStatus = sendResult.getSendStatus().equals(SendStatus.SEND_OK) ? MsgCons.SENDED : MsgCons.SENDFAILURE;
            // The partitionId slot of the notice carries the delay level as text, e.g. 3 becomes
            // "3" and null becomes "null".
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, String.valueOf(delayLevel), cid, bid,
                    sendResult.getMsgId(), msgStatus, suffix, "");
        } else {
            kafkaNoticeSupport.noticeMqWithKafka(mqConfig.getProducerGroup(), msgType, topic, tag, key, o, String.valueOf(delayLevel), cid, bid,
                    null, MsgCons.SENDFAILURE, suffix, "");
        }
        return resultHolder;
    }

    /**
     * Builds the topic:tag destination string, e.g. "order" and "paid" give "order:paid"; a null
     * topic or tag throws NullPointerException, so callers assert both first.
     */
    private String wrapDestination(String topic, String tag) {
        return topic.concat(":").concat(tag);
    }

    /**
     * Wraps the original payload, not its JSON body; the headers come from the calling thread, so
     * this has to run on the thread that holds the user, locale and trace context.
     */
    private org.springframework.messaging.Message<Object> wrapMessage(String key, Object o, String bid, String cid, String suffix) {

        // key、cid、用户、语言、traceId等上下文信息均放在消息header中
        MessageBuilder<Object> messageBuilder = MessageBuilder.withPayload(o);
        // The same key fills both bizKey and KEYS; a blank key sets neither.
        if (StringUtils.isNotBlank(key)) {
            messageBuilder.setHeader("bizKey", key);
            messageBuilder.setHeader("KEYS", key);
        }

        // Callers pass String.valueOf(cid), so a null cid arrives as "null", which is not blank
        // and is written as the header value.
        if (StringUtils.isNotBlank(cid)) {
            messageBuilder.setHeader("cid", cid);
        }

        // getCurrentUser() is called twice; a user whose info is blank adds no X-Auth-User header.
        String userInfo = WebUser.getCurrentUser() != null ? WebUser.getCurrentUser().getInfo().get() : "";
        if (StringUtils.isNotBlank(userInfo)) {
            messageBuilder.setHeader("X-Auth-User", userInfo);
        }

        // With no resolved locale the configured default language is used; otherwise it is
        // Locale.toString(), e.g. zh_CN.
        Locale local = LocaleContextHolder.getLocale();
        String language;
        if (local == null) {
            language = mqConfig.getDefaultLanguage();
        } else {
            language = local.toString();
        }
        if (StringUtil.isNotBlank(suffix)) {
            messageBuilder.setHeader("suffix", suffix);
        }
        // traceId, bid and language are set on every wrapped message, unlike the conditional
        // headers above.
        return messageBuilder
                .setHeader("traceId", EnvUtil.getCurrentTraceId())
                .setHeader("bid", bid)
                .setHeader("language", language)
                .build();
    }

    /**
     * Builds a header snapshot used only in error logs and batch notices. Here the language comes
     * from EnvUtil rather than LocaleContextHolder, and missing user info is kept as an
     * empty-string entry instead of being left out.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> data = new HashMap<>();
        data.put("language", EnvUtil.getCurrentLanguage());
        data.put("X-Auth-User", WebUser.getCurrentUser() != null ? WebUser.getCurrentUser().getInfo().get() : "");
        return data;
    }

}
