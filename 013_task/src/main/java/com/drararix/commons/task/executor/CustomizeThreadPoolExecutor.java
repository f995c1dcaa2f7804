/*
 * A ThreadPoolExecutor subclass that hands its six construction arguments straight to the
 * superclass and adds no behaviour of its own.
 */
package com.drararix.commons.task.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The executor behind CustomizeThreadPool.
 */
public class CustomizeThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * No rejection handler is passed, so the superclass default AbortPolicy applies.
     */
    public CustomizeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                       BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
