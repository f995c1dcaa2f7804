/*
 * Plain row object for the mq_message table, named by @Table and extending BaseDO. Lombok @Data
 * generates the getters, setters, toString, equals and hashCode. By Lombok's default, equals and
 * hashCode compare only the fields declared here and leave out BaseDO's inherited fields.
 */
package com.drararix.commons.mq.db.dal.model;

import com.drararix.commons.core.base.dataobject.BaseDO;

import java.time.LocalDateTime;

import javax.persistence.Table;

import lombok.Data;

/**
 * One row per sent message (a batch gives one row per element).
 */
@Table(name = "mq_message")
@Data
public class ArchMqMessageDO extends BaseDO {

    private Integer type;

    private Integer msgType; //消息类型

    private String groupId; //生产者分组

    private String topic;

    private String tag;

    private String body;

    private Integer msgStatus; //消息发送状态

    private LocalDateTime storeTime;

    private Integer retryTimes;

    private LocalDateTime bornTime;

    private String bornIp;

    private String traceId;

    private String bizId; //消息key

    private String env;

    private String headers;

    private String suffix;

    private String msgId;

    private String description;

    private String partitionId;
}
