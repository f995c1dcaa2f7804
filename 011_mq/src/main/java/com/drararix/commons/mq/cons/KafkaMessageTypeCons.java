/*
 * Declares implicitly public static final string constants naming Kafka message record types; the
 * mixed-case values must be matched exactly.
 */
package com.drararix.commons.mq.cons;

public interface KafkaMessageTypeCons {
    String MQ_MESSAGE_RECORD = "mq_message_record";
    String BATCH_MESSAGE_RECORD = "BATCH_MESSAGE_RECORD";
    String MQ_CONSUME_RECORD = "mq_consume_record";
    String TRANSACTIONAL_MQ_CONFIRM = "TRANSACTIONAL_MQ_COMMIT";

    String ATTENDANCE_LOG = "ATTENDANCE_LOG";
}
