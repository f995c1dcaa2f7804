/*
 * Wraps one plain DefaultMQProducer, started and shut down through Spring's InitializingBean and
 * DisposableBean callbacks, plus one TransactionMQProducer for each group registered through
 * createAndStartTransactionMQProducer. Each send and request method converts the Spring message
 * with toRocketMessage and turns any error into a MessagingException via failure. A transactional
 * send runs sendMessageInTransaction, then the group's TransactionListenerAdapter, then the
 * RocketMQLocalTransactionListener; commitMsg later ends the half message, using the offset id
 * that a send hook captured in a thread-local. On a check-back, the adapter rolls back once the
 * broker's check count passes the limit stored on the message.
 */
package com.drararix.commons.mq.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.RequestCallback;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Sends Spring messages through rocketmq-client. A destination is "topic:tag". The header KEYS
 * becomes the message keys and every other non-blank header the user property USERS_name. String
 * payloads are sent as UTF-8, byte[] as is, anything else as JSON. Failures are thrown as
 * MessagingException.
 */
public class RocketMQTemplate implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQTemplate.class);

    /**
     * Header "traceId" becomes user property "USERS_traceId"; only the KEYS header escapes the
     * prefix.
     */
    static final String USER_PREFIX = "USERS_";
    /**
     * User property holding the checkTimes of sendMessageInTransaction: once the broker has checked
     * a half message more often, the check-back rolls it back without asking the listener.
     */
    static final String TX_CHECK_TIMES_MAX = "TX_CHECK_TIMES_MAX";

    private final DefaultMQProducer producer;
    private final ObjectMapper objectMapper;
    /**
     * Picks the queue from the hash of hashKey modulo the queue count, so messages with the same
     * hashKey land on the same queue, and stay in order, as long as the queue count does not
     * change.
     */
    private final MessageQueueSelector hashSelector = new SelectMessageQueueByHash();
    /**
     * Keyed by group name; the concurrent map makes the putIfAbsent duplicate check atomic when
     * groups are registered from different threads.
     */
    private final Map<String, TransactionMQProducer> txProducers = new ConcurrentHashMap<>();
    /**
     * The offset message id of the half message just sent on this thread: rocketmq-client's
     * TransactionSendResult leaves it out, and commitMsg needs it to find the half message.
     */
    private final ThreadLocal<String> halfOffsetMsgId = new ThreadLocal<>();

    public RocketMQTemplate(DefaultMQProducer producer, ObjectMapper objectMapper) {
        this.producer = producer;
        this.objectMapper = objectMapper;
    }

    @Override
    public void afterPropertiesSet() throws MQClientException {
        producer.start();
    }

    @Override
    public void destroy() {
        // The transaction producers are shut down before the shared producer they took their
        // settings from.
        txProducers.values().forEach(TransactionMQProducer::shutdown);
        txProducers.clear();
        producer.shutdown();
    }

    public SendResult syncSend(String destination, org.springframework.messaging.Message<?> message) {
        // Uses the producer's own send timeout, and delay level 0, which means no delay.
        return syncSend(destination, message, producer.getSendMsgTimeout(), 0);
    }

    public SendResult syncSend(String destination, org.springframework.messaging.Message<?> message, long timeout, int delayLevel) {
        try {
            Message msg = toRocketMessage(destination, message);
            // A level of 0 or below leaves the message for immediate delivery; a positive level
            // selects an entry in the broker's delay table.
            if (delayLevel > 0) {
                msg.setDelayTimeLevel(delayLevel);
            }
            return producer.send(msg, timeout);
        } catch (Exception e) {
            throw failure("syncSend", destination, e);
        }
    }

    public SendResult syncSendOrderly(String destination, org.springframework.messaging.Message<?> message, String hashKey) {
        try {
            // Blocks for the broker's result, with the same queue choice as the other orderly
            // methods.
            return producer.send(toRocketMessage(destination, message), hashSelector, hashKey, producer.getSendMsgTimeout());
        } catch (Exception e) {
            throw failure("syncSendOrderly", destination, e);
        }
    }

    public SendResult syncSendBatch(String destination, Collection<? extends org.springframework.messaging.Message<?>> messages) {
        try {
            // Every message gets the same topic and tag from destination, since a single batch
            // send goes to one topic.
            List<Message> msgs = new ArrayList<>(messages.size());
            for (org.springframework.messaging.Message<?> message : messages) {
                msgs.add(toRocketMessage(destination, message));
            }
            return producer.send(msgs, producer.getSendMsgTimeout());
        } catch (Exception e) {
            throw failure("syncSendBatch", destination, e);
        }
    }

    public void asyncSend(String destination, org.springframework.messaging.Message<?> message, SendCallback sendCallback, long timeout) {
        try {
            // Only errors raised before the send starts are thrown here; the broker's result or a
            // later failure goes to sendCallback.
            producer.send(toRocketMessage(destination, message), sendCallback, timeout);
        } catch (Exception e) {
            throw failure("asyncSend", destination, e);
        }
    }

    public void asyncSendOrderly(String destination, org.springframework.messaging.Message<?> message, String hashKey,
                                 SendCallback sendCallback, long timeout) {
        try {
            producer.send(toRocketMessage(destination, message), hashSelector, hashKey, sendCallback, timeout);
        } catch (Exception e) {
            throw failure("asyncSendOrderly", destination, e);
        }
    }

    /**
     * Sends the payload without headers and without waiting for the broker.
     */
    public void sendOneWay(String destination, Object payload) {
        try {
            // Spring still adds its id and timestamp headers, so only those become user
            // properties; sendOneway reports no broker result, and only local errors reach
            // failure.
            producer.sendOneway(toRocketMessage(destination, MessageBuilder.withPayload(payload).build()));
        } catch (Exception e) {
            throw failure("sendOneWay", destination, e);
        }
    }

    public Message syncRequest(String destination, org.springframework.messaging.Message<?> message, long timeout) {
        try {
            // Blocks until a reply message arrives or timeout ms pass.
            return producer.request(toRocketMessage(destination, message), timeout);
        } catch (Exception e) {
            throw failure("syncRequest", destination, e);
        }
    }

    public Message syncRequestOrderly(String destination, org.springframework.messaging.Message<?> message, String hashKey, long timeout) {
        try {
            return producer.request(toRocketMessage(destination, message), hashSelector, hashKey, timeout);
        } catch (Exception e) {
            throw failure("syncRequestOrderly", destination, e);
        }
    }

    public void asyncRequest(String destination, org.springframework.messaging.Message<?> message, RequestCallback requestCallback, long timeout) {
        try {
            producer.request(toRocketMessage(destination, message), requestCallback, timeout);
        } catch (Exception e) {
            throw failure("asyncRequest", destination, e);
        }
    }

    public void asyncRequestOrderly(String destination, org.springframework.messaging.Message<?> message, String hashKey,
                                    RequestCallback requestCallback, long timeout) {
        try {
            producer.request(toRocketMessage(destination, message), hashSelector, hashKey, requestCallback, timeout);
        } catch (Exception e) {
            throw failure("asyncRequestOrderly", destination, e);
        }
    }

    /**
     * Starts the transactional producer of txProducerGroup; the broker's check-backs for that group
     * reach the listener.
     */
    public void createAndStartTransactionMQProducer(String txProducerGroup, RocketMQLocalTransactionListener listener) throws MQClientException {
        // The new producer copies the name server and send timeout of the shared producer, so it
        // talks to the same cluster.
        TransactionMQProducer txProducer = new TransactionMQProducer(txProducerGroup);
        txProducer.setNamesrvAddr(producer.getNamesrvAddr());
        txProducer.setSendMsgTimeout(producer.getSendMsgTimeout());
        txProducer.setTransactionListener(new TransactionListenerAdapter(listener));
        // After each send by this producer, the hook stores the result's offset message id in the
        // sending thread's halfOffsetMsgId. sendMessageInTransaction reads it back on that same
        // thread.
        txProducer.getDefaultMQProducerImpl().registerSendMessageHook(new SendMessageHook() {
            @Override
            public String hookName() {
                return "halfOffsetMsgId";
            }

            @Override
            public void sendMessageBefore(SendMessageContext context) {
            }

            @Override
            public void sendMessageAfter(SendMessageContext context) {
                // A failed send leaves no result, so the thread-local keeps whatever it held
                // before.
                if (context.getSendResult() != null) {
                    halfOffsetMsgId.set(context.getSendResult().getOffsetMsgId());
                }
            }
        });
        // The group is claimed before start, so a duplicate group throws without starting the new
        // producer and the first listener stays registered.
        if (txProducers.putIfAbsent(txProducerGroup, txProducer) != null) {
            throw new IllegalStateException("transaction producer group already has a listener: " + txProducerGroup);
        }
        txProducer.start();
    }

    /**
     * Sends a half message with the transactional producer of txProducerGroup; its listener's
     * executeLocalTransaction gets the message and arg.
     */
    public TransactionSendResult sendMessageInTransaction(String txProducerGroup, String destination,
                                                          org.springframework.messaging.Message<?> message, Object arg,
                                                          String checkTimes) {
        try {
            Message msg = toRocketMessage(destination, message);
            // A blank checkTimes stores no limit, so every check-back goes to the listener; "3"
            // lets three checks through and rolls back on the fourth.
            if (StringUtils.isNotBlank(checkTimes)) {
                msg.putUserProperty(TX_CHECK_TIMES_MAX, checkTimes);
            }
            // An unregistered group makes txProducer throw IllegalStateException, which failure
            // wraps as MessagingException.
            TransactionSendResult result = txProducer(txProducerGroup).sendMessageInTransaction(msg, arg);
            result.setOffsetMsgId(halfOffsetMsgId.get());
            return result;
        } catch (Exception e) {
            throw failure("sendMessageInTransaction", destination, e);
        } finally {
            // Cleared in every case so that a pooled thread does not carry this id into its next
            // send.
            halfOffsetMsgId.remove();
        }
    }

    /**
     * Ends the half message of sendResult (commit or rollback) through the producer group that sent
     * it.
     */
    public void commitMsg(String txProducerGroup, SendResult sendResult, LocalTransactionState state) {
        try {
            // endTransaction only needs the topic from this message; the body stays null.
            Message msg = new Message(sendResult.getMessageQueue().getTopic(), null);
            // sendResult must come from sendMessageInTransaction, so that its offset message id,
            // set from the hook, lets the broker find the half message.
            txProducer(txProducerGroup).getDefaultMQProducerImpl().endTransaction(msg, sendResult, state, null);
        } catch (Exception e) {
            throw failure("commitMsg", sendResult.getMessageQueue().getTopic(), e);
        }
    }

    private TransactionMQProducer txProducer(String txProducerGroup) {
        TransactionMQProducer txProducer = txProducers.get(txProducerGroup);
        if (txProducer == null) {
            throw new IllegalStateException("no transaction listener for producer group " + txProducerGroup);
        }
        return txProducer;
    }

    private Message toRocketMessage(String destination, org.springframework.messaging.Message<?> message) {
        // The limit of 2 keeps any further colons in the tag: "orders:created:v2" gives topic
        // "orders" and tag "created:v2", while "orders" gives tag "".
        String[] topicAndTag = destination.split(":", 2);
        Message msg = new Message(topicAndTag[0], topicAndTag.length > 1 ? topicAndTag[1] : "", toBytes(message.getPayload()));
        // Spring's MessageHeaders always carry id and timestamp, so these too become USERS_id and
        // USERS_timestamp.
        message.getHeaders().forEach((name, value) -> {
            String text = value == null ? null : value.toString();
            // A null KEYS value clears the keys; for other headers, null or blank values are
            // skipped.
            if (MessageConst.PROPERTY_KEYS.equals(name)) {
                msg.setKeys(text);
            } else if (StringUtils.isNotBlank(text)) {
                msg.putUserProperty(USER_PREFIX + name, text);
            }
        });
        return msg;
    }

    private byte[] toBytes(Object payload) {
        if (payload instanceof byte[]) {
            // The array is passed on as given, so changing it before the send completes changes
            // what is sent.
            return (byte[]) payload;
        }
        if (payload instanceof String) {
            return ((String) payload).getBytes(StandardCharsets.UTF_8);
        }
        try {
            return objectMapper.writeValueAsBytes(payload);
        } catch (JsonProcessingException e) {
            throw new MessagingException("payload cannot be written as JSON: " + payload.getClass().getName(), e);
        }
    }

    private static MessagingException failure(String operation, String destination, Exception e) {
        // Only the message is logged; the returned exception keeps the full cause.
        logger.error("{} failed, destination:{}, error:{}", operation, destination, e.getMessage());
        // A MessagingException, such as the JSON failure from toBytes, is returned as it is
        // instead of being wrapped twice; callers throw what is returned.
        return e instanceof MessagingException ? (MessagingException) e : new MessagingException(operation + " failed, destination " + destination, e);
    }

    /**
     * The message as the listener sees it: the body as payload, headers KEYS, TAGS, TOPIC,
     * TRANSACTION_ID and PROPERTIES (all message properties).
     */
    static org.springframework.messaging.Message<byte[]> toSpringMessage(Message msg) {
        // A null body becomes an empty array, and the properties are copied into a new map, so a
        // listener that edits the header does not change the message.
        MessageBuilder<byte[]> builder = MessageBuilder.withPayload(msg.getBody() == null ? new byte[0] : msg.getBody())
                .setHeader("PROPERTIES", new HashMap<>(msg.getProperties()))
                .setHeader("TOPIC", msg.getTopic())
                .setHeader("TRANSACTION_ID", msg.getTransactionId());
        // The KEYS and TAGS headers are set only when present, so a listener sees them absent
        // rather than null.
        if (msg.getKeys() != null) {
            builder.setHeader(MessageConst.PROPERTY_KEYS, msg.getKeys());
        }
        if (msg.getTags() != null) {
            builder.setHeader(MessageConst.PROPERTY_TAGS, msg.getTags());
        }
        return builder.build();
    }

    /**
     * Hands rocketmq-client's callbacks to a RocketMQLocalTransactionListener.
     */
    static class TransactionListenerAdapter implements TransactionListener {

        private final RocketMQLocalTransactionListener listener;

        TransactionListenerAdapter(RocketMQLocalTransactionListener listener) {
            this.listener = listener;
        }

        @Override
        public LocalTransactionState executeLocalTransaction(Message msg, Object arg) {
            return toState(listener.executeLocalTransaction(toSpringMessage(msg), arg));
        }

        @Override
        public LocalTransactionState checkLocalTransaction(MessageExt msg) {
            // The broker counts check-backs in this property. With a max of "3", checks 1 to 3
            // reach the listener and check 4 rolls back. A missing, blank or negative value fails
            // isNumeric and sets no limit.
            String checked = msg.getProperty(MessageConst.PROPERTY_TRANSACTION_CHECK_TIMES);
            String max = msg.getUserProperty(TX_CHECK_TIMES_MAX);
            if (StringUtils.isNumeric(checked) && StringUtils.isNumeric(max) && Integer.parseInt(checked) > Integer.parseInt(max)) {
                logger.warn("transaction message checked {} times, rolled back, msgId:{}", checked, msg.getTransactionId());
                return LocalTransactionState.ROLLBACK_MESSAGE;
            }
            return toState(listener.checkLocalTransaction(toSpringMessage(msg)));
        }

        private static LocalTransactionState toState(RocketMQLocalTransactionState state) {
            if (state == RocketMQLocalTransactionState.COMMIT) {
                return LocalTransactionState.COMMIT_MESSAGE;
            }
            if (state == RocketMQLocalTransactionState.ROLLBACK) {
                return LocalTransactionState.ROLLBACK_MESSAGE;
            }
            // Any other state, null included, becomes UNKNOW, so the broker keeps the half message
            // and checks back later.
            return LocalTransactionState.UNKNOW;
        }
    }
}
