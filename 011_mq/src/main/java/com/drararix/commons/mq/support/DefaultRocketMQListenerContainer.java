/*
 * start builds one push consumer and registers consumeOrderly or consumeConcurrently on it
 * according to the consume mode. Each of these hands a batch listener the whole list through
 * consumeBatch, and otherwise calls consume once per message. consume loads the message's context
 * onto the thread, passes the rate limiter, decodes the body through toHolder, calls the listener,
 * records the outcome and clears the context again. The consuming ThreadLocal is set only while
 * the listener runs, which is what lets needReply and doReply, called by the listener, find the
 * request. start must run before any message arrives, and stop ends consumption.
 */
package com.drararix.commons.mq.support;

import cn.hutool.core.util.IdUtil;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.RateLimiter;
import com.drararix.commons.core.ratelimit.WtRateLimiter;
import com.drararix.commons.mq.annotation.ConsumeMode;
import com.drararix.commons.mq.annotation.MessageListener;
import com.drararix.commons.mq.annotation.SelectorType;
import com.drararix.commons.mq.bean.MessageHolder;
import com.drararix.commons.mq.client.AbstractBatchConsumeMessage;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQListener;
import com.drararix.commons.mq.core.RocketMQPushConsumerLifecycleListener;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageConsumeDO;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.web.result.IResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MessageSelector;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.utils.MessageUtil;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * The container of one @MessageListener bean: a DefaultMQPushConsumer of the annotation's group,
 * topic and selector (placeholders resolved), with the thread counts of the annotation or else
 * commons.mq.consume-thread-nums / consume-thread-max-num, and commons.mq.max-reconsume-times,
 * consume-message-batch-max-size, pull-batch-size, consume-timeout; commons.mq.message-model, when
 * set, overrides the annotation's model for every consumer.
 * Each message is consumed with the producer's traceId (MDC), user (X-Auth-User) and language
 * restored on the consuming thread. Only a result whose isSuccess() is true consumes the message:
 * after a false or null result or an exception it is redelivered (after the broker's retry delay,
 * or after suspendCurrentQueueTimeMillis when orderly), up to maxReconsumeTimes. With
 * commons.mq.is-rate-limited 1 each consumer group takes at most consumeQps messages a second.
 * Every consumption writes its mq_consume_record line, and a mq_message_consume row when its topic
 * is in recordDBTopics.
 */
public class DefaultRocketMQListenerContainer {

    private static final Logger logger = LoggerFactory.getLogger(DefaultRocketMQListenerContainer.class);

    /**
     * Prefix of the property names this class reads from a message. toHolder strips it, so a
     * property named "USERS_" plus traceId reaches the listener under the key traceId alone.
     */
    private static final String USER_PREFIX = "USERS_";

    /**
     * Typed as Object so recvMessage accepts a holder whatever payload type toHolder decoded.
     */
    private final RocketMQListener<Object> listener;
    private final MessageListener annotation;
    private final String consumerGroup;
    private final String topic;
    private final String expression;
    private final MqConfig mqConfig;
    private final KafkaNoticeSupport kafkaNoticeSupport;
    private final MqRecordService mqRecordService;
    private final ObjectMapper objectMapper;
    /**
     * Used only by doReply.
     */
    private final DefaultMQProducer replyProducer;
    /**
     * The listener's type argument; toHolder uses it to choose how each body is decoded.
     */
    private final JavaType payloadType;
    /**
     * The message being consumed on this thread, for needReply and doReply.
     */
    private final ThreadLocal<MessageExt> consuming = new ThreadLocal<>();
    /**
     * Set by start and still null before it, which is why stop checks it.
     */
    private DefaultMQPushConsumer consumer;

    @SuppressWarnings("unchecked")
    public DefaultRocketMQListenerContainer(RocketMQListener<?> listener, MessageListener annotation, Environment environment,
                                            MqConfig mqConfig, KafkaNoticeSupport kafkaNoticeSupport,
                                            MqRecordService mqRecordService, ObjectMapper objectMapper, DefaultMQProducer replyProducer) {
        this.listener = (RocketMQListener<Object>) listener;
        this.annotation = annotation;
        // Placeholders are resolved once, here. A placeholder with no value makes
        // resolveRequiredPlaceholders throw, so the container is never built.
        this.consumerGroup = environment.resolveRequiredPlaceholders(annotation.consumerGroup());
        this.topic = environment.resolveRequiredPlaceholders(annotation.topic());
        this.expression = environment.resolveRequiredPlaceholders(annotation.expression());
        this.mqConfig = mqConfig;
        this.kafkaNoticeSupport = kafkaNoticeSupport;
        this.mqRecordService = mqRecordService;
        this.objectMapper = objectMapper;
        this.replyProducer = replyProducer;
        // AopUtils.getTargetClass looks past a Spring proxy, so the type argument is read from the
        // bean's own class. For example, a listener declared as RocketMQListener<String> gives
        // String.
        this.payloadType = objectMapper.getTypeFactory().constructType(AopUtils.getTargetClass(listener))
                .findTypeParameters(RocketMQListener.class)[0];
    }

    public void start() throws MQClientException {
        // Done first, so the listener can reach needReply and doReply once messages arrive.
        listener.setContainer(this);
        consumer = new DefaultMQPushConsumer(consumerGroup, annotation.enableMsgTrace());
        consumer.setNamesrvAddr(mqConfig.getNameServAddr());
        // A blank annotation value falls back to the configuration. A value that is not a number
        // makes parseInt throw, and start fails.
        int threadMax = Integer.parseInt(StringUtils.defaultIfBlank(annotation.consumeThreadMax(), String.valueOf(mqConfig.getConsumeThreadMaxNum())));
        int threadMin = Integer.parseInt(StringUtils.defaultIfBlank(annotation.consumeThreadMin(), mqConfig.getConsumeThreadNums()));
        consumer.setConsumeThreadMax(threadMax);
        // Keeps the minimum from exceeding the maximum: a minimum of 64 with a maximum of 20
        // starts 20 threads.
        consumer.setConsumeThreadMin(Math.min(threadMin, threadMax));
        consumer.setMaxReconsumeTimes(mqConfig.getMaxReconsumeTimes());
        // A null setting leaves the RocketMQ client's own default in place, as for pullBatchSize
        // and consumeTimeout below.
        if (mqConfig.getConsumeMessageBatchMaxSize() != null) {
            consumer.setConsumeMessageBatchMaxSize(mqConfig.getConsumeMessageBatchMaxSize());
        }
        if (mqConfig.getPullBatchSize() != null) {
            consumer.setPullBatchSize(mqConfig.getPullBatchSize());
        }
        if (StringUtils.isNotBlank(mqConfig.getConsumeTimeout())) {
            consumer.setConsumeTimeout(Long.parseLong(mqConfig.getConsumeTimeout()));
        }
        String messageModel = StringUtils.defaultIfBlank(mqConfig.getMessageModel(), annotation.messageModel().name());
        // valueOf needs an exact MessageModel constant name, such as CLUSTERING or BROADCASTING;
        // any other text throws IllegalArgumentException.
        consumer.setMessageModel(org.apache.rocketmq.common.protocol.heartbeat.MessageModel.valueOf(messageModel));
        // The same expression is read as an SQL92 condition on message properties or as a tag
        // expression, depending on the selector type.
        consumer.subscribe(topic, annotation.selectorType() == SelectorType.SQL92 ? MessageSelector.bySql(expression)
                : MessageSelector.byTag(expression));
        if (annotation.consumeMode() == ConsumeMode.ORDERLY) {
            consumer.registerMessageListener((MessageListenerOrderly) this::consumeOrderly);
        } else {
            consumer.registerMessageListener((MessageListenerConcurrently) this::consumeConcurrently);
        }
        // Runs after every setting and registration above, so what prepareStart changes wins, and
        // before consumer.start, while the changes still take effect.
        if (listener instanceof RocketMQPushConsumerLifecycleListener) {
            ((RocketMQPushConsumerLifecycleListener) listener).prepareStart(consumer);
        }
        consumer.start();
        logger.info("mq consumer started, group:{}, topic:{}, expression:{}", consumerGroup, topic, expression);
    }

    public void stop() {
        if (consumer != null) {
            consumer.shutdown();
        }
    }

    /**
     * Whether the message being consumed on this thread is a request that expects a reply.
     */
    public boolean needReply() {
        MessageExt msg = consuming.get();
        // A request carries both the correlation id and the reply-to-client property; if either is
        // missing, or nothing is being consumed on this thread, no reply is expected.
        return msg != null && msg.getProperty(MessageConst.PROPERTY_CORRELATION_ID) != null
                && msg.getProperty(MessageConst.PROPERTY_MESSAGE_REPLY_TO_CLIENT) != null;
    }

    /**
     * Answers the request being consumed on this thread with the given body (String as UTF-8,
     * byte[] as is, anything else, null too, as JSON), REQUEST_MSG_ID set to the request's id, sent
     * with the reply producer group's producer.
     */
    public void doReply(Object object) throws Exception {
        MessageExt request = consuming.get();
        // Called outside a listener call, when consume has not set or has already removed the
        // message, this throws IllegalStateException.
        Assert.state(request != null, "no message is being consumed on this thread");
        byte[] body = object instanceof byte[] ? (byte[]) object
                : object instanceof String ? ((String) object).getBytes(StandardCharsets.UTF_8) : objectMapper.writeValueAsBytes(object);
        Message reply = MessageUtil.createReplyMessage(request, body);
        reply.putUserProperty(MsgCons.REQUEST_MSG_ID, request.getMsgId());
        // Sent synchronously with the configured reply timeout; a send failure propagates to the
        // listener that called doReply.
        replyProducer.send(reply, mqConfig.getReplyMsgTimeoutMillis());
    }

    private ConsumeConcurrentlyStatus consumeConcurrently(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        if (listener instanceof AbstractBatchConsumeMessage) {
            // The concurrent context is wrapped as an orderly context for the same queue, so a
            // batch listener keeps a single signature. Any status other than SUCCESS sends the
            // whole list back for redelivery.
            return consumeBatch(msgs, new ConsumeOrderlyContext(context.getMessageQueue())) == ConsumeOrderlyStatus.SUCCESS
                    ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        for (int i = 0; i < msgs.size(); i++) {
            if (!consume(msgs.get(i))) {
                // the messages before it are done: this one and those after it are redelivered
                context.setAckIndex(i - 1);
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        }
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    private ConsumeOrderlyStatus consumeOrderly(List<MessageExt> msgs, ConsumeOrderlyContext context) {
        // Set before any consuming, so a failure in either branch below suspends the queue for the
        // configured time.
        context.setSuspendCurrentQueueTimeMillis(mqConfig.getSuspendCurrentQueueTimeMillis());
        if (listener instanceof AbstractBatchConsumeMessage) {
            return consumeBatch(msgs, context);
        }
        for (MessageExt msg : msgs) {
            if (!consume(msg)) {
                // Consumption stops at the first failure. The queue then hands the whole list
                // back, so messages of this list that already succeeded are consumed again.
                return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
            }
        }
        return ConsumeOrderlyStatus.SUCCESS;
    }

    private boolean consume(MessageExt msg) {
        long start = System.currentTimeMillis();
        // Stays false unless the listener returns a successful result: a null result, a false
        // isSuccess() or any exception leaves it false.
        boolean success = false;
        String description;
        try {
            // Inside the try, so a user header that cannot be parsed or a body that cannot be
            // decoded by toHolder fails this message instead of escaping.
            loadContext(msg);
            consuming.set(msg);
            limit();
            IResult<?> result = listener.recvMessage(toHolder(msg));
            success = result != null && result.isSuccess();
            description = result == null ? "result is null" : result.getMsg();
        } catch (Exception e) {
            logger.error("mq consume failure, group:{}, topic:{}, msgId:{}", consumerGroup, msg.getTopic(), msg.getMsgId(), e);
            description = e.toString();
        } finally {
            // Removed before record runs, so needReply and doReply work only during the listener
            // call.
            consuming.remove();
        }
        try {
            // record runs before clearContext, so the notice and the row are written under the
            // message's traceId, user and locale. The finally still clears the context if record
            // throws, so the next message on this pooled thread starts clean.
            record(msg, success, description, System.currentTimeMillis() - start);
        } finally {
            clearContext();
        }
        return success;
    }

    /**
     * A batch listener gets the whole list, with the context of its first message; its status
     * counts for every message.
     */
    private ConsumeOrderlyStatus consumeBatch(List<MessageExt> msgs, ConsumeOrderlyContext context) {
        long start = System.currentTimeMillis();
        ConsumeOrderlyStatus status = null;
        String description;
        try {
            // The whole list runs under the first message's traceId, user and language.
            loadContext(msgs.get(0));
            for (int i = 0; i < msgs.size(); i++) {
                // One permit per message, so a list of ten messages takes ten permits before the
                // listener is called.
                limit();
            }
            status = ((AbstractBatchConsumeMessage<?>) listener).consumeMessage(msgs, context);
            description = String.valueOf(status);
        } catch (Exception e) {
            logger.error("mq batch consume failure, group:{}, topic:{}, size:{}", consumerGroup, topic, msgs.size(), e);
            description = e.toString();
        }
        // After an exception, status is still null, so the list counts as failed.
        boolean success = status == ConsumeOrderlyStatus.SUCCESS;
        try {
            for (MessageExt msg : msgs) {
                // Every message gets the same status and description. The duration is measured
                // from the same start, so the later messages show slightly more time.
                record(msg, success, description, System.currentTimeMillis() - start);
            }
        } finally {
            clearContext();
        }
        return success ? ConsumeOrderlyStatus.SUCCESS : ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
    }

    private void limit() {
        if (mqConfig.getIsRateLimited() == 1) {
            // The key depends only on the consumer group, so every container of one group shares a
            // single limiter.
            String key = "consume_" + consumerGroup;
            // Read on every call, so a changed consumeQps setting takes effect on the next
            // message.
            double qps = mqConfig.getConsumeQps();
            RateLimiter limiter = WtRateLimiter.concurrentHashMap.get(key);
            // the qps may have changed (mqconfig endpoint) since the limiter was made
            if (limiter != null && limiter.getRate() != qps) {
                WtRateLimiter.setRating(key, qps);
            }
            WtRateLimiter.limiting(key, qps);
        }
    }

    private MessageHolder<Object> toHolder(MessageExt msg) throws IOException {
        Map<String, String> properties = new HashMap<>();
        // Only the prefixed properties are passed on, with the prefix removed; all other message
        // properties are dropped from the holder.
        msg.getProperties().forEach((name, value) -> {
            if (name.startsWith(USER_PREFIX)) {
                properties.put(name.substring(USER_PREFIX.length()), value);
            }
        });
        MessageHolder<Object> holder = new MessageHolder<>();
        Class<?> raw = payloadType.getRawClass();
        // byte[] gets the raw body and String gets the body as UTF-8 text. Any other type is read
        // as JSON, and a body that does not parse throws IOException, which fails the message and
        // leads to its redelivery.
        holder.setPayload(raw == byte[].class ? msg.getBody()
                : raw == String.class ? new String(msg.getBody(), StandardCharsets.UTF_8) : objectMapper.readValue(msg.getBody(), payloadType));
        holder.setMsgId(msg.getMsgId());
        holder.setTopic(msg.getTopic());
        holder.setTag(msg.getTags());
        holder.setKeys(msg.getKeys());
        holder.setCid(cid(msg));
        holder.setBid(properties.get(MsgCons.bid));
        holder.setTraceId(properties.get(MsgCons.TRACE_ID));
        holder.setReconsumeTimes(msg.getReconsumeTimes());
        holder.setProperties(properties);
        return holder;
    }

    private static Long cid(MessageExt msg) {
        String cid = msg.getUserProperty(USER_PREFIX + MsgCons.CID);
        // "42" gives 42L; a missing, empty, signed or non-numeric value such as "-1" or "4a" gives
        // null. A run of digits too long for a long makes Long.valueOf throw.
        return NumberUtils.isDigits(cid) ? Long.valueOf(cid) : null;
    }

    private void record(MessageExt msg, boolean success, String description, long costTime) {
        Integer status = success ? MsgCons.CONSUME_SUCCESS : MsgCons.CONSUME_FAILURE;
        // The notice is sent for every consumption. It sits outside the try below, so an exception
        // from it is not caught here.
        kafkaNoticeSupport.noticMqConsume(msg, consumerGroup, status, description, costTime);
        // Only the topics listed in recordDBTopics get a database row.
        if (!mqConfig.getRecordDBTopics().contains(msg.getTopic())) {
            return;
        }
        // the message has been consumed either way: a failed record is logged only
        try {
            ArchMqMessageConsumeDO consumeDO = new ArchMqMessageConsumeDO();
            consumeDO.setCid(cid(msg));
            consumeDO.setMsgBid(msg.getUserProperty(USER_PREFIX + MsgCons.bid));
            consumeDO.setGroupId(consumerGroup);
            consumeDO.setConsumeStatus(status);
            consumeDO.setMsgId(msg.getMsgId());
            // Over 512 characters, abbreviate keeps 509 and appends "..."; a null description
            // stays null.
            consumeDO.setDescription(StringUtils.abbreviate(description, 512));
            // The first delivery has reconsumeTimes 0, so it is stored as consumption 1.
            consumeDO.setConsumptionTimes(msg.getReconsumeTimes() + 1);
            consumeDO.setConsumeDuration((int) costTime);
            mqRecordService.doConsumeRecord(consumeDO);
        } catch (Exception e) {
            logger.error("mq consume record failure, group:{}, msgId:{}", consumerGroup, msg.getMsgId(), e);
        }
    }

    /**
     * The producer's traceId (a new one when it sent none), user and language (the configured
     * default when it sent none) on this thread.
     */
    private void loadContext(MessageExt msg) {
        String traceId = msg.getUserProperty(USER_PREFIX + MsgCons.TRACE_ID);
        // With no traceId from the producer, a fresh id is used, so all log lines of this one
        // consumption still share one traceId.
        MDC.put(MsgCons.TRACE_ID, StringUtils.isBlank(traceId) ? IdUtil.objectId() : traceId);
        String userInfo = msg.getUserProperty(USER_PREFIX + MsgCons.X_Auth_User);
        if (StringUtils.isNotBlank(userInfo)) {
            // Without the user property the current user is left unchanged, which after
            // clearContext is the reset state.
            WebUser.setCurrentUser(toWebUser(userInfo));
        }
        String language = StringUtils.defaultIfBlank(msg.getUserProperty(USER_PREFIX + MsgCons.LANGUAGE), mqConfig.getDefaultLanguage());
        // Property values use underscores, as in "zh_CN", and forLanguageTag needs "zh-CN", hence
        // the replace.
        LocaleContextHolder.setLocale(Locale.forLanguageTag(language.replace('_', '-')));
    }

    private static void clearContext() {
        // Undoes all three settings made by loadContext, so a pooled consume thread carries
        // nothing into its next message.
        MDC.remove(MsgCons.TRACE_ID);
        WebUser.resetWebUser();
        LocaleContextHolder.resetLocaleContext();
    }

    /**
     * Reads WebUser.getInfo() back: "cid=1;uid=2;language=zh_CN;...".
     */
    private static WebUser toWebUser(String info) {
        WebUser webUser = new WebUser();
        // In "cid=1;name=a=b", split with a limit of 2 keeps "a=b" whole as the name. Items
        // without "=" or with a blank value are skipped.
        for (String item : info.split(";")) {
            String[] pair = item.split("=", 2);
            if (pair.length < 2 || StringUtils.isBlank(pair[1])) {
                continue;
            }
            String value = StringUtils.trim(pair[1]);
            // Unknown keys are ignored. A non-numeric cid, uid or eid makes valueOf throw, and
            // that exception fails the consumption.
            switch (pair[0]) {
                case "cid": webUser.setCid(Long.valueOf(value)); break;
                case "uid": webUser.setUid(Long.valueOf(value)); break;
                case "eid": webUser.setEid(Integer.valueOf(value)); break;
                case "language": webUser.setLanguage(value); break;
                case "timeZone": webUser.setTimeZone(value); break;
                case "operator": webUser.setOperator(value); break;
                case "name": webUser.setName(value); break;
                case "avatar": webUser.setAvatar(value); break;
                case "jobNo": webUser.setJobNo(value); break;
                case "ip": webUser.setIp(value); break;
                case "vid": webUser.setVid(value); break;
                case "companyType": webUser.setCompanyType(value); break;
                case "clientType": webUser.setClientType(value); break;
                case "token": webUser.setToken(value); break;
                case "corpId": webUser.setCorpId(value); break;
                case "routeTag": webUser.setRouteTag(value); break;
                // Any value other than "true", compared case-insensitively, gives false.
                case "fromMobileBrowser": webUser.setFromMobileBrowser(Boolean.parseBoolean(value)); break;
                default: break;
            }
        }
        return webUser;
    }
}
