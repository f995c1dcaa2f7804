/*
 * Row of mq_message_consume describing one consumption of a message. bid, cid and lockVersion are
 * inherited from the base class, and the service fills in host, time, version and a fresh bid
 * before inserting.
 */
package com.drararix.commons.mq.db.dal.model;

import com.drararix.commons.core.base.dataobject.BaseDO;

import java.time.LocalDateTime;

import javax.persistence.Table;

import lombok.Data;

@Table(name = "mq_message_consume")
@Data
public class ArchMqMessageConsumeDO extends BaseDO {

    private String msgBid; //消息id

    private String groupId;//客户端消费组id

    private String consumerIp;//消费机器ip

    private Integer consumeStatus; //消息消费结果

    private String consumeStatusName; //消息消费结果描述

    private LocalDateTime consumeTime; //消费开始时间

    private String msgId;

    private String description;

    private Integer consumptionTimes; //消费次数

    private Integer consumeDuration; //消费时长
}
