/*
 * Decides the fate of RocketMQ half messages. executeLocalTransaction answers UNKNOWN every time,
 * so the decision always comes from the broker's later checkLocalTransaction callback. That
 * callback reads cid, bid and traceId from the user properties and the transaction id from the
 * headers. It then asks MqRecordService to update the stored record's check count. It commits when
 * a row was updated and otherwise answers UNKNOWN, so the broker checks again. Each outcome that
 * is decided is also reported through KafkaNoticeSupport.doCommit.
 */
package com.drararix.commons.mq.listener;

import com.drararix.commons.mq.annotation.MQTransactionListener;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQLocalTransactionListener;
import com.drararix.commons.mq.core.RocketMQLocalTransactionState;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;

/**
 * Receives local-transaction callbacks for half messages sent under the transactional producer
 * group, the same one MqConfig.getTxProducerGroup() gives the sends and commits.
 */
@MQTransactionListener(txProducerGroup = "${commons.mq.producer.group}_tx")
public class TransactionListenerImpl implements RocketMQLocalTransactionListener {
    private static final Logger logger = LoggerFactory.getLogger(TransactionListenerImpl.class);

    @Autowired
    private MqRecordService mqRecordService;
    @Autowired
    private KafkaNoticeSupport kafkaNoticeSupport;

    @Override
    public RocketMQLocalTransactionState executeLocalTransaction(Message msg, Object arg) {
        if (logger.isDebugEnabled()) {
            logger.debug("mq message, executeLocalTransaction");
        }
        return RocketMQLocalTransactionState.UNKNOWN;
    }

    @Override
    public RocketMQLocalTransactionState checkLocalTransaction(Message msg) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("mq message, checkLocalTransaction start, msg:{}", JsonUtil.toJson(msg));
            }
            // Without the PROPERTIES header there is no cid or bid to look up. In that case the
            // message is rolled back instead of being checked again.
            Map<String, String> map = (Map<String, String>)msg.getHeaders().get("PROPERTIES", HashMap.class);
            if (map == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("mq message, checkLocalTransaction rollback");
                }
                return RocketMQLocalTransactionState.ROLLBACK;
            }
            String cid = map.get("USERS_cid");
            String bid = map.get("USERS_bid");
            String traceId = map.get("USERS_traceId");
            String msgId = msg.getHeaders().get("TRANSACTION_ID", String.class);
            String topic = msg.getHeaders().get("TOPIC", String.class);
            // The sender's trace id is placed in the MDC so that every log line written during
            // this check carries it.
            MDC.put("traceId", traceId);
            // A missing or non-numeric cid makes parseLong throw. The catch block turns that into
            // UNKNOWN, so the broker will check again.
            Long longCid = Long.parseLong(cid);
            // A positive count leads to COMMIT. A count of zero means no matching record was
            // updated, and the result is UNKNOWN.
            int cnt = mqRecordService.updateTransactionMessageCheckCount(longCid, bid, 2, msgId);
            if (cnt > 0) {
                if (logger.isInfoEnabled()) {
                    logger.info("mq message, checkLocalTransaction success, message: {}", JsonUtil.toJson(msg));
                }
                // The notice is sent before returning. If doCommit throws, the catch block answers
                // UNKNOWN instead of COMMIT.
                kafkaNoticeSupport.doCommit(bid, topic, msgId, LocalTransactionState.COMMIT_MESSAGE.name(),"");
                return RocketMQLocalTransactionState.COMMIT;
            }
            logger.warn("mq message, checkLocalTransaction unknown, message: {}", JsonUtil.toJson(msg));
            kafkaNoticeSupport.doCommit(bid, topic, msgId, LocalTransactionState.UNKNOW.name(),"");
            return RocketMQLocalTransactionState.UNKNOWN;
        } catch (Throwable t) {
            // Any failure lands here and gives UNKNOWN, including a failure in logging or in the
            // notice. Only a missing PROPERTIES header produces ROLLBACK.
            logger.warn("mq message, checkLocalTransaction error, message: {}, error:{}", JsonUtil.toJson(msg), t.getStackTrace());
            return RocketMQLocalTransactionState.UNKNOWN;
        } finally {
            // The broker's callback thread is pooled, so the trace does not stay on it.
            MDC.remove("traceId");
        }
    }
}
