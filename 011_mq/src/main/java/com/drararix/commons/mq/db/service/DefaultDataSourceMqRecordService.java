/*
 * Implements MqRecordService by building data objects and writing them through the two DAOs. The
 * message-record methods stamp each row with this host's address, the current time, the configured
 * env, retry count 0 and lock version 0. They also enforce mqConfig's maximum body length: a
 * message already sent is truncated, and any other message is rejected with BizException. The
 * update methods pass through the DAOs' status-0 guards and return the affected row count. The
 * check-count update and the clean-up catch every Throwable and return 0 instead of throwing.
 */
package com.drararix.commons.mq.db.service;

import com.drararix.commons.core.util.BidUtils;
import com.drararix.commons.ex.BizException;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.cons.MsgCons;
import com.drararix.commons.mq.db.dal.dao.ArchMQMessageDao;
import com.drararix.commons.mq.db.dal.dao.TransactionMessageDao;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageConsumeDO;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;
import com.drararix.commons.mq.db.dal.model.TransactionMessageDO;
import com.drararix.commons.mq.utils.HostInfo;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultDataSourceMqRecordService implements MqRecordService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDataSourceMqRecordService.class);

    /**
     * Source of the maximum body length, the env stored on every message row, and the database
     * name used by the clean-up.
     */
    @Autowired
    private MqConfig mqConfig;

    @Autowired
    private ArchMQMessageDao mqMessageDao;

    @Autowired
    private TransactionMessageDao transactionMessageDao;

    /**
     * 消息记录
     *
     * @param topic
     * @param tag
     * @param key
     * @param body
     * @param bid
     * @param traceId
     * @param msgType
     * @param groupId
     * @param suffix
     * @param msgId
     * @param cid
     * @param partitionId
     */
    @Override
    public void doRecord(String topic, String tag, String key, String body, String bid, String traceId, Integer msgType, String groupId, String suffix, String msgId, String headers, Long cid, String partitionId) {
        ArchMqMessageDO mqMessageDO = new ArchMqMessageDO();
        // length() counts UTF-16 chars, not bytes. A null body fails here with a
        // NullPointerException before anything is written.
        int len = body.length();
        // The check is strictly greater. With a limit of 10, a 10-char body is accepted and an
        // 11-char body is rejected.
        if (len > mqConfig.getMaxBodyLegnth()) {
            throw new BizException("send mq exception, msg body too large, exceed " + mqConfig.getMaxBodyLegnth());
        }
        // Every row written by this class gets type 1.
        mqMessageDO.setType(1);
        mqMessageDO.setBody(body);
        mqMessageDO.setTopic(topic);
        mqMessageDO.setTag(tag);
        mqMessageDO.setBizId(key);
        mqMessageDO.setMsgType(msgType);
        // bornIp comes from the HostInfo singleton and bornTime from this JVM's clock, not the
        // database's.
        mqMessageDO.setBornIp(HostInfo.getSingleton().getAddress());
        mqMessageDO.setBornTime(LocalDateTime.now());
        mqMessageDO.setGroupId(groupId);
        mqMessageDO.setMsgId(msgId);
        mqMessageDO.setMsgStatus(MsgCons.WAITING_SEND);
        mqMessageDO.setRetryTimes(0);
        mqMessageDO.setSuffix(suffix);
        mqMessageDO.setTraceId(traceId);
        mqMessageDO.setEnv(mqConfig.getEnv());
        mqMessageDO.setBid(bid);
        mqMessageDO.setHeaders(headers);
        mqMessageDO.setCid(cid);
        mqMessageDO.setLockVersion(0);
        mqMessageDO.setPartitionId(partitionId);

        // Any DAO exception propagates. A zero row count is turned into BizException so the caller
        // never assumes the row exists.
        int cnt = mqMessageDao.insert(mqMessageDO);
        if (cnt == 0) throw new BizException("send mq exception, insert ex");
    }

    /**
     * 记录事务消息
     *
     * @param cid
     * @param bid
     * @param transactionId
     * @param status
     * @param businessType
     */
    @Override
    public void doRecord(Long cid, String bid, String transactionId, int status, Integer businessType) {
        TransactionMessageDO transactionMessageDO = new TransactionMessageDO();
        transactionMessageDO.setCid(cid);
        transactionMessageDO.setBid(bid);
        transactionMessageDO.setTransactionId(transactionId);
        transactionMessageDO.setStatus(status);
        transactionMessageDO.setBusinessType(businessType);
        // The returned row count is discarded, so only an exception from the DAO reaches the
        // caller.
        transactionMessageDao.insert(transactionMessageDO);

    }

    /**
     * 异步发送，记录消息
     *
     * @param topic
     * @param tag
     * @param key
     * @param body
     * @param bid
     * @param traceId
     * @param msgType
     * @param groupId
     * @param suffix
     * @param msgId
     * @param headers
     * @param cid
     * @param partitionId
     * @param msgStatus
     * @param description
     */
    @Override
    public void doRecord(String topic, String tag, String key, String body, String bid, String traceId, Integer msgType, String groupId, String suffix, String msgId, String headers, Long cid, String partitionId, Integer msgStatus, String description) {
        // A null msgStatus fails on intValue() below with a NullPointerException.
        int len = body.length();
        ArchMqMessageDO mqMessageDO = new ArchMqMessageDO();
        if (msgStatus.intValue() == MsgCons.SENDED.intValue()) {
            // 已发送的消息超长时截断后存储
            if (len > mqConfig.getMaxBodyLegnth()) {
                // Keeps the first limit chars and appends "...". With a limit of 10, a 15-char
                // body is stored as 13 chars, so stored sent bodies can exceed the limit by 3.
                body = StringUtils.substring(body, 0, mqConfig.getMaxBodyLegnth()) + "...";
            }
        } else {
            // Any status other than SENDED keeps the strict rule of the first doRecord and refuses
            // to store an oversized body.
            if (len > mqConfig.getMaxBodyLegnth()) {
                throw new BizException("send mq exception, msg body too large, exceed " + mqConfig.getMaxBodyLegnth());
            }
        }
        mqMessageDO.setType(1);
        mqMessageDO.setBody(body);
        mqMessageDO.setTopic(topic);
        mqMessageDO.setTag(tag);
        mqMessageDO.setBizId(key);
        mqMessageDO.setMsgType(msgType);
        mqMessageDO.setBornIp(HostInfo.getSingleton().getAddress());
        mqMessageDO.setBornTime(LocalDateTime.now());
        mqMessageDO.setGroupId(groupId);
        mqMessageDO.setMsgId(msgId);
        mqMessageDO.setMsgStatus(msgStatus);
        mqMessageDO.setRetryTimes(0);
        mqMessageDO.setSuffix(suffix);
        mqMessageDO.setTraceId(traceId);
        mqMessageDO.setEnv(mqConfig.getEnv());
        mqMessageDO.setBid(bid);
        mqMessageDO.setHeaders(headers);
        mqMessageDO.setCid(cid);
        mqMessageDO.setLockVersion(0);
        mqMessageDO.setPartitionId(partitionId);
        mqMessageDO.setMsgId(msgId);
        mqMessageDO.setDescription(description);
        int cnt = mqMessageDao.insert(mqMessageDO);
        if (cnt == 0) throw new BizException("send mq exception, insert ex");

    }

    /**
     * 批量异步发送，记录消息
     *
     * @param topic
     * @param tag
     * @param traceId
     * @param msgType
     * @param groupId
     * @param suffix
     * @param headers
     * @param cid
     * @param msgStatus
     * @param description
     * @param msgs
     * @param msgIds
     */
    @Override
    public void doBatchRecord(String topic, String tag, String traceId, Integer msgType, String groupId, String suffix, String headers, Long cid, Integer msgStatus, String description, List<ArchMqMessageDO> msgs, String msgIds) {
        // StringUtils.split gives null for a null input, and adjacent commas count as one
        // separator, so "a,,b" yields 2 ids.
        String[] msgIdArr = StringUtils.split(msgIds, ",");

        // A count mismatch marks the whole batch SENDFAILURE, so no message is stored with another
        // message's id. For example, 3 messages with "id1,id2" gives 3 rows, all with description
        // "send failure,!=". A SENDED batch without ids counts as a mismatch, too.
        if ((StringUtils.isNotBlank(msgIds) || msgStatus.intValue() == MsgCons.SENDED.intValue())
                && (msgIdArr == null || msgIdArr.length != msgs.size())) {
            // Overwriting the parameters makes every row in the loop take SENDFAILURE and this
            // description instead of the caller's values.
            msgStatus = MsgCons.SENDFAILURE;
            description = "send failure,!=";
            logger.error("send mq exception, msgs.size not equal msgIdArr.length, msgIds:{}", msgIds);
        }

        // Mutates the caller's objects in place and then inserts that same list. bid, bizId and
        // body come from the caller, and msgId does too unless the batch is SENDED.
        for (int i = 0; i < msgs.size(); i++) {
            ArchMqMessageDO mqMessageDO = msgs.get(i);
            int len = mqMessageDO.getBody().length();
            if (msgStatus.intValue() == MsgCons.SENDED.intValue()) {
                // Indexing is in range: a SENDED status survives the check above only when
                // msgIdArr is non-null and has exactly msgs.size() entries.
                mqMessageDO.setMsgId(msgIdArr[i]);
                if (len > mqConfig.getMaxBodyLegnth()) {
                    mqMessageDO.setBody(StringUtils.substring(mqMessageDO.getBody(), 0, mqConfig.getMaxBodyLegnth()) + "...");
                }
            } else {
                // The throw happens before insertList, so one oversized body in a non-SENDED batch
                // leaves the whole batch unwritten, including a batch just downgraded to
                // SENDFAILURE.
                if (len > mqConfig.getMaxBodyLegnth()) {
                    throw new BizException("send mq exception, msg body too large, exceed " + mqConfig.getMaxBodyLegnth());
                }
            }
            mqMessageDO.setType(1);
            mqMessageDO.setTopic(topic);
            mqMessageDO.setTag(tag);
            mqMessageDO.setMsgType(msgType);
            mqMessageDO.setBornIp(HostInfo.getSingleton().getAddress());
            mqMessageDO.setBornTime(LocalDateTime.now());
            mqMessageDO.setGroupId(groupId);
            mqMessageDO.setMsgStatus(msgStatus);
            mqMessageDO.setRetryTimes(0);
            mqMessageDO.setSuffix(suffix);
            mqMessageDO.setTraceId(traceId);
            mqMessageDO.setEnv(mqConfig.getEnv());
            mqMessageDO.setHeaders(headers);
            mqMessageDO.setCid(cid);
            mqMessageDO.setLockVersion(0);
            mqMessageDO.setDescription(description);
        }

        // The rows are written in one statement, and a zero count raises BizException.
        int cnt = mqMessageDao.insertList(msgs);
        if (cnt == 0) throw new BizException("send mq exception, insert ex");
    }


    @Override
    public int updateMQMessage(String bid, String msgId, Integer msgStatus, String description) {

        ArchMqMessageDO mqMessageDO = new ArchMqMessageDO();
        mqMessageDO.setBid(bid);
        mqMessageDO.setMsgStatus(msgStatus);
        mqMessageDO.setMsgId(msgId);
        mqMessageDO.setDescription(description);
        return mqMessageDao.update(mqMessageDO);

    }

    @Override
    public int updateMQMessageWithTrans(String bid, Integer msgStatus, String msgId) {
        ArchMqMessageDO mqMessageDO = new ArchMqMessageDO();
        mqMessageDO.setBid(bid);
        mqMessageDO.setMsgStatus(msgStatus);
        mqMessageDO.setMsgId(msgId);
        return mqMessageDao.updateWithTrans(mqMessageDO);
    }




    /**
     * 事务消息记录
     *
     * @param cid
     * @param bid
     * @param status
     * @param transactionId
     */
    @Override
    public int updateTransactionMessage(Long cid, String bid, int status, String transactionId) {
        TransactionMessageDO transactionMessageDO = new TransactionMessageDO();
        transactionMessageDO.setCid(cid);
        transactionMessageDO.setBid(bid);
        transactionMessageDO.setStatus(status);
        transactionMessageDO.setTransactionId(transactionId);
        return transactionMessageDao.update(transactionMessageDO);
    }

    @Override
    public int updateTransactionMessageCheckCount(Long cid, String bid, int status, String transactionId) {
        TransactionMessageDO transactionMessageDO = new TransactionMessageDO();
        transactionMessageDO.setCid(cid);
        transactionMessageDO.setBid(bid);
        transactionMessageDO.setStatus(status);
        transactionMessageDO.setTransactionId(transactionId);

        int count = 0;
        try {
            count = transactionMessageDao.updateStatusAndCheckCount(transactionMessageDO);
            logger.info("updateTransactionMessageCheckCount updated {} records, cid: {}, bid: {}, txId: {}", count, cid, bid, transactionId);
        } catch (Throwable e) {
            logger.error("updateTransactionMessageCheckCount update failed, cid: {}, bid: {}, txId: {}, error: {}", cid, bid, transactionId, e.getStackTrace());
        }
        return count;
    }

    @Override
    public int cleanTransactionMessages(int hours) {
        // With hours = 24 at 10:00, this deletes rows created before 10:00 the previous day whose
        // status is not 0.
        LocalDateTime beforeTime = LocalDateTime.now().minusHours(hours);
        int count = 0;
        try {
            String txMessageDb = mqConfig.getTxMessageDb();
            // The configured value "db" is passed as null, so no database name is placed into the
            // DAO's hint.
            if ("db".equals(txMessageDb)) {
                txMessageDb = null;
            }
            count = transactionMessageDao.clean(txMessageDb, beforeTime);
        } catch (Throwable t) {
            logger.error("delete tx messages error: {}, {}", t.getMessage(), t.getStackTrace());
        }
        return count;

    }

    @Override
    public void doConsumeRecord(ArchMqMessageConsumeDO mqMessageDO){
        mqMessageDO.setConsumerIp(HostInfo.getSingleton().getAddress());
        mqMessageDO.setConsumeTime(LocalDateTime.now());
        mqMessageDO.setLockVersion(0);
        mqMessageDO.setBid(BidUtils.bid(MsgCons.MQ_GEN_BID__NUM));
        int cnt = mqMessageDao.insertConsume(mqMessageDO);
        if (cnt == 0) throw new BizException("send mq exception, insert ex");
    }

}
