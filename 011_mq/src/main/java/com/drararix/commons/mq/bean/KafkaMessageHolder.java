package com.drararix.commons.mq.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One line of the mq_topic log: the record type (mq_message_record, mq_consume_record ...) and the
 * record itself as JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KafkaMessageHolder {

    private String type;

    private String jsonData;
}
