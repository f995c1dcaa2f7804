/*
 * Delegates to the Quartz parser; for example, an hour field of 25 fails.
 */
package com.drararix.commons.job.sdk.util;

/**
 * Cron表达式校验，遵循Quartz语义
 */
public class CronExpression {

    public static boolean isValidExpression(String cronExpression) {
        return org.quartz.CronExpression.isValidExpression(cronExpression);
    }
}
