/*
 * Wraps a ThreadPoolExecutor so that each task handed to it runs with the submitting thread's
 * request attributes, locale, MDC map and current WebUser. The constructor builds the pool from
 * TaskConfig, filling in default sizes, and uses a thread factory that names its threads. execute
 * and both submit overloads take a snapshot of the caller's context through ThreadTransfer before
 * the task is queued. The wrapping task then sets that snapshot on the worker, runs the work, logs
 * how long it took and clears the context in a finally block.
 */
package com.drararix.commons.task.executor;

import com.drararix.commons.task.configuration.TaskConfig;
import com.drararix.commons.user.WebUser;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 功能描述：自定义线程池 <br>
 */
public class CustomizeThreadPool {
    private static final Logger log = LoggerFactory.getLogger(CustomizeThreadPool.class);
    private ThreadPoolExecutor cachedThreadPool;
    /**
     * Static, so it counts across all instances and each pool gets its own number in its thread
     * names; for example, the first two pools built name their threads wq-pool-1-thread-N and
     * wq-pool-2-thread-N.
     */
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    /**
     * Kept next to the executor only so that size() can report how many tasks are waiting.
     */
    private LinkedBlockingDeque queue;

    public CustomizeThreadPool(TaskConfig taskConfig, String threadName) {
        // Each null TaskConfig value falls back to a default: 2 core threads, 5 max threads, a
        // 99999-slot queue and a 60-second keep-alive for idle threads above the core count.
        int coreSize = taskConfig.getPoolSize() == null ? 2 : taskConfig.getPoolSize();
        int maxPoolSize = taskConfig.getMaxPoolSize() == null ? 5 : taskConfig.getMaxPoolSize();
        int queueSize = taskConfig.getQueueCapacity() == null ? 99999 : taskConfig.getQueueCapacity();
        int keepAliveTime = taskConfig.getKeepAliveTime() == null ? 60 : taskConfig.getKeepAliveTime();
        // With a bounded queue, a ThreadPoolExecutor adds threads beyond the core count only once
        // the queue is full; with the defaults, a third thread starts only when 2 threads are busy
        // and 99999 tasks are already waiting.
        queue = new LinkedBlockingDeque(queueSize);
        cachedThreadPool = new CustomizeThreadPoolExecutor(coreSize, maxPoolSize,
                keepAliveTime, TimeUnit.SECONDS,
                queue, new ThreadFactory() {
            private final ThreadGroup group;
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix;

            {
                // Threads join the security manager's group when one is installed, and otherwise
                // the group of the thread that builds the pool.
                SecurityManager securityManager = System.getSecurityManager();
                group = (securityManager != null) ? securityManager.getThreadGroup() :
                        Thread.currentThread().getThreadGroup();
                // A null threadName becomes wq; the pool number is drawn once per factory, while
                // threadNumber goes up for each thread created.
                namePrefix = (threadName == null ? "wq" : threadName) + "-pool-" + poolNumber.getAndIncrement() + "-thread-";
            }

            public Thread newThread(Runnable r) {
                Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
                // New threads inherit daemon status and priority from the thread that creates
                // them, so these resets make every worker a non-daemon thread at normal priority,
                // whichever thread caused it to be created.
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        });
        // When the queue is full and the max thread count is reached, the rejected task runs on
        // the thread that called execute or submit instead of throwing, which also slows that
        // caller down.
        cachedThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }


    /**
     * Counts only the tasks waiting in the queue, not the ones running on workers.
     */
    public int size() {
        return queue.size();
    }


    public boolean isShutdown() {
        return cachedThreadPool.isShutdown();
    }


    public void execute(Runnable r) {
        // The holders are read here, on the caller's thread, because the lambda runs later on a
        // worker thread, where each per-thread holder is separate from the caller's.
        RequestAttributes attributes = ThreadTransfer.cloneRequestAttributes(RequestContextHolder.getRequestAttributes());
        LocaleContext localeContext = ThreadTransfer.cloneLocalContext(LocaleContextHolder.getLocaleContext());
        Map<String, String> previous = MDC.getCopyOfContextMap();
        WebUser webUser = ThreadTransfer.cloneWebUser(WebUser.getCurrentUser());
        cachedThreadPool.execute(() -> {
            ThreadTransfer.setThreadContext(attributes, previous, localeContext, webUser);
            // Timing starts after the context is set, so the logged time covers only the task body
            // and not the time spent waiting in the queue.
            long startTime = System.currentTimeMillis();
            try {
                r.run();
            } finally {
                log.debug("execute time:" + (System.currentTimeMillis() - startTime) + " millis");
                // Clearing in finally, even when the task throws, stops a reused worker thread
                // from carrying this task's user, locale, request and MDC into the next task.
                ThreadTransfer.clearThreadContext();
            }
        });
    }


    /**
     * Uses the same context hand-off as execute; a value or exception from c.call() reaches the
     * caller through the returned Future.
     */
    public <T> Future<T> submit(Callable<T> c) {
        RequestAttributes attributes = ThreadTransfer.cloneRequestAttributes(RequestContextHolder.getRequestAttributes());
        LocaleContext localeContext = ThreadTransfer.cloneLocalContext(LocaleContextHolder.getLocaleContext());
        Map<String, String> previous = MDC.getCopyOfContextMap();
        WebUser webUser = ThreadTransfer.cloneWebUser(WebUser.getCurrentUser());
        return cachedThreadPool.submit(() -> {
            ThreadTransfer.setThreadContext(attributes, previous, localeContext, webUser);
            long startTime = System.currentTimeMillis();
            try {
                return c.call();
            } finally {
                log.debug("execute time:" + (System.currentTimeMillis() - startTime) + " millis");
                ThreadTransfer.clearThreadContext();
            }
        });
    }


    /**
     * The wrapping lambda returns nothing, so the Future's get() yields null once the task
     * finishes normally.
     */
    public Future<?> submit(Runnable task) {
        RequestAttributes attributes = ThreadTransfer.cloneRequestAttributes(RequestContextHolder.getRequestAttributes());
        LocaleContext localeContext = ThreadTransfer.cloneLocalContext(LocaleContextHolder.getLocaleContext());
        Map<String, String> previous = MDC.getCopyOfContextMap();
        WebUser webUser = ThreadTransfer.cloneWebUser(WebUser.getCurrentUser());
        return cachedThreadPool.submit(() -> {
            ThreadTransfer.setThreadContext(attributes, previous, localeContext, webUser);
            long startTime = System.currentTimeMillis();
            try {
                task.run();
            } finally {
                log.debug("execute time:" + (System.currentTimeMillis() - startTime) + " millis");
                ThreadTransfer.clearThreadContext();
            }
        });
    }

}
