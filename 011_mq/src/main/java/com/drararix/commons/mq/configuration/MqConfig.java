/*
 * Holds the messaging module's settings. Most fields bind through setters from properties under
 * commons.mq, while producer groups, environment, default language and transaction-record settings
 * come from @Value placeholders. The transaction and reply producer groups are derived once from
 * commons.mq.producer.group by appending _tx and _reply. Collections start empty and numeric
 * fields carry defaults, but many String fields have none and stay null unless configured. Getters
 * return the stored objects themselves, so callers share one mutable instance.
 */
package com.drararix.commons.mq.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding lets keys like commons.mq.max-reconsume-times or commons.mq.maxReconsumeTimes
 * fill the matching setter. Several numeric-looking settings are typed String, so consumers must
 * parse them and handle null.
 */
@ConfigurationProperties(prefix = "commons.mq")
public class MqConfig {
    /**
     * 阿里云ONS账号AccessKey
     */
    private String accessKey;
    /**
     * 阿里云ONS账号Secret
     */
    private String secretKey;
    /**
     * 阿里云ONS的地址
     */
    private String onsAddr;
    /**
     * rocketmq NameServer地址
     */
    private String nameServAddr;
    /**
     * 消费模式：CLUSTERING：集群消费；BROADCASTING：广播消费
     */
    private String messageModel;
    /**
     * Kept as text rather than boolean and has no default, so it is null unless
     * commons.mq.vip-channel-enabled is set.
     */
    private String vipChannelEnabled;
    /**
     * 消费线程数
     */
    private String consumeThreadNums = "4";
    /**
     * 消费者端的线程池最大线程数
     */
    private Integer consumeThreadMaxNum = 8;
    /**
     * Defaults to 16 when no value is bound.
     */
    private Integer maxReconsumeTimes = 16;
    /**
     * Text with no default; no unit is fixed here, and it is null unless configured.
     */
    private String consumeTimeout;
    /**
     * 设置消息发送超时时间，单位：毫秒。
     */
    private String sendMsgTimeoutMillis;
    /**
     * 设置事务消息回查超时时间，单位：毫秒。
     */
    private Integer sendTxMsgTimeoutMillis = 10000;

    /**
     * Defaults to 10000 milliseconds, ten seconds, the same as the transaction-check timeout
     * default above.
     */
    private Integer replyMsgTimeoutMillis = 10000;


    /**
     * 设置事务消息回查时间
     */
    private String checkImmunityTimeInSeconds;

    /**
     * Single suffix with no default, separate from suffixMap below, which holds keyed entries.
     */
    private String suffix;

    /**
     * 关闭开关
     */
    private String isClose;

    /**
     * 消费者Id
     */
    private String consumerId;

    /**
     * 生产者分组
     */
    @Value("${commons.mq.producer.group}")
    private String producerGroup;

    /**
     * 事务生产者分组
     */
    @Value("${commons.mq.producer.group}_tx")
    private String txProducerGroup;
    /**
     * 回复生产者分组
     */
    @Value("${commons.mq.producer.group}_reply")
    private String replyProducerGroup;
    /**
     * 日志是否关闭开关【默认0开启，1关闭】
     */
    private Integer isCloseLog = 0;
    /**
     * 消费者分组
     */
    private List<String> consumerGroup;
    /**
     * 是否启用 kafka消息的精准一次消费 false：不启用；true：启用
     */
    private boolean exactlyOnce = false;
    /**
     * Starts as an empty map rather than null, so lookups work before anything is bound; entries
     * bind from keys like commons.mq.topic-config.someKey=value.
     */
    private Map<String, String> topicConfig = new HashMap<>();
    /**
     * Starts empty like topicConfig and is filled from commons.mq.suffix-map.<key> entries.
     */
    private Map<String, String> suffixMap = new HashMap<>();

    /**
     * 消息体的最大长度，默认50000
     */
    private Integer maxBodyLegnth = 50000;

    /**
     * The placeholder has no default, so the commons.env property must be defined or injection of
     * this field fails.
     */
    @Value("${commons.env}")
    private String env;

    /**
     * Falls back to zh_CN when commons.web.default_language is absent.
     */
    @Value("${commons.web.default_language:zh_CN}")
    private String defaultLanguage;


    /**
     * Listener pool core size defaults to 1; the maximum below defaults to 2.
     */
    private Integer listenerCorePoolSize = 1;
    private Integer listenerMaximumPoolSize = 2;
    /**
     * 需要存DB的topic
     */
    private Set<String> recordDBTopics = new HashSet<>();

    /**
     * 限流开关 0:不启用 1:启用
     */
    private Integer isRateLimited = 0;
    /**
     * 生产者Qps开关，Topic范围 0:不启用 1:启用
     */
    private Integer producerRateLimited = 0;
    /**
     * 生产者Qps：Topic为key 对应的qps值为value
     */
    private Map<String, Double> topicQpsMap = new HashMap<>();

    /**
     * 消费者Qps默认设置为：10000
     */
    private double consumeQps = 10000;

    /**
     * 阻塞当前队列的时间默认为：5000毫秒
     */
    private long suspendCurrentQueueTimeMillis = 5000;
    /**
     * 一次批量消费的最大数量
     */
    private Integer consumeMessageBatchMaxSize;
    /**
     * 客户端一次从服务器端拉取消息的最大数
     */
    private Integer pullBatchSize;


    /**
     * Read from commons.mq.tx-check-times with a default of 15, but held as a String, so a value
     * such as 20 reaches callers as the text 20 and must be parsed.
     */
    @Value("${commons.mq.tx-check-times:15}")
    private String checkTimes;


    /**
     * Converted to int at injection with a default of 3; a non-numeric property value makes
     * injection fail.
     */
    @Value("${commons.mq.tx-record-retentionhours:3}")
    private int txMessageRetentionHours;

    /**
     * Defaults to the text db when commons.mq.tx-record-db is absent.
     */
    @Value("${commons.mq.tx-record-db:db}")
    private String txMessageDb;

    /**
     * 异步消费超时时间MINUTES
     */
    private Integer asyncTimeout = 5;


    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getOnsAddr() {
        return onsAddr;
    }

    public String getNameServAddr() {
        return nameServAddr;
    }

    public String getMessageModel() {
        return messageModel;
    }

    public String getVipChannelEnabled() {
        return vipChannelEnabled;
    }

    /**
     * Returns text with a default of 4, while the maximum below is an Integer defaulting to 8;
     * parse it before comparing the two.
     */
    public String getConsumeThreadNums() {
        return consumeThreadNums;
    }

    public Integer getConsumeThreadMaxNum() {
        return consumeThreadMaxNum;
    }

    public Integer getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public String getConsumeTimeout() {
        return consumeTimeout;
    }

    public String getSendMsgTimeoutMillis() {
        return sendMsgTimeoutMillis;
    }

    public Integer getSendTxMsgTimeoutMillis() {
        return sendTxMsgTimeoutMillis;
    }

    public Integer getReplyMsgTimeoutMillis() {
        return replyMsgTimeoutMillis;
    }

    public String getCheckImmunityTimeInSeconds() {
        return checkImmunityTimeInSeconds;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Raw switch text, null unless configured; its accepted values are not checked here.
     */
    public String getIsClose() {
        return isClose;
    }

    public String getConsumerId() {
        return consumerId;
    }

    /**
     * Resolved from commons.mq.producer.group, which has no default, so that property must be set.
     */
    public String getProducerGroup() {
        return producerGroup;
    }

    /**
     * For a producer group orderGroup this returns orderGroup_tx.
     */
    public String getTxProducerGroup() {
        return txProducerGroup;
    }

    /**
     * For a producer group orderGroup this returns orderGroup_reply.
     */
    public String getReplyProducerGroup() {
        return replyProducerGroup;
    }

    public Integer getIsCloseLog() {
        return isCloseLog;
    }

    /**
     * Has no initializer, so it is null unless commons.mq.consumer-group is bound; callers
     * iterating it need a null check.
     */
    public List<String> getConsumerGroup() {
        return consumerGroup;
    }

    public boolean isExactlyOnce() {
        return exactlyOnce;
    }

    /**
     * Returns the stored map itself, so a caller's put or remove changes what every other reader
     * of this config sees.
     */
    public Map<String, String> getTopicConfig() {
        return topicConfig;
    }

    public Map<String, String> getSuffixMap() {
        return suffixMap;
    }

    /**
     * Defaults to 50000; the name's spelling is part of the bound key, commons.mq.max-body-legnth.
     */
    public Integer getMaxBodyLegnth() {
        return maxBodyLegnth;
    }

    public String getEnv() {
        return env;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public Integer getListenerCorePoolSize() {
        return listenerCorePoolSize;
    }

    public Integer getListenerMaximumPoolSize() {
        return listenerMaximumPoolSize;
    }

    /**
     * Live set, empty by default; membership is an exact string match on the topic name.
     */
    public Set<String> getRecordDBTopics() {
        return recordDBTopics;
    }

    public Integer getIsRateLimited() {
        return isRateLimited;
    }

    public Integer getProducerRateLimited() {
        return producerRateLimited;
    }

    /**
     * Empty by default, so a topic without an entry has no QPS value here and get returns null for
     * it.
     */
    public Map<String, Double> getTopicQpsMap() {
        return topicQpsMap;
    }

    public double getConsumeQps() {
        return consumeQps;
    }

    public long getSuspendCurrentQueueTimeMillis() {
        return suspendCurrentQueueTimeMillis;
    }

    /**
     * Null unless configured, so unboxing it into an int without a check throws
     * NullPointerException.
     */
    public Integer getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    /**
     * Also null unless configured.
     */
    public Integer getPullBatchSize() {
        return pullBatchSize;
    }

    /**
     * String form of the check count, default 15.
     */
    public String getCheckTimes() {
        return checkTimes;
    }

    public int getTxMessageRetentionHours() {
        return txMessageRetentionHours;
    }

    public String getTxMessageDb() {
        return txMessageDb;
    }

    public Integer getAsyncTimeout() {
        return asyncTimeout;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setOnsAddr(String onsAddr) {
        this.onsAddr = onsAddr;
    }

    public void setNameServAddr(String nameServAddr) {
        this.nameServAddr = nameServAddr;
    }

    public void setMessageModel(String messageModel) {
        this.messageModel = messageModel;
    }

    public void setVipChannelEnabled(String vipChannelEnabled) {
        this.vipChannelEnabled = vipChannelEnabled;
    }

    public void setConsumeThreadNums(String consumeThreadNums) {
        this.consumeThreadNums = consumeThreadNums;
    }

    public void setConsumeThreadMaxNum(Integer consumeThreadMaxNum) {
        this.consumeThreadMaxNum = consumeThreadMaxNum;
    }

    public void setMaxReconsumeTimes(Integer maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public void setConsumeTimeout(String consumeTimeout) {
        this.consumeTimeout = consumeTimeout;
    }

    public void setSendMsgTimeoutMillis(String sendMsgTimeoutMillis) {
        this.sendMsgTimeoutMillis = sendMsgTimeoutMillis;
    }

    public void setSendTxMsgTimeoutMillis(Integer sendTxMsgTimeoutMillis) {
        this.sendTxMsgTimeoutMillis = sendTxMsgTimeoutMillis;
    }

    public void setReplyMsgTimeoutMillis(Integer replyMsgTimeoutMillis) {
        this.replyMsgTimeoutMillis = replyMsgTimeoutMillis;
    }

    public void setCheckImmunityTimeInSeconds(String checkImmunityTimeInSeconds) {
        this.checkImmunityTimeInSeconds = checkImmunityTimeInSeconds;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setIsClose(String isClose) {
        this.isClose = isClose;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    /**
     * Changes only producerGroup; the _tx and _reply groups were derived at injection and keep the
     * old name.
     */
    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public void setTxProducerGroup(String txProducerGroup) {
        this.txProducerGroup = txProducerGroup;
    }

    public void setReplyProducerGroup(String replyProducerGroup) {
        this.replyProducerGroup = replyProducerGroup;
    }

    public void setIsCloseLog(Integer isCloseLog) {
        this.isCloseLog = isCloseLog;
    }

    public void setConsumerGroup(List<String> consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public void setExactlyOnce(boolean exactlyOnce) {
        this.exactlyOnce = exactlyOnce;
    }

    /**
     * Replacing the map with null drops the empty-map default, so getTopicConfig can then return
     * null.
     */
    public void setTopicConfig(Map<String, String> topicConfig) {
        this.topicConfig = topicConfig;
    }

    public void setSuffixMap(Map<String, String> suffixMap) {
        this.suffixMap = suffixMap;
    }

    public void setMaxBodyLegnth(Integer maxBodyLegnth) {
        this.maxBodyLegnth = maxBodyLegnth;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setListenerCorePoolSize(Integer listenerCorePoolSize) {
        this.listenerCorePoolSize = listenerCorePoolSize;
    }

    public void setListenerMaximumPoolSize(Integer listenerMaximumPoolSize) {
        this.listenerMaximumPoolSize = listenerMaximumPoolSize;
    }

    /**
     * A null argument likewise leaves getRecordDBTopics returning null.
     */
    public void setRecordDBTopics(Set<String> recordDBTopics) {
        this.recordDBTopics = recordDBTopics;
    }

    public void setIsRateLimited(Integer isRateLimited) {
        this.isRateLimited = isRateLimited;
    }

    public void setProducerRateLimited(Integer producerRateLimited) {
        this.producerRateLimited = producerRateLimited;
    }

    /**
     * The same null caveat applies to the QPS map.
     */
    public void setTopicQpsMap(Map<String, Double> topicQpsMap) {
        this.topicQpsMap = topicQpsMap;
    }

    public void setConsumeQps(double consumeQps) {
        this.consumeQps = consumeQps;
    }

    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
    }

    public void setConsumeMessageBatchMaxSize(Integer consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public void setPullBatchSize(Integer pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public void setCheckTimes(String checkTimes) {
        this.checkTimes = checkTimes;
    }

    public void setTxMessageRetentionHours(int txMessageRetentionHours) {
        this.txMessageRetentionHours = txMessageRetentionHours;
    }

    public void setTxMessageDb(String txMessageDb) {
        this.txMessageDb = txMessageDb;
    }

    /**
     * Stored without a range check, so null, zero or negative values pass through unchanged.
     */
    public void setAsyncTimeout(Integer asyncTimeout) {
        this.asyncTimeout = asyncTimeout;
    }
}
