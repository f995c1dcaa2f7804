/*
 * Lombok @Data holder of nine fields with no table mapping. Its counts, status and duration are
 * wrapper types, so each may be null.
 */
package com.drararix.commons.mq.db.dal.model;

import lombok.Data;

/**
 * The mq_consume_record line written for each consumption.
 */
@Data
public class MqConsumeDataLogDO {

    private Long cid;

    private String groupId;

    private String msgBid;

    private String msgId;

    private Integer consumptionTimes;

    private String description;

    private Integer consumeStatus;

    private Integer consumeDuration;

    private String clientIp;
}
