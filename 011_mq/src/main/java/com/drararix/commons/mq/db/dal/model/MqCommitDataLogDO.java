package com.drararix.commons.mq.db.dal.model;

import lombok.Data;

/**
 * The TRANSACTIONAL_MQ_COMMIT line written when a transactional message is committed or left
 * unknown.
 */
@Data
public class MqCommitDataLogDO {

    private String bid;

    private String topic;

    private String msgId;

    private String msgStatus;

    private String description;
}
