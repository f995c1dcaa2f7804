/*
 * Defines the @MessageListener beans that MqConsumerTest drives; each records what it was handed
 * in a per-topic queue of GOT, for the test thread to take. OrderListener records the holder plus
 * its thread's trace id, user and locale, and fails the first delivery of a "fail…" order.
 * ReplyListener records and answers requests, BatchListener records each orderly batch as its body
 * strings, and SqlListener records the payloads that pass its SQL92 filter. got creates queues
 * lazily, so listeners and tests may touch a topic in either order.
 */
package com.drararix.commons.mq;

import com.drararix.commons.mq.annotation.ConsumeMode;
import com.drararix.commons.mq.annotation.MessageListener;
import com.drararix.commons.mq.annotation.SelectorType;
import com.drararix.commons.mq.bean.MessageHolder;
import com.drararix.commons.mq.client.AbstractBatchConsumeMessage;
import com.drararix.commons.mq.client.AbstractConsumeMessage;
import com.drararix.commons.mq.core.RocketMQListener;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.web.result.IResult;
import com.drararix.commons.web.result.Result;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * The application's @MessageListener consumers for MqConsumerTest; each puts what it got in GOT
 * under its topic.
 */
public class MqTestListeners {

    /**
     * Shared by listener threads and the test thread; ConcurrentHashMap with LinkedBlockingQueue
     * values lets adds and polls happen concurrently.
     */
    static final Map<String, BlockingQueue<Object>> GOT = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent creates a topic's queue once, so a listener and a waiting test get the same
     * queue, whichever of them calls first.
     */
    static BlockingQueue<Object> got(String topic) {
        return GOT.computeIfAbsent(topic, k -> new LinkedBlockingQueue<>());
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Order {
        private String text;
    }

    /**
     * The message with the thread's traceId, user and locale; an order "fail..." fails its first delivery.
     */
    @Component
    @MessageListener(consumerGroup = "GID_C_CONSUME", topic = "T_CONSUME")
    public static class OrderListener implements RocketMQListener<Order> {
        @Override
        public IResult recvMessage(MessageHolder<Order> holder) {
            // Reads MDC, WebUser and LocaleContextHolder on the consuming thread, so the test sees
            // what this thread held for the message.
            got("T_CONSUME").add(new Object[] {holder, MDC.get("traceId"), WebUser.getCurrentUser(), LocaleContextHolder.getLocale()});
            // Only the first delivery (reconsumeTimes 0) of a "fail" order errors; the redelivery,
            // counted 1, succeeds, so each such order is expected twice.
            boolean fail = holder.getPayload().getText().startsWith("fail") && holder.getReconsumeTimes() == 0;
            return fail ? Result.error("failed once") : Result.success();
        }
    }

    @Component
    @MessageListener(consumerGroup = "GID_C_REPLY", topic = "T_REPLY")
    public static class ReplyListener extends AbstractConsumeMessage<String> {
        @Override
        public IResult recvMessage(MessageHolder<String> holder) {
            got("T_REPLY").add(holder);
            try {
                // reply runs only when needReply says the message is a request; any exception
                // becomes an error result instead of being thrown.
                if (needReply()) {
                    reply("re:" + holder.getPayload());
                }
                return Result.success();
            } catch (Exception e) {
                return Result.error(e.getMessage());
            }
        }
    }

    /**
     * Each batch as the list of its bodies.
     */
    @Component
    @MessageListener(consumerGroup = "GID_C_ORDER", topic = "T_ORDER", consumeMode = ConsumeMode.ORDERLY)
    public static class BatchListener extends AbstractBatchConsumeMessage<String> {
        @Override
        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
            // One entry per call, so the size of each list shows how many messages were delivered
            // together.
            got("T_ORDER").add(msgs.stream().map(m -> new String(m.getBody(), StandardCharsets.UTF_8)).collect(Collectors.toList()));
            return ConsumeOrderlyStatus.SUCCESS;
        }
    }

    /**
     * The broker-side SQL92 expression admits only messages whose USERS_cid property is '8', so
     * cid 7 messages are filtered out before this listener.
     */
    @Component
    @MessageListener(consumerGroup = "GID_C_SQL", topic = "T_SQL", selectorType = SelectorType.SQL92, expression = "USERS_cid = '8'")
    public static class SqlListener implements RocketMQListener<String> {
        @Override
        public IResult recvMessage(MessageHolder<String> holder) {
            got("T_SQL").add(holder.getPayload());
            return Result.success();
        }
    }
}
