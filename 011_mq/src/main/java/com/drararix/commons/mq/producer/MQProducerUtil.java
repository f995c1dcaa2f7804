package com.drararix.commons.mq.producer;

import com.drararix.commons.mq.bean.ResultHolder;
import com.drararix.commons.mq.core.RocketMQSupport;

import java.util.List;

import org.apache.rocketmq.client.producer.RequestCallback;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.TransactionSendResult;

/**
 * Static facade in which every method only delegates to rocketMQSupport. setRocketMQSupport must
 * run before any send, or each call throws NullPointerException.
 */
public class MQProducerUtil {

    private static RocketMQSupport rocketMQSupport;

    /**
     * The field is static, so the last instance set here serves every caller in the JVM.
     */
    public static void setRocketMQSupport(RocketMQSupport rocketMQSupport) {
        MQProducerUtil.rocketMQSupport = rocketMQSupport;
    }

    /**
     * 同步发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param cid
     * @param timeout
     * @return
     * @throws Exception
     */
    public static ResultHolder requestMsgWithCid(String topic, String tag, Object o, Long cid, long timeout) throws Exception {
        // No partition (null) is passed, which makes this the unordered form of
        // requestOrderMsgWithCid.
        return rocketMQSupport.requestMsgWithCid(topic, tag, o, null, cid, timeout);
    }


    /**
     * 同步发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param cid
     * @param suffix
     * @param timeout
     * @return
     * @throws Exception
     */
    public static ResultHolder requestMsgWithSuffix(String topic, String tag, Object o, Long cid,String suffix, long timeout) throws Exception {
        // Same as requestMsgWithCid, with the suffix forwarded and no partition.
        return rocketMQSupport.requestMsgWithCid(topic, tag, o, null, cid,suffix, timeout);
    }


    /**
     * 同步顺序发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param timeout
     * @return
     * @throws Exception
     */
    public static ResultHolder requestOrderMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, long timeout) throws Exception {
        // Same support call as requestMsgWithCid, with the partitionId filled in.
        return rocketMQSupport.requestMsgWithCid(topic, tag, o, partitionId, cid, timeout);
    }

    /**
     * 同步顺序发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix
     * @param timeout
     * @return
     * @throws Exception
     */
    public static ResultHolder requestOrderMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid,String suffix, long timeout) throws Exception {
        return rocketMQSupport.requestMsgWithCid(topic, tag, o, partitionId, cid,suffix, timeout);
    }

    /**
     * 同步顺序发送请求消息
     * @param topic
     * @param tag
     * @param key
     * @param o
     * @param partitionId
     * @param cid
     * @param timeout
     * @return
     * @throws Exception
     */
    public static ResultHolder requestOrderMsgWithCid(String topic, String tag, String key, Object o, String partitionId, Long cid, long timeout) throws Exception {
        // The key overload passes a null suffix. The suffix overloads below pass the caller's
        // value.
        return rocketMQSupport.requestMsgWithCid(topic, tag, key, o, partitionId, cid, null, timeout);
    }

    /**
     * 异步发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param requestCallback
     * @param timeout
     */
    public static void asyncRequestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid, RequestCallback requestCallback, long timeout) throws Exception {
        rocketMQSupport.asyncRequestMsgWithCid(topic, tag, o, partitionId, cid, requestCallback, timeout);
    }

    /**
     * 异步发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param cid
     * @param requestCallback
     * @param timeout
     * @throws Exception
     */
    public static void asyncRequestMsgWithCid(String topic, String tag, Object o, Long cid, RequestCallback requestCallback, long timeout) throws Exception {
        rocketMQSupport.asyncRequestMsgWithCid(topic, tag, o, cid, requestCallback, timeout);
    }

    /**
     * 异步发送请求消息
     * @param topic
     * @param tag
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix
     * @param requestCallback
     * @param timeout
     * @throws Exception
     */
    public static void asyncRequestMsgWithCid(String topic, String tag, Object o, String partitionId, Long cid,String suffix, RequestCallback requestCallback, long timeout) throws Exception {
        rocketMQSupport.asyncRequestMsgWithCid(topic, tag, o, partitionId, cid, suffix,requestCallback, timeout);
    }

    /**
     * 异步发送请求消息
     * @param topic
     * @param tag
     * @param key
     * @param o
     * @param partitionId
     * @param cid
     * @param suffix
     * @param requestCallback
     * @param timeout
     * @throws Exception
     */
    public static void asyncRequestMsgWithCid(String topic, String tag, String key, Object o, String partitionId, Long cid,String suffix, RequestCallback requestCallback, long timeout) throws Exception {
        // The only async request form that forwards a key. The shorter overloads omit it.
        rocketMQSupport.asyncRequestMsgWithCid(topic, tag, key, o, partitionId, cid, suffix, requestCallback, timeout);
    }

    /**
     * 向RocketMQ多路复用类型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     */
    public static ResultHolder sendMessage(String topic, String tag, Object message) {
        // An empty key and a null partitionId make this the unordered form of sendOrderMsg.
        return rocketMQSupport.sendMessage(topic, tag, "", message, null);
    }

    /**
     * 向RocketMQ多路复用类型消息队列发消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     */
    public static ResultHolder sendMessage(String topic, String tag, String key, Object message) {
        // Same as sendMessage without a key, except the caller's key is kept.
        return rocketMQSupport.sendMessage(topic, tag, key, message, null);
    }

    /**
     * 向RocketMQ多路复用类型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     * @param cid
     */
    public static ResultHolder sendMsgWithCid(String topic, String tag, Object message, Long cid) {
        // A null partitionId marks an unordered send. The ordered form is sendOrderMsgWithCid.
        return rocketMQSupport.sendMsgWithCid(topic, tag, message, null, cid);
    }


    /**
     * 向RocketMQ多路复用类型消息队列发消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     * @param cid
     */
    public static ResultHolder sendMsgWithCid(String topic, String tag, String key, Object message, Long cid) {
        // The key overload forwards a null suffix.
        return rocketMQSupport.sendMsgWithCid(topic, tag, key, message, null, cid, null);
    }

    /**
     * 向RocketMQ多路复用类型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     * @param cid
     * @param suffix
     */
    public static ResultHolder sendMsgWithSuffix(String topic, String tag, Object message, Long cid, String suffix) {
        // The suffix is forwarded as given, with no partition.
        return rocketMQSupport.sendMsgWithCid(topic, tag, message, null, cid,suffix);
    }

    /**
     * 向RocketMQ顺序型消息队列发消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     * @param partitionId
     */
    public static ResultHolder sendOrderMsg(String topic, String tag, String key, Object message, String partitionId) {
        // The same support call as sendMessage, differing only in the partitionId.
        return rocketMQSupport.sendMessage(topic, tag, key, message, partitionId);
    }

    /**
     * 向RocketMQ顺序型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     * @param partitionId
     */
    public static ResultHolder sendOrderMsg(String topic, String tag, Object message, String partitionId) {
        // An empty key, matching sendMessage without a key.
        return rocketMQSupport.sendMessage(topic, tag, "", message, partitionId);
    }

    /**
     * 向RocketMQ顺序型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     * @param partitionId
     * @param cid
     */
    public static ResultHolder sendOrderMsgWithCid(String topic, String tag, Object message, String partitionId, Long cid) {
        return rocketMQSupport.sendMsgWithCid(topic, tag, message, partitionId, cid);
    }

    /**
     * 向RocketMQ顺序型消息队列发消息
     * @param topic
     * @param tag
     * @param message
     * @param partitionId
     * @param cid
     * @param suffix
     */
    public static ResultHolder sendOrderMsgWithCid(String topic, String tag, Object message, String partitionId, Long cid,String suffix) {
        return rocketMQSupport.sendMsgWithCid(topic, tag, message, partitionId, cid, suffix);
    }

    /**
     * 向RocketMQ顺序型消息队列发消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     * @param partitionId
     * @param cid
     */
    public static ResultHolder sendOrderMsgWithCid(String topic, String tag, String key, Object message, String partitionId, Long cid) {
        // The key overload forwards a null suffix, as sendMsgWithCid with a key does.
        return rocketMQSupport.sendMsgWithCid(topic, tag, key, message, partitionId, cid, null);
    }

    /**
     * 发送事务型消息
     * @param topic
     * @param tag
     * @param message
     * @param bid
     * @param cid
     * @return
     */
    public static TransactionSendResult sendTransMsg(String topic, String tag, Object message, String bid, Long cid) {
        // A null key and an empty suffix. The bid and cid are sent with the message.
        return rocketMQSupport.sendMessageInTransaction(topic, tag, null, message, bid, cid,"");
    }

    /**
     * 发送事务型消息
     * @param topic
     * @param tag
     * @param message
     * @param bid
     * @param cid
     * @param suffix
     * @return
     */
    public static TransactionSendResult sendTransMsg(String topic, String tag, Object message, String bid, Long cid,String suffix) {
        // A null key. The suffix is forwarded as given.
        return rocketMQSupport.sendMessageInTransaction(topic, tag, null, message, bid, cid, suffix);
    }

    /**
     * 发送事务型消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     * @param bid
     * @param cid
     * @return
     */
    public static TransactionSendResult sendTransMsg(String topic, String tag, String key, Object message, String bid, Long cid) {
        // An empty suffix, not null, matching the other transactional overloads without a suffix.
        return rocketMQSupport.sendMessageInTransaction(topic, tag, key, message, bid, cid,"");
    }

    /**
     * 发送事务型消息
     */
    public static TransactionSendResult sendTransMsg(String topic, String tag, String key, Object message, String bid, Long cid,String suffix) {
        return rocketMQSupport.sendMessageInTransaction(topic, tag, key, message, bid, cid, suffix);
    }

    /**
     * 发送事务型消息
     * @param topic
     * @param tag
     * @param key
     * @param message
     * @param bid
     * @param cid
     * @return
     */
    public static TransactionSendResult sendTransMsg(String topic, String tag, String key, Object message, String bid, Long cid,String suffix,Integer businessType) {
        // The only overload that forwards businessType. All the others use the support's shorter
        // signature.
        return rocketMQSupport.sendMessageInTransaction(topic, tag, key, message, bid, cid, suffix, businessType);
    }


    /**
     * 发送单向消息
     * @param topic
     * @param tag
     * @param message
     */
    public static void sendOneWayMessage(String topic, String tag, Object message) {
        // The only send without a cid, and it returns nothing to the caller.
        rocketMQSupport.sendOneWayMessage(topic, tag, message);
    }

    /**
     * 批量发送消息
     * @param topic
     * @param tag
     * @param messages
     * @param cid
     * @return
     */
    public static ResultHolder sendBatchMsgWithCid(String topic, String tag, List<?> messages, Long cid) {
        // An empty suffix. The list is sent in one support call.
        return rocketMQSupport.sendBatchMessage(topic, tag, messages, cid, "");
    }

    /**
     * 批量发送消息
     * @param topic
     * @param tag
     * @param messages
     * @param cid
     * @param suffix
     * @return
     */
    public static ResultHolder sendBatchMsgWithSuffix(String topic, String tag, List<?> messages, Long cid,String suffix) {
        return rocketMQSupport.sendBatchMessage(topic, tag, messages, cid, suffix);
    }

    /**
     * 延迟消息队列
     * @param topic
     * @param tag
     * @param message
     * @param cid
     * @return
     */
    public static ResultHolder sendDelayMsgWithCid(String topic, String tag, Object message, Long cid, Integer delayLevel) {
        // The delayLevel is passed through unchanged, with an empty suffix.
        return rocketMQSupport.sendDelayMessage(topic, tag, message, cid, delayLevel, "");
    }

    /**
     * 延迟消息队列
     * @param topic
     * @param tag
     * @param message
     * @param cid
     * @param suffix
     * @return
     */
    public static ResultHolder sendDelayMsgWithSuffix(String topic, String tag, Object message, Long cid, Integer delayLevel,String suffix) {
        // The suffix is forwarded as given. Otherwise this is the same as sendDelayMsgWithCid.
        return rocketMQSupport.sendDelayMessage(topic, tag, message, cid, delayLevel, suffix);
    }

    /**
     * 顺序异步发送消息
     * @param topic
     * @param tag
     * @param message
     * @param partitionId
     * @param cid
     * @param sendCallback
     * @param timeout
     * @throws Exception
     */
    public static void asyncSendMsgWithCid(String topic, String tag, Object message, String partitionId, Long cid, SendCallback sendCallback, long timeout) throws Exception {
        // The only async plain-send overload, taking neither a key nor a suffix.
        rocketMQSupport.asyncSendMsgWithCid(topic, tag, message, partitionId, cid, sendCallback, timeout);
    }
}
