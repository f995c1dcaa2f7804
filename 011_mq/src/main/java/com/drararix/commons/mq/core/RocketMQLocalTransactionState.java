/*
 * Outcome that the local-transaction listener methods return: commit, rollback or unknown.
 */
package com.drararix.commons.mq.core;

public enum RocketMQLocalTransactionState {
    COMMIT, ROLLBACK, UNKNOWN
}
