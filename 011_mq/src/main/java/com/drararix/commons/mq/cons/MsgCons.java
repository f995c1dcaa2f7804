/*
 * Collects messaging constants: String keys such as traceId, cid, language, timeZone, bid, suffix
 * and bizKey, plus Integer codes for send status (0 to 3), message type (1 to 4) and consume
 * status (1 to 2). The numeric ranges overlap, so a code such as 1 means SENDED, ORDINARY_MSG or
 * CONSUME_SUCCESS depending on which group it is compared against.
 */
package com.drararix.commons.mq.cons;

public class MsgCons {

    public static final String MQ_GEN_BID__NUM = "1234";

    public static final String TRACE_ID = "traceId";

    public static final String CID = "cid";

    public static final String LANGUAGE = "language";

    public static final String timeZone = "timeZone";

    /**
     * Its value uses the hyphenated header-style form X-Auth-User, unlike the camel-case keys
     * around it.
     */
    public static final String X_Auth_User = "X-Auth-User";


    /***********************消息发送状态*******************************/
    /**
     * 待发送
     */
    public static final Integer WAITING_SEND = 0;
    /**
     * 已发送
     */
    public static final Integer SENDED = 1;
    /**
     * 发送失败
     */
    public static final Integer SENDFAILURE = 2;
    /**
     * 发送成功
     */
    public static final Integer SENDSUCCESS = 3;

    /*************消息类型*****************************************/
    /**普通消息*/
    public static final Integer ORDINARY_MSG = 1;
    /**顺序消息*/
    public static final Integer ORDERLY_MSG = 2;
    /**事务消息*/
    public static final Integer TRANSACTION_MSG = 3;
    /**延时消息*/
    public static final Integer DELAY_MSG = 4;


    public static final String bid = "bid";

    public static final String SUFFIX = "suffix";

    /**************消息消费状态***************************************/
    /** 消费成功*/
    public static final Integer CONSUME_SUCCESS = 1;

    /**消费失败*/
    public static final Integer CONSUME_FAILURE = 2;

    /**********持久化时 bizKey****************************************/
    public static final String BIZ_KEY="bizKey";

    /**
     * The key text is upper case, unlike most other keys in this class.
     */
    public static final String REQUEST_MSG_ID = "REQUEST_MSG_ID";
}
