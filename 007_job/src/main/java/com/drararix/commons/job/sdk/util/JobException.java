/*
 * Unchecked, so SDK callers need no throws clause. The two-argument form keeps the underlying
 * cause.
 */
package com.drararix.commons.job.sdk.util;

/**
 * job sdk 异常
 */
public class JobException extends RuntimeException {

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }
}
