/*
 * Checks the producer side of commons-mq against an embedded RocketMQ broker, using plain RocketMQ
 * push consumers instead of the library's listeners. startConsumers runs once before the tests: it
 * starts a replier producer and one consumer each for T_SEND, T_TX and T_REQ. Each message those
 * consumers receive lands in that topic's queue in RECEIVED, and T_REQ messages are also answered
 * through replier. Tests send through MQProducerUtil, SpecialRocketMQSupport or the transactional
 * OrderService, then take matching messages off those queues with await and poll mq_topic log
 * lines in MQ_TOPIC with awaitLine. stopConsumers shuts all these clients down after the tests.
 */
package com.drararix.commons.mq;

import com.drararix.commons.mq.MqTestApplication.OrderService;
import com.drararix.commons.mq.aop.AopTxMessageThreadContext;
import com.drararix.commons.mq.bean.ResultHolder;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.SpecialRocketMQSupport;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.mq.producer.MQProducerUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.utils.MessageUtil;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(EmbeddedRocketMq.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MqProducerTest {

    /**
     * The only topics that get plain consumers in startConsumers.
     */
    private static final String SEND = "T_SEND", TX = "T_TX", REQ = "T_REQ";
    /**
     * Filled by consume; await looks a queue up here by topic, so it needs one of SEND, TX or REQ,
     * since any other topic has no queue.
     */
    private static final Map<String, BlockingQueue<MessageExt>> RECEIVED = new ConcurrentHashMap<>();
    private static final List<DefaultMQPushConsumer> CONSUMERS = new ArrayList<>();
    private static final ListAppender<ILoggingEvent> MQ_TOPIC = new ListAppender<>();
    /**
     * Sends the answers to T_REQ requests; it is started before the consumers, so it is ready when
     * the first request arrives.
     */
    private static DefaultMQProducer replier;

    @Autowired
    private OrderService orderService;
    @Autowired
    private SpecialRocketMQSupport specialRocketMQSupport;
    @Autowired
    private KafkaNoticeSupport kafkaNoticeSupport;
    @Autowired
    private MqConfig mqConfig;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private MqRecordService mqRecordService;

    // listens on mq_topic once Spring Boot has set up logging
    @BeforeEach
    void listenOnMqTopic() {
        EmbeddedRocketMq.listenOnMqTopic(MQ_TOPIC, "test");
    }

    @BeforeAll
    static void startConsumers() throws Exception {
        replier = new DefaultMQProducer("GID_TEST_REPLIER");
        replier.setNamesrvAddr(EmbeddedRocketMq.NAMESRV);
        replier.start();
        for (String topic : new String[] {SEND, TX, REQ}) {
            consume(topic);
        }
    }

    /**
     * A plain consumer of the topic; requests (T_REQ) are answered with "re:" + body.
     */
    private static void consume(String topic) throws Exception {
        BlockingQueue<MessageExt> queue = new LinkedBlockingQueue<>();
        RECEIVED.put(topic, queue);
        // Each topic gets its own group, GID_TEST_<topic>, so the three consumers neither share
        // offsets nor split messages.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("GID_TEST_" + topic);
        consumer.setNamesrvAddr(EmbeddedRocketMq.NAMESRV);
        // Reading from the first offset lets a new group also see messages that were sent before
        // it subscribed.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(topic, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
            for (MessageExt msg : msgs) {
                // Queued before any reply is tried, so a failed reply still leaves the request
                // visible to await; a redelivery after RECONSUME_LATER queues it a second time.
                queue.add(msg);
                if (REQ.equals(topic)) {
                    try {
                        // createReplyMessage builds the reply from the request's properties, and
                        // the request's message id is copied into the REQUEST_MSG_ID user
                        // property; requestGetsTheReply expects the reply result's message id to
                        // equal the request's.
                        Message reply = MessageUtil.createReplyMessage(msg, ("re:" + body(msg)).getBytes(StandardCharsets.UTF_8));
                        reply.putUserProperty("REQUEST_MSG_ID", msg.getMsgId());
                        replier.send(reply);
                    } catch (Exception e) {
                        // RECONSUME_LATER makes the broker redeliver the whole msgs list later,
                        // including the messages already queued.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        CONSUMERS.add(consumer);
    }

    @AfterAll
    static void stopConsumers() {
        // Consumers are shut down before the replier, so no listener is left sending through a
        // stopped producer.
        CONSUMERS.forEach(DefaultMQPushConsumer::shutdown);
        replier.shutdown();
    }

    private static String body(MessageExt msg) {
        return new String(msg.getBody(), StandardCharsets.UTF_8);
    }

    private static List<MessageExt> await(String topic, String text, int count) throws InterruptedException {
        return await(topic, text, count, 15000);
    }

    /**
     * The received messages of the topic whose body contains the text, waiting up to millis for count
     * of them (the others stay queued).
     */
    private static List<MessageExt> await(String topic, String text, int count, long millis) throws InterruptedException {
        List<MessageExt> found = new ArrayList<>();
        BlockingQueue<MessageExt> queue = RECEIVED.get(topic);
        // Stops at count matches or at the deadline, whichever comes first; with too few matches
        // it returns the shorter list instead of failing, so callers assert its size.
        for (long end = System.currentTimeMillis() + millis; found.size() < count && System.currentTimeMillis() < end; ) {
            MessageExt msg = queue.poll(200, TimeUnit.MILLISECONDS);
            // A non-matching message goes back to the tail at once, so while only non-matching
            // messages are queued the loop keeps cycling them until the deadline.
            if (msg != null) {
                (body(msg).contains(text) ? found : queue).add(msg);
            }
        }
        return found;
    }

    /**
     * Checks a snapshot copy of the collected log lines at once, then every 100 ms for up to 15 s,
     * and returns true as soon as one formatted message matches.
     */
    private static boolean awaitLine(Predicate<String> match) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (new ArrayList<>(MQ_TOPIC.list).stream().anyMatch(e -> match.test(e.getFormattedMessage()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A one-entry map used as a payload; await later finds the message by this text appearing in
     * its body.
     */
    private static Map<String, String> body(String text) {
        return Collections.singletonMap("text", text);
    }

    @Test
    void sendsReachTheConsumerWithHeadersAndRateLimit() throws Exception {
        // Completed by the callback of the asynchronous send, either with its SendResult or with
        // the exception.
        CompletableFuture<SendResult> async = new CompletableFuture<>();
        // Four sends with cid 7: plain, orderly, delayed and a batch of two bodies.
        List<ResultHolder> results = Arrays.asList(
                MQProducerUtil.sendMsgWithCid(SEND, "send", body("send-sync"), 7L),
                MQProducerUtil.sendOrderMsgWithCid(SEND, "send", body("send-orderly"), "p1", 7L),
                MQProducerUtil.sendDelayMsgWithCid(SEND, "send", body("send-delay"), 7L, 1),
                MQProducerUtil.sendBatchMsgWithCid(SEND, "send", Arrays.asList(body("send-batch"), body("send-batch")), 7L));
        // timeout 0: the configured asyncTimeout (minutes) applies
        MQProducerUtil.asyncSendMsgWithCid(SEND, "send", body("send-async"), null, 7L, new SendCallback() {
            public void onSuccess(SendResult sendResult) {
                async.complete(sendResult);
            }

            public void onException(Throwable e) {
                async.completeExceptionally(e);
            }
        }, 0);
        // Sent without a cid; a one-way send returns nothing to check, so only its arrival is
        // tested below.
        MQProducerUtil.sendOneWayMessage(SEND, "send", body("send-oneway"));
        results.forEach(r -> assertTrue(r.isSuccess(), r.toString()));
        // Waits up to 10 s for the callback; an onException completion makes get throw
        // ExecutionException.
        assertNotNull(async.get(10, TimeUnit.SECONDS).getMsgId());

        // Seven bodies contain "send-": sync, orderly, delay, two batched, async and one-way.
        List<MessageExt> wrapped = await(SEND, "send-", 7);
        assertEquals(7, wrapped.size());
        for (MessageExt msg : wrapped) {
            assertEquals("send", msg.getTags());
            // The one-way message is expected without USERS_bid; the other six must carry cid 7,
            // bid, traceId, language and a bizKey equal to the message keys.
            if (body(msg).contains("oneway")) {
                assertNull(msg.getUserProperty("USERS_bid"));
                continue;
            }
            assertEquals("7", msg.getUserProperty("USERS_cid"));
            assertNotNull(msg.getUserProperty("USERS_bid"));
            assertNotNull(msg.getUserProperty("USERS_traceId"));
            assertNotNull(msg.getUserProperty("USERS_language"));
            assertEquals(msg.getKeys(), msg.getUserProperty("USERS_bizKey"));
        }

        // T_RATE_limited is limited to 2 per second: the 3rd send waits about 1 s
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            assertTrue(MQProducerUtil.sendMessage("T_RATE", "limited", "r" + i).isSuccess());
        }
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    void requestGetsTheReply() throws Exception {
        // T_REQ's plain consumer answers with "re:" + body, so the reply payload is expected to be
        // "re:ping".
        ResultHolder reply = MQProducerUtil.requestMsgWithCid(REQ, "request", "ping", 7L, 15000);
        assertTrue(reply.isSuccess());
        assertEquals("re:ping", reply.getPayload());
        // The request as the plain consumer received it, so that its broker message id can be
        // compared with the result's.
        MessageExt request = await(REQ, "ping", 1).get(0);
        assertEquals(request.getMsgId(), reply.getMessageId());
        assertNotNull(reply.getReplyMessageId());
    }

    @Test
    void transactionalMessageFollowsTheDatabase() throws Exception {
        String sql = "SELECT status FROM transaction_message WHERE bid = ?";
        // nanoTime suffixes keep bids unique across runs and test methods sharing the
        // transaction_message table, so queries by bid and await by body text find only this
        // call's row and message.
        String ok = "tx-ok-" + System.nanoTime();
        // placeOrder carries @TransactionMessage, so the message is expected at the consumer and
        // the row with status 1.
        orderService.placeOrder(TX, ok, false);
        assertEquals(1, await(TX, ok, 1).size());
        assertEquals(1, jdbcTemplate.queryForObject(sql, Integer.class, ok));

        // rolled back: no row, the check-back finds none and the message is never delivered; the
        // thread keeps no context for the next call
        String failed = "tx-failed-" + System.nanoTime();
        // fail=true throws inside the transaction, so the DB work rolls back and the exception
        // reaches the caller.
        assertThrows(IllegalStateException.class, () -> orderService.placeOrder(TX, failed, true));
        assertNull(AopTxMessageThreadContext.get());
        assertTrue(jdbcTemplate.queryForList(sql, Integer.class, failed).isEmpty());
        // UNKNOW is RocketMQ's LocalTransactionState name for an undecided message; the test
        // expects it logged for this bid under TRANSACTIONAL_MQ_COMMIT.
        assertTrue(awaitLine(l -> l.contains("TRANSACTIONAL_MQ_COMMIT") && l.contains(failed) && l.contains("UNKNOW")));

        // not committed by the advisor: the broker's check-back reaches TransactionListenerImpl,
        // which commits it
        String checked = "tx-checked-" + System.nanoTime();
        // This method has no @TransactionMessage, so nothing commits the half message right after
        // the DB commit.
        orderService.placeOrderLeftToCheckBack(TX, checked);
        // Removes the thread's transactional-message context so that nothing left by this
        // un-advised call reaches later calls on this thread.
        AopTxMessageThreadContext.remove();
        // Arrival here rests on the broker's check-back; the row's status 2 then tells the
        // check-back commit apart from the advisor's status 1.
        assertEquals(1, await(TX, checked, 1).size());
        assertEquals(2, jdbcTemplate.queryForObject(sql, Integer.class, checked));
        // An empty result after 2 more seconds is taken to mean the rolled-back message was not
        // delivered.
        assertTrue(await(TX, failed, 1, 2000).isEmpty());
    }

    @Test
    void noticesAndMqConfigEndpoint() throws Exception {
        // Sending is expected to log an mq_message_record line that contains the message id.
        ResultHolder sent = MQProducerUtil.sendMsgWithCid(SEND, "notice", body("notice"), 7L);
        assertTrue(awaitLine(l -> l.contains("mq_message_record") && l.contains(sent.getMessageId())));
        // Reports a consumption by hand for group GID_TEST; this should log an mq_consume_record
        // line with the same message id.
        kafkaNoticeSupport.noticMqConsume(await(SEND, "notice", 1).get(0), "GID_TEST", 1, "ok");
        assertTrue(awaitLine(l -> l.contains("mq_consume_record") && l.contains(sent.getMessageId())));

        // The put operation is expected to split "T_A, T_B" at the comma and trim, giving the set
        // {T_A, T_B}.
        post("put", "T_A, T_B");
        assertEquals(new java.util.HashSet<>(Arrays.asList("T_A", "T_B")), mqConfig.getRecordDBTopics());
        post("clear", "");
        assertTrue(mqConfig.getRecordDBTopics().isEmpty());
        // "on,50" is expected to set the limit flag to 1 and consumeQps to 50; "off" sets the flag
        // back to 0 and consumeQps to 102400.
        post("limit", "on,50");
        assertEquals(1, mqConfig.getIsRateLimited());
        assertEquals(50.0, mqConfig.getConsumeQps());
        post("limit", "off");
        assertEquals(0, mqConfig.getIsRateLimited());
        assertEquals(102400.0, mqConfig.getConsumeQps());
    }

    /**
     * Posts {"data": data} as JSON to the named mqconfig actuator operation and asserts only a 2xx
     * status.
     */
    private void post(String name, String data) {
        assertTrue(rest.postForEntity("/actuator/mqconfig/" + name, Collections.singletonMap("data", data), String.class)
                .getStatusCode().is2xxSuccessful());
    }

    @Test
    void specialSendCarriesTheHeadersJson() throws Exception {
        // Keys k5 and suffix app1 become the message keys and USERS_suffix; each entry of the
        // headers JSON is expected as a USERS_-prefixed user property.
        assertTrue(specialRocketMQSupport.sendMessage(SEND, "special", "k5", body("special-headers"), null, 7L, "app1",
                "{\"language\":\"en_US\",\"X-Auth-User\":\"u-5\"}").isSuccess());
        // a headers JSON without language falls back to the configured default
        assertTrue(specialRocketMQSupport.sendMessage(SEND, "special", null, body("special-default"), "p5", 7L, null, "{}").isSuccess());

        MessageExt withHeaders = await(SEND, "special-headers", 1).get(0);
        assertEquals("k5", withHeaders.getKeys());
        assertEquals("en_US", withHeaders.getUserProperty("USERS_language"));
        assertEquals("u-5", withHeaders.getUserProperty("USERS_X-Auth-User"));
        assertEquals("app1", withHeaders.getUserProperty("USERS_suffix"));
        MessageExt withDefault = await(SEND, "special-default", 1).get(0);
        assertEquals(mqConfig.getDefaultLanguage(), withDefault.getUserProperty("USERS_language"));
        // An empty headers JSON adds no X-Auth-User property.
        assertFalse(withDefault.getProperties().containsKey("USERS_X-Auth-User"));
    }

    @Test
    void batchRecordOfASentBatchWithoutIdsIsStored() {
        // A message with a bid and a body but no message id, so that the batch record has no id
        // for it.
        ArchMqMessageDO msg = new ArchMqMessageDO();
        msg.setBid("batch-" + System.nanoTime());
        msg.setBody("b");
        // SENDED is passed, yet the test expects the stored row to have msg_status 2 and the
        // description "send failure,!=", because the batch carries no message ids.
        mqRecordService.doBatchRecord(SEND, "batch", "t", MsgCons.ORDINARY_MSG, "GID_TEST", null, "{}", 7L,
                MsgCons.SENDED, null, Collections.singletonList(msg), null);
        assertEquals("2|send failure,!=", jdbcTemplate.queryForObject(
                "SELECT CONCAT(msg_status, '|', description) FROM mq_message WHERE bid = ?", String.class, msg.getBid()));
    }
}
