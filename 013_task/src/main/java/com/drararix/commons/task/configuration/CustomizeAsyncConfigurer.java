/*
 * Builds the thread pools for @Async work and the handler for exceptions thrown by void async
 * methods. createThreadPool reads its sizes from TaskConfig, so setTaskConfig must be called
 * first. Each pool wraps its tasks so that the submitting thread's request attributes, locale, MDC
 * map and current WebUser are installed on the worker thread for the task and cleared afterwards.
 * getAsyncExecutor keeps the pool it creates so that destroy can shut it down.
 */
package com.drararix.commons.task.configuration;

import com.drararix.commons.task.autoconfiguration.TaskAutoConfiguration;
import com.drararix.commons.task.executor.CustomizeThreadPoolTaskExecutor;
import com.drararix.commons.task.executor.ThreadTransfer;
import com.drararix.commons.user.WebUser;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class CustomizeAsyncConfigurer implements AsyncConfigurer, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(CustomizeAsyncConfigurer.class);
    /**
     * Startup and task-error messages are logged under the TaskAutoConfiguration category, and
     * timing goes under this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(TaskAutoConfiguration.class);

    private TaskConfig taskConfig;

    /**
     * Holds only the pool from the latest getAsyncExecutor call; pools returned directly by
     * createThreadPool are not tracked.
     */
    private ThreadPoolTaskExecutor asyncExecutor;

    public void setTaskConfig(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    public Executor createThreadPool(String prefixName) {
        logger.info("start asyncServiceExecutor");
        // Null settings fall back to 2 core threads, 5 maximum threads and a queue of 99999. A
        // thread pool only starts threads past the core count when the queue is full, so with
        // these defaults a third thread starts only once 99999 tasks are waiting.
        ThreadPoolTaskExecutor executor = new CustomizeThreadPoolTaskExecutor();
        //配置核心线程数
        executor.setCorePoolSize(taskConfig.getPoolSize() == null ? 2 : taskConfig.getPoolSize());
        //配置最大线程数
        executor.setMaxPoolSize(taskConfig.getMaxPoolSize() == null ? 5 : taskConfig.getMaxPoolSize());
        //配置队列大小
        executor.setQueueCapacity(taskConfig.getQueueCapacity() == null ? 99999 : taskConfig.getQueueCapacity());
        // Idle threads above the core count end after 60 seconds.
        executor.setKeepAliveSeconds(60);
        //配置线程池中的线程的名称前缀
        executor.setThreadNamePrefix(prefixName == null ? "task-" : prefixName);

        // rejection-policy：当pool已经达到max size的时候，如何处理新任务
        // CALLER_RUNS：不在新线程中执行任务，而是有调用者所在的线程来执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        // On shutdown, queued tasks are allowed to finish, and the pool waits up to 60 seconds for
        // them.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        // 线程池中任务的等待时间
        executor.setAwaitTerminationSeconds(60);

        // decorate runs on the submitting thread when the task is handed in, so everything
        // captured here belongs to the caller, and the returned lambda runs later on a worker.
        executor.setTaskDecorator(new TaskDecorator() {
            @Override
            public Runnable decorate(Runnable runnable) {
                // These holders are bound to the current thread, so their values must be read now;
                // on the worker they would be empty or belong to another task.
                RequestAttributes attributes = ThreadTransfer.cloneRequestAttributes(RequestContextHolder.getRequestAttributes());
                LocaleContext localeContext = ThreadTransfer.cloneLocalContext(LocaleContextHolder.getLocaleContext());
                Map<String, String> previous = MDC.getCopyOfContextMap();
                WebUser webUser = ThreadTransfer.cloneWebUser(WebUser.getCurrentUser());
                return () -> {
                    // Installed before the task runs, so the task sees the caller's request,
                    // locale, MDC entries and user.
                    ThreadTransfer.setThreadContext(attributes, previous, localeContext, webUser);
                    long startTime = System.currentTimeMillis();
                    try {
                        runnable.run();
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        throw ex;
                    } finally {
                        // The finally block runs on every outcome, so a reused pool thread never
                        // carries this task's context into the next task.
                        log.debug("execute time:" + (System.currentTimeMillis() - startTime) + " millis");
                        ThreadTransfer.clearThreadContext();
                    }
                };
            }
        });
        //调用初始化方法
        executor.initialize();
        return executor;
    }

    @Override
    public Executor getAsyncExecutor() {
        // Default pool for @Async methods, with threads named "task-". It is no bean of its own,
        // so destroy shuts it down with this configurer.
        asyncExecutor = (ThreadPoolTaskExecutor) createThreadPool(null);
        return asyncExecutor;
    }

    @Override
    public void destroy() {
        // Null when getAsyncExecutor was never called.
        if (asyncExecutor != null) {
            asyncExecutor.shutdown();
        }
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Spring uses this handler only for void @Async methods; a method that returns a Future
        // reports its exception through the Future.
        return new CustomizeAsyncExceptionHandler();
    }


    class CustomizeAsyncExceptionHandler
            implements AsyncUncaughtExceptionHandler {

        @Override
        public void handleUncaughtException(
                Throwable throwable, Method method, Object... params) {

            // The throwable fills the single placeholder, so its text is logged but not its stack
            // trace.
            logger.error("Exception msg: {}", throwable);
            logger.error("Method name: {}", method.getName());
            // For a method with no parameters, only the two lines above are logged.
            for (Object param : params) {
                logger.error("Parameter value: {}", param);
            }
        }
    }
}
