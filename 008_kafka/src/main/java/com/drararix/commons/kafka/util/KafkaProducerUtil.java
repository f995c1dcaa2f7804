/*
 * Gives static methods for sending records through a KafkaTemplate: each overload wraps the topic
 * name with the prefix (or a caller-given one), chooses a partition and attaches trace and user
 * headers. setKafkaTemplate, setKafkaTopicPartitions and setPrefix must run before any send, since
 * all three fields start unset. Overloads that call getCurrentPartition draw a random partition
 * from KafkaTopicPartitions keyed by the unprefixed topic. The rest pass a null or caller-given
 * partition, and a null one leaves the choice to the producer. Headers come either from a WtHeader
 * or from the current HTTP request.
 */
package com.drararix.commons.kafka.util;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.IdUtil;

import com.drararix.commons.core.header.WtHeader;
import com.drararix.commons.kafka.configuration.KafkaTopicPartitions;
import com.drararix.commons.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.Assert;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class KafkaProducerUtil {

    private static final Logger logger = LoggerFactory.getLogger(KafkaProducerUtil.class);

    /**
     * Header names shared with the incoming HTTP request: user info and trace id are read under
     * these names and written to the record under the same names.
     */
    private static final String X_AUTH_USER = "X-Auth-User";
    private static final String TRACE_ID = "traceId";

    private static String prefix;

    private static KafkaTemplate kafkaTemplate;

    private static KafkaTopicPartitions kafkaTopicPartitions;

    public static void setKafkaTemplate(KafkaTemplate kafkaTemplate) {
        KafkaProducerUtil.kafkaTemplate = kafkaTemplate;
    }

    public static void setKafkaTopicPartitions(KafkaTopicPartitions kafkaTopicPartitions) {
        KafkaProducerUtil.kafkaTopicPartitions = kafkaTopicPartitions;
    }

    /**
     * 发送消息
     *
     * @param topicName
     * @param jsonMessage
     */
    public static synchronized void sendMessage(String topicName, String jsonMessage) {
        // Argument order is topic, partition, timestamp, key, value, headers, and the null
        // timestamp lets the producer stamp the record. The returned future is ignored.
        // Synchronized overloads hold the class lock while building and handing off the record.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), null, null, jsonMessage, composeUserInfo());
        kafkaTemplate.send(producerRecord);
    }

    /**
     * 发送消息
     *
     * @param topicName
     * @param key
     * @param jsonMessage
     */
    public static synchronized void sendMessage(String topicName, String key, String jsonMessage) {
        // An explicit partition overrides key-based placement, so records with equal keys share a
        // partition only when the picker returns null.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), null, key, jsonMessage, composeUserInfo());
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessageWithByte(String topicName, byte[] keys, byte[] bytes, WtHeader wtHeader) {
        // Five-argument form of topic, partition, key, value and headers, with no timestamp; the
        // byte arrays go through whatever serializers the template is configured with.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), keys, bytes, composeUserInfo(wtHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessageWithByte(String topicName, byte[] keys, byte[] bytes, WtHeader wtHeader, String pre) {
        // Wraps the topic with the caller's pre instead of the configured prefix, while the
        // partition lookup still uses the bare topic name.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(pre, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), keys, bytes, composeUserInfo(wtHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessageWithByte(String topicName, byte[] keys, byte[] bytes, WtHeader wtHeader, ListenableFutureCallback callback) {
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), keys, bytes, composeUserInfo(wtHeader));
        ListenableFuture<SendResult<String, String>> resultListenableFuture = kafkaTemplate.send(producerRecord);
        // The callback is attached after send, and it still runs if the send has already
        // completed.
        resultListenableFuture.addCallback(callback);
    }

    public static void sendMessageWithByte(String topicName, byte[] keys, byte[] bytes, WtHeader wtHeader, ListenableFutureCallback callback, String pre) {
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(pre, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), keys, bytes, composeUserInfo(wtHeader));
        ListenableFuture<SendResult<String, String>> resultListenableFuture = kafkaTemplate.send(producerRecord);
        resultListenableFuture.addCallback(callback);
    }


    public static synchronized void sendMessage(String topicName, String jsonMessage, WtHeader wtHeader) {
        // A null WtHeader fails fast with IllegalArgumentException before anything is sent.
        Assert.notNull(wtHeader, "wtHeader is not null");
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), null, null, jsonMessage, composeUserInfo(wtHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static synchronized void sendMessage(String topicName, String key, String jsonMessage, WtHeader wtHeader) {
        Assert.notNull(wtHeader, "wtHeader is not null");
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), null, key, jsonMessage, composeUserInfo(wtHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessage(String topicName, Integer partition, String jsonMessage, WtHeader wtHeader) {
        Assert.notNull(wtHeader, "wtHeader is not null");
        // Uses the caller's partition as given, and null leaves it to the producer.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), partition, null, null, jsonMessage, composeUserInfo(wtHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessage(String topicName, String... jsonMessages) throws InterruptedException {
        for (String jsonMessage : jsonMessages) {
            // Each message becomes its own record with null partition and key. Headers are rebuilt
            // per message, so a request without a traceId gives each record a different generated
            // trace id.
            ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, null, jsonMessage, composeUserInfo());
            kafkaTemplate.send(producerRecord);
        }
    }

    public static void sendMessage(String topicName, WtHeader wtHeader, String... jsonMessages) throws InterruptedException {
        for (String jsonMessage : jsonMessages) {
            ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, null, jsonMessage, composeUserInfo(wtHeader));
            kafkaTemplate.send(producerRecord);
        }
    }

    public static void sendMessage(String topicName, Map<Object, Object> data) {
        // The map is serialized to JSON by JsonUtil, and no partition picker is used here.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, null, JsonUtil.toJson(data), composeUserInfo());
        kafkaTemplate.send(producerRecord);
    }

    public static void sendMessageCallback(String topicName, String json, WtHeader wtHeader, ListenableFutureCallback callback) {
        // Partition and key are left null, and the callback receives the outcome of the
        // asynchronous send.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, null, json, composeUserInfo(wtHeader));

        ListenableFuture<SendResult<String, String>> resultListenableFuture = kafkaTemplate.send(producerRecord);
        resultListenableFuture.addCallback(callback);
    }

    public static void sendMessageCallback(String topicName, String key, String json, WtHeader wtHeader, ListenableFutureCallback callback) {
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, key, json, composeUserInfo(wtHeader));

        ListenableFuture<SendResult<String, String>> resultListenableFuture = kafkaTemplate.send(producerRecord);
        resultListenableFuture.addCallback(callback);
    }

    public static void sendMsgCallback(ProducerRecord<String, String> record, ListenableFutureCallback callback) {
        // Rebuilds the record on the prefixed topic, keeping its partition, key, value and headers
        // but not its timestamp. It then appends the request's user and trace headers; outside a
        // request nothing is appended.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, record.topic()), record.partition(), null, record.key(), record.value(), record.headers());
        Iterable<RecordHeader> userInfo = composeUserInfo();
        if (userInfo != null) {
            userInfo.forEach(producerRecord.headers()::add);
        }
        ListenableFuture<SendResult<String, String>> resultListenableFuture = kafkaTemplate.send(producerRecord);
        resultListenableFuture.addCallback(callback);
    }

    public static RecordMetadata sendMessageSync(String topicName, String json) throws Exception {
        ProducerRecord<String, String> record = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), null, null, null, json, composeUserInfo());
        // Blocks until the broker acknowledges the record or the send fails, and a failure
        // surfaces as ExecutionException from get().
        SendResult<String, String> sendResult = (SendResult<String, String>) kafkaTemplate.send(record).get();
        RecordMetadata result = sendResult.getRecordMetadata();
        logger.info(JsonUtil.toJson(result));
        return result;
    }

    public static void sendMessage(String topicName, String jsonMessage, WtHeader wtHeader, RecordHeader recordHeader) {
        Assert.notNull(wtHeader, "wtHeader is not null");
        // Like the WtHeader overload, but adds one extra caller header after the user and trace
        // headers; a null extra header is skipped.
        ProducerRecord producerRecord = new ProducerRecord(WrapUtil.wrapTopic(prefix, topicName), kafkaTopicPartitions.getCurrentPartition(topicName), null, null, jsonMessage, composeUserInfo(wtHeader, recordHeader));
        kafkaTemplate.send(producerRecord);
    }

    public static void setPrefix(String prefix) {
        KafkaProducerUtil.prefix = prefix;
    }

    private static Iterable<RecordHeader> composeUserInfo(WtHeader wtHeader) {
        // The user header is added only when present. The trace header is always added, with a new
        // objectId when the WtHeader has none; orElse builds that id even when a trace id exists.
        Optional<String> optional = wtHeader.getInfo();
        List<RecordHeader> recordHeaderList = new ArrayList<>();
        if (optional.isPresent()) {
            recordHeaderList.add(new RecordHeader(X_AUTH_USER, wtHeader.getInfo().get().getBytes(CharsetUtil.CHARSET_UTF_8)));
        }

        Optional<String> op = wtHeader.getTraceId();
        recordHeaderList.add(new RecordHeader(TRACE_ID, op.orElse(IdUtil.objectId()).getBytes(CharsetUtil.CHARSET_UTF_8)));
        return recordHeaderList;
    }

    private static Iterable<RecordHeader> composeUserInfo(WtHeader wtHeader, RecordHeader recordHeader) {
        Optional<String> optional = wtHeader.getInfo();
        List<RecordHeader> recordHeaderList = new ArrayList<>();
        if (optional.isPresent()) {
            recordHeaderList.add(new RecordHeader(X_AUTH_USER, wtHeader.getInfo().get().getBytes(CharsetUtil.CHARSET_UTF_8)));
        }
        Optional<String> op = wtHeader.getTraceId();
        recordHeaderList.add(new RecordHeader(TRACE_ID, op.orElse(IdUtil.objectId()).getBytes(CharsetUtil.CHARSET_UTF_8)));
        if (recordHeader != null) {
            recordHeaderList.add(recordHeader);
        }
        return recordHeaderList;
    }

    private static Iterable<RecordHeader> composeUserInfo() {

        // Reads headers from the request bound to the current thread. When none is bound, e.g. in
        // a consumer or scheduled thread, the method returns null rather than an empty list.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            HttpServletRequest request = attributes.getRequest();
            String userInfo = request.getHeader(X_AUTH_USER);
            logger.info("request userInfo:{}", userInfo);
            List<RecordHeader> recordHeaderList = new ArrayList<>();
            if (StringUtils.isNotBlank(userInfo)) {
                recordHeaderList.add(new RecordHeader(X_AUTH_USER, userInfo.getBytes(CharsetUtil.CHARSET_UTF_8)));
            }
            String traceId = request.getHeader(TRACE_ID);
            // A blank or missing traceId header gets a freshly generated objectId, so a record
            // sent from a request always carries a trace id.
            if (StringUtils.isBlank(traceId)) {
                traceId = IdUtil.objectId();
            }
            recordHeaderList.add(new RecordHeader(TRACE_ID, traceId.getBytes(CharsetUtil.CHARSET_UTF_8)));
            return recordHeaderList;
        }
        return null;
    }
}
