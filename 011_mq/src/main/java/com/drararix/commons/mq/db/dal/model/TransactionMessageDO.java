package com.drararix.commons.mq.db.dal.model;

import javax.persistence.Table;

import lombok.Data;

/**
 * State of one transactional message: 0 sent as half message, 1 committed after the local
 * transaction, 2 committed by the broker's check-back.
 */
@Table(name = "transaction_message")
@Data
public class TransactionMessageDO {

    private Long cid;

    private String bid;

    private String transactionId;

    private Integer status;

    private Integer businessType;
}
