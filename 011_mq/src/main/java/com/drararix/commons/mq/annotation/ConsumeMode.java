/*
 * Lists the two consumption modes: concurrent and ordered message processing.
 */
package com.drararix.commons.mq.annotation;

public enum ConsumeMode {
    /**
     * 并行消费
     */
    CONCURRENTLY,
    /**
     * 顺序消费
     */
    ORDERLY
}
