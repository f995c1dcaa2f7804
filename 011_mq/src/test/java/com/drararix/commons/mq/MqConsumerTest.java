/*
 * Runs the application's @MessageListener consumers against an embedded RocketMQ broker and checks
 * what they were handed. Each test sends through MQProducerUtil, then waits on the per-topic
 * queues that MqTestListeners fills. await picks out the first matching item and puts the rest
 * back, so later waits can still see them. Two tests change consumer settings, either through the
 * mqconfig actuator endpoint or on MqConfig, and undo the change in a finally block, because the
 * Spring context is shared by the tests. Log lines of the mq_topic logger are collected into
 * MQ_TOPIC for the record test.
 */
package com.drararix.commons.mq;

import com.drararix.commons.mq.MqTestListeners.Order;
import com.drararix.commons.mq.bean.MessageHolder;
import com.drararix.commons.mq.bean.ResultHolder;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.producer.MQProducerUtil;
import com.drararix.commons.user.WebUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.drararix.commons.mq.MqTestListeners.got;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The @MessageListener consumers of MqTestListeners, started by the auto-configuration.
 */
@ExtendWith(EmbeddedRocketMq.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MqConsumerTest {

    /**
     * Static, so it outlives each test instance; it is handed to EmbeddedRocketMq.listenOnMqTopic
     * before every test.
     */
    private static final ListAppender<ILoggingEvent> MQ_TOPIC = new ListAppender<>();

    @Autowired
    private MqConfig mqConfig;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TestRestTemplate rest;

    @BeforeEach
    void listenOnMqTopic() {
        // Done per test rather than in a static setup, so that it runs after the Spring context,
        // and with it logging, has been set up.
        EmbeddedRocketMq.listenOnMqTopic(MQ_TOPIC, "consumer-test");
    }

    /**
     * The first thing the topic's listener got that matches, waiting up to 15 s (the others stay queued).
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(String topic, Predicate<T> match) throws InterruptedException {
        // got creates the topic's queue on first use, so waiting before any listener has run still
        // polls a real queue.
        BlockingQueue<Object> queue = got(topic);
        List<Object> others = new ArrayList<>();
        try {
            // Polls in 200 ms slices until the 15 s deadline; a null poll only means nothing
            // arrived in that slice.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                Object item = queue.poll(200, TimeUnit.MILLISECONDS);
                // The cast to T is unchecked, so the caller must know what type the topic's
                // listener queues; otherwise the predicate fails with ClassCastException.
                if (item != null && match.test((T) item)) {
                    return (T) item;
                }
                // Non-matching items are held aside rather than requeued at once; otherwise this
                // loop would poll the same item again and again.
                if (item != null) {
                    others.add(item);
                }
            }
            // fail throws, so this return exists only to satisfy the generic return type.
            return fail("nothing matching from " + topic);
        } finally {
            // Runs on a match, on a timeout and on an exception alike, and puts skipped items back
            // at the tail, so their order relative to items that arrived meanwhile can change.
            queue.addAll(others);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object[] awaitOrder(String text, int reconsumeTimes) throws InterruptedException {
        // OrderListener queues Object[]{holder, traceId, user, locale}; matching on both text and
        // reconsumeTimes tells the first delivery (0) of an order from its redelivery (1).
        return await("T_CONSUME", (Object[] got) -> {
            MessageHolder<Order> holder = (MessageHolder<Order>) got[0];
            return holder.getPayload().getText().equals(text) && holder.getReconsumeTimes() == reconsumeTimes;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void listenerGetsPayloadAndContextAndFailedMessagesComeAgain() throws Exception {
        // Sets the sending thread's user, trace id and locale so that the test can check the
        // consuming thread sees the same values.
        WebUser user = new WebUser();
        user.setCid(7L);
        user.setUid(3L);
        WebUser.setCurrentUser(user);
        MDC.put("traceId", "trace-context");
        LocaleContextHolder.setLocale(Locale.US);
        try {
            assertTrue(MQProducerUtil.sendMsgWithCid("T_CONSUME", "context", new Order("hello"), 7L).isSuccess());
            assertTrue(MQProducerUtil.sendMsgWithCid("T_CONSUME", "context", new Order("fail-once"), 7L).isSuccess());
        } finally {
            // Cleared before awaiting so that the test thread carries no user, trace id or locale
            // into later tests.
            WebUser.resetWebUser();
            MDC.clear();
            LocaleContextHolder.resetLocaleContext();
        }
        // Indexes 1 to 3 hold what the listener thread found in MDC, WebUser and
        // LocaleContextHolder while it handled the message.
        Object[] hello = awaitOrder("hello", 0);
        MessageHolder<Order> holder = (MessageHolder<Order>) hello[0];
        assertEquals(7L, holder.getCid());
        assertNotNull(holder.getBid());
        assertEquals("trace-context", holder.getTraceId());
        assertEquals("context", holder.getTag());
        assertEquals("trace-context", hello[1]);
        assertEquals(3L, ((WebUser) hello[2]).getUid());
        assertEquals(Locale.US, hello[3]);

        // OrderListener errors for a text starting with "fail" while reconsumeTimes is 0, so
        // fail-once is expected twice: first with 0, then redelivered with 1.
        awaitOrder("fail-once", 0);
        awaitOrder("fail-once", 1);
    }

    @Test
    void consumeQpsLimitsTheConsumersWhileRateLimitIsOn() throws Exception {
        // Turns consumer rate limiting on at 2 per second; the finally block turns it off again,
        // because MqConfig is shared with the other tests.
        post("limit", "on,2");
        try {
            // Timed from before the sends, so the elapsed time covers both sending and consuming.
            long start = System.currentTimeMillis();
            for (int i = 0; i < 5; i++) {
                assertTrue(MQProducerUtil.sendMsgWithCid("T_CONSUME", "rate", new Order("rate" + i), 7L).isSuccess());
            }
            // Each awaitOrder returns as soon as its own order is seen and leaves the others
            // queued, so the loop does not depend on the order in which messages arrive.
            for (int i = 0; i < 5; i++) {
                awaitOrder("rate" + i, 0);
            }
            // 2 a second: even with a second's permits stored, the 5th waits 1 s
            assertTrue(System.currentTimeMillis() - start >= 1000);
        } finally {
            post("limit", "off");
        }
    }

    /**
     * Posts {"data": data} as JSON to the named mqconfig actuator operation and asserts only a 2xx
     * status; the callers check the effect.
     */
    private void post(String name, String data) {
        assertTrue(rest.postForEntity("/actuator/mqconfig/" + name, Collections.singletonMap("data", data), String.class)
                .getStatusCode().is2xxSuccessful());
    }

    @Test
    void abstractConsumeMessageAnswersTheRequest() throws Exception {
        // ReplyListener answers with "re:" + payload, so the reply result's payload is expected to
        // be "re:ping".
        ResultHolder reply = MQProducerUtil.requestMsgWithCid("T_REPLY", "request", "ping", 7L, 15000);
        assertTrue(reply.isSuccess());
        assertEquals("re:ping", reply.getPayload());
        // The request as the listener saw it; its message id must equal the id that the producer
        // reports for the request.
        MessageHolder<String> request = await("T_REPLY", (MessageHolder<String> h) -> "ping".equals(h.getPayload()));
        assertEquals(request.getMsgId(), reply.getMessageId());
    }

    @Test
    void batchesOrderAndSqlFilter() throws Exception {
        // Four bodies go as one batch, then five orderly messages with the same p1 argument, all
        // to T_ORDER, whose listener consumes ORDERLY.
        assertTrue(MQProducerUtil.sendBatchMsgWithCid("T_ORDER", "batch", Arrays.asList("b0", "b1", "b2", "b3"), 7L).isSuccess());
        for (int i = 0; i < 5; i++) {
            assertTrue(MQProducerUtil.sendOrderMsgWithCid("T_ORDER", "orderly", "o" + i, "p1", 7L).isSuccess());
        }
        List<List<String>> batches = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        // BatchListener queues one list per call, so lists are gathered until all nine bodies (4
        // batched + 5 orderly) are in; a missing body makes await fail after 15 s.
        while (bodies.size() < 9) {
            List<String> batch = await("T_ORDER", (List<String> b) -> true);
            batches.add(batch);
            bodies.addAll(batch);
        }
        // At least one call must have carried more than one message; the string of all batches
        // becomes the failure message.
        assertTrue(batches.stream().anyMatch(b -> b.size() > 1), batches.toString());
        // Filtering by prefix checks each sender's order on its own, since batch and orderly
        // bodies may interleave.
        assertEquals(Arrays.asList("b0", "b1", "b2", "b3"), bodies.stream().filter(b -> b.startsWith("b")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("o0", "o1", "o2", "o3", "o4"), bodies.stream().filter(b -> b.startsWith("o")).collect(Collectors.toList()));

        // same queue: were cid 7 let through, it would come first
        assertTrue(MQProducerUtil.sendOrderMsgWithCid("T_SQL", "sql", "s7", "p", 7L).isSuccess());
        assertTrue(MQProducerUtil.sendOrderMsgWithCid("T_SQL", "sql", "s8", "p", 8L).isSuccess());
        // SqlListener's SQL92 expression admits only USERS_cid = '8', so s8 is expected first, and
        // nothing more within a further 500 ms.
        assertEquals("s8", got("T_SQL").poll(15, TimeUnit.SECONDS));
        assertNull(got("T_SQL").poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void consumeNoticeAndRecordOfTopicsPutThroughTheEndpoint() throws Exception {
        // Adds T_CONSUME to the record-to-DB topics so that its consumption gets a row in
        // mq_message_consume; the finally block clears the set on MqConfig directly, not through
        // the endpoint.
        post("put", "T_CONSUME");
        try {
            ResultHolder sent = MQProducerUtil.sendMsgWithCid("T_CONSUME", "record", new Order("record"), 7L);
            MessageHolder<?> holder = (MessageHolder<?>) awaitOrder("record", 0)[0];
            // Ties the consumed holder to the send by message id; that id and the holder's bid
            // then key the database row.
            assertEquals(sent.getMessageId(), holder.getMsgId());
            long end = System.currentTimeMillis() + 15000;
            String sql = "SELECT consume_status FROM mq_message_consume WHERE msg_id = ? AND group_id = 'GID_C_CONSUME' AND msg_bid = ?";
            // The row may be written after the listener returns, so the query is repeated every
            // 100 ms for up to 15 s before the final assertion.
            while (jdbcTemplate.queryForList(sql, Integer.class, holder.getMsgId(), holder.getBid()).isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // Exactly one row is expected, and its consume_status must be 1.
            assertEquals(Collections.singletonList(1), jdbcTemplate.queryForList(sql, Integer.class, holder.getMsgId(), holder.getBid()));
            // The appender's list is copied before streaming, because other threads may append to
            // it while it is read.
            assertTrue(new ArrayList<>(MQ_TOPIC.list).stream().map(ILoggingEvent::getFormattedMessage)
                    .anyMatch(l -> l.contains("mq_consume_record") && l.contains(holder.getMsgId()) && l.contains("GID_C_CONSUME")));
        } finally {
            mqConfig.getRecordDBTopics().clear();
        }
    }
}
