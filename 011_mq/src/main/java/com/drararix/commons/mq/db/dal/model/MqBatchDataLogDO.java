/*
 * Holds the settings one batch shares, plus msgs, the ArchMqMessageDO rows of its elements, and
 * msgIds as a single String. Lombok @Data generates its accessors.
 */
package com.drararix.commons.mq.db.dal.model;

import java.util.List;

import lombok.Data;

/**
 * The BATCH_MESSAGE_RECORD line written for each batch send.
 */
@Data
public class MqBatchDataLogDO {

    private String topic;

    private String tag;

    private String traceId;

    private Integer msgType;

    private String groupId;

    private String suffix;

    private String headers;

    private Long cid;

    private Integer msgStatus;

    private String description;

    private List<ArchMqMessageDO> msgs;

    private String msgIds;
}
