/*
 * Lombok @Data holder of eighteen fields. It has no @Table and no base class, so nothing shown
 * ties it to a database table. Its msgType, msgStatus and cid are wrapper types and can stay null.
 */
package com.drararix.commons.mq.db.dal.model;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * The mq_message_record line written for each send.
 */
@Data
public class MQDataLogDO {

    private String bid;

    private String groupId;

    private Integer msgType;

    private String msgRole;

    private LocalDateTime gmtCreate;

    private String partitionId;

    private String msgId;

    private Integer msgStatus;

    private String msgKey;

    private String topic;

    private String tag;

    private Long cid;

    private String suffix;

    private String body;

    private String memo;

    private String clientIp;

    private String traceId;

    private String header;
}
