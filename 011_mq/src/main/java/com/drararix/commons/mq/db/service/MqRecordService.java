package com.drararix.commons.mq.db.service;

import com.drararix.commons.mq.db.dal.model.ArchMqMessageConsumeDO;
import com.drararix.commons.mq.db.dal.model.ArchMqMessageDO;

import java.util.List;

/**
 * Persistence contract for message send records, transaction-message state and consume records.
 */
public interface MqRecordService {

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
     * @param cid
     * @param partitionId
     */
     void doRecord(String topic, String tag, String key, String body, String bid, String traceId, Integer msgType, String groupId, String suffix, String msgId, String headers, Long cid, String partitionId);

    /**
     * 事务信息记录
     *  @param cid
     * @param bid
     * @param transactionId
     * @param status
     * @param businessType
     */
     void doRecord(Long cid, String bid, String transactionId, int status, Integer businessType);



    /**
     * 异步发送，记录消息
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
    void doRecord(String topic, String tag, String key, String body, String bid, String traceId, Integer msgType, String groupId, String suffix, String msgId, String headers, Long cid, String partitionId, Integer msgStatus, String description);

    /**
     * 批量异步发送，记录消息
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
     */
    void doBatchRecord(String topic, String tag, String traceId, Integer msgType, String groupId, String suffix,  String headers, Long cid,Integer msgStatus,String description,List<ArchMqMessageDO> msgs, String msgIds);

    /**
     * Returns rows affected. In the default implementation, 0 means no record is still pending for
     * the bid.
     */
    int updateMQMessage(String bid,String msgId,Integer msgStatus,String description);

    int updateMQMessageWithTrans(String bid,Integer msgStatus,String msgId);

    /**
     * Changes only records still at status 0. 0 means nothing matched.
     */
    int updateTransactionMessage(Long cid,String bid,int status,String transactionId);

    /**
     * Always overwrites status and counts one more check. The default implementation returns 0 on
     * failure instead of throwing.
     */
    int updateTransactionMessageCheckCount(Long cid, String bid, int status, String transactionId);

    /**
     * Deletes finished transaction records older than the given hours. Returns the count removed,
     * and 0 on failure in the default implementation.
     */
    int cleanTransactionMessages(int hours);

    /**
     * Records one consumption of a message. The default implementation fills in the consumer IP,
     * time and bid.
     */
    void doConsumeRecord(ArchMqMessageConsumeDO mqMessageDO);
}
