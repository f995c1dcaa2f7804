-- Tables of commons-mq (ArchMQMessageDao, TransactionMessageDao). Run by the application's schema
-- initialisation, e.g. spring.datasource.schema: classpath:META-INF/sql/commons-mq.sql
CREATE TABLE IF NOT EXISTS mq_message (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    bid            VARCHAR(64)  NOT NULL,
    cid            BIGINT       NULL,
    lock_version   INT          NOT NULL DEFAULT 0,
    gmt_create     DATETIME     NOT NULL,
    gmt_modified   DATETIME     NOT NULL,
    status         INT          NOT NULL DEFAULT 0,
    type           INT          NULL,
    msg_type       INT          NULL,
    group_id       VARCHAR(128) NULL,
    topic          VARCHAR(255) NULL,
    tag            VARCHAR(255) NULL,
    body           MEDIUMTEXT   NULL,
    msg_status     INT          NULL,
    store_time     DATETIME     NULL,
    retry_times    INT          NULL,
    born_time      DATETIME     NULL,
    born_ip        VARCHAR(64)  NULL,
    trace_id       VARCHAR(64)  NULL,
    biz_id         VARCHAR(128) NULL,
    env            VARCHAR(32)  NULL,
    headers        TEXT         NULL,
    suffix         VARCHAR(128) NULL,
    msg_id         VARCHAR(255) NULL,
    description    VARCHAR(512) NULL,
    partition_id   VARCHAR(128) NULL,
    PRIMARY KEY (id),
    KEY idx_mq_message_bid (bid)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS mq_message_consume (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    bid                VARCHAR(64)  NOT NULL,
    cid                BIGINT       NULL,
    lock_version       INT          NOT NULL DEFAULT 0,
    gmt_create         DATETIME     NOT NULL,
    gmt_modified       DATETIME     NOT NULL,
    status             INT          NOT NULL DEFAULT 0,
    msg_bid            VARCHAR(64)  NULL,
    group_id           VARCHAR(128) NULL,
    consumer_ip        VARCHAR(64)  NULL,
    consume_status     INT          NULL,
    consume_time       DATETIME     NULL,
    msg_id             VARCHAR(128) NULL,
    description        VARCHAR(512) NULL,
    consumption_times  INT          NULL,
    consume_duration   INT          NULL,
    PRIMARY KEY (id),
    KEY idx_mq_message_consume_msg_bid (msg_bid)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS transaction_message (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    cid             BIGINT       NOT NULL,
    bid             VARCHAR(64)  NOT NULL,
    transaction_id  VARCHAR(128) NOT NULL,
    status          INT          NOT NULL DEFAULT 0,
    check_count     INT          NOT NULL DEFAULT 0,
    business_type   INT          NULL,
    gmt_create      DATETIME     NOT NULL,
    gmt_modified    DATETIME     NOT NULL,
    PRIMARY KEY (id),
    KEY idx_transaction_message_bid (bid, transaction_id),
    KEY idx_transaction_message_gmt_create (gmt_create)
) DEFAULT CHARSET = utf8mb4;
