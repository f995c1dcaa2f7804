/*
 * Spring advisor that, after a method annotated with TransactionMessage returns normally, commits
 * the RocketMQ transaction messages recorded for the current thread. The constructor wires an
 * annotation-based pointcut to an interceptor. The interceptor runs the method, then reads the
 * per-thread context list. For each entry it commits the send result through the transactional
 * producer group, sends a notice and updates the stored record. If the method throws, nothing is
 * committed, and in every path that reaches the thread context the list is cleared, so it does not
 * carry over to the next call on that thread.
 */
package com.drararix.commons.mq.aop;

import com.drararix.commons.mq.annotation.TransactionMessage;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQTemplate;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.util.JsonUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.springframework.aop.ClassFilter;
import org.springframework.aop.MethodMatcher;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;

@Slf4j
public class TransactionMessageAspect extends AbstractPointcutAdvisor {

    private Advice advice;
    private Pointcut pointcut;
    private MqConfig mqConfig;
    private RocketMQTemplate rocketMQTemplate;
    private KafkaNoticeSupport kafkaNoticeSupport;
    private MqRecordService mqRecordService;


    /**
     * The matcher and interceptor are inner classes and use these injected collaborators; the
     * pointcut and advice are built once here and reused for every advised bean.
     */
    public TransactionMessageAspect(MqConfig mqConfig, RocketMQTemplate rocketMQTemplate, KafkaNoticeSupport kafkaNoticeSupport,
                                    MqRecordService mqRecordService) {
        this.mqConfig = mqConfig;
        this.rocketMQTemplate = rocketMQTemplate;
        this.kafkaNoticeSupport = kafkaNoticeSupport;
        this.mqRecordService = mqRecordService;
        TransactionMessageMethodMatcher methodMatcher = new TransactionMessageMethodMatcher(TransactionMessage.class);
        this.advice = new TransactionMessageMethodInterceptor();
        this.pointcut = new TransactionMessagePointcut(methodMatcher);
    }

    @Override
    public Advice getAdvice() {
        return this.advice;
    }

    @Override
    public Pointcut getPointcut() {
        return this.pointcut;
    }


    /**
     * Pointcut builder
     */
    class TransactionMessagePointcut implements Pointcut {

        private MethodMatcher methodMatcher;

        public TransactionMessagePointcut(MethodMatcher methodMatcher) {
            this.methodMatcher = methodMatcher;
        }

        @Override
        public ClassFilter getClassFilter() {
            // Any class qualifies; only the method annotation decides whether the advice applies.
            return ClassFilter.TRUE;
        }

        @Override
        public MethodMatcher getMethodMatcher() {
            return methodMatcher;
        }
    }

    /**
     * MethodMatcher
     * Matches methods annotated with the given annotation type
     */
    class TransactionMessageMethodMatcher implements MethodMatcher {

        private final Class<? extends Annotation> annotationType;


        @Override
        public boolean matches(Method method, Class<?> targetClass) {
            // Only an annotation present on the given Method object counts; method annotations are
            // not inherited from overridden declarations.
            return method.isAnnotationPresent(annotationType);
        }

        /**
         * Returning false makes matching purely static, so Spring does not call the three-argument
         * matches below, which therefore just throws.
         */
        @Override
        public boolean isRuntime() {
            return false;
        }

        @Override
        public boolean matches(Method method, Class<?> targetClass, Object... args) {
            throw new UnsupportedOperationException("Illegal MethodMatcher usage");
        }

        public TransactionMessageMethodMatcher(Class<? extends Annotation> annotationType) {
            this.annotationType = annotationType;
        }
    }

    /**
     * MethodInterceptor
     */
    class TransactionMessageMethodInterceptor implements MethodInterceptor {
        @Nullable
        @Override
        public Object invoke(@Nonnull MethodInvocation invocation) throws Throwable {
            // Result of the advised method, returned unchanged after the commits.
            Object proceed = null;
            try {
                proceed =  invocation.proceed();
            } catch (Throwable t) {
                //方法执行失败,则直接跳出
                log.error("TransactionMessageMethodInterceptor invoke error: {}, trace: {}", t.getMessage(), t.getStackTrace());
                // The exception is rethrown without committing any message, and the thread's
                // contexts are cleared first, so the next call on this thread starts clean.
                AopTxMessageThreadContext.remove();
                throw t;
            }
            // Null means nothing was recorded on this thread during the call, so there is nothing
            // to commit and the plain result is returned.
            List<Map> transactionContextList = AopTxMessageThreadContext.get();
            if (transactionContextList == null) {
                log.info("transactionContextList is null!");
                return proceed;
            }
            if (log.isInfoEnabled()) {
                log.info("afterReturningAdvise, sendResult:{}", JsonUtil.toJson(transactionContextList));
            }
            try {
                // Each map is read for a SendResult under sendResult, plus bid and cid used for
                // the notice and the record update; entries without a SendResult are skipped.
                for (Map map : transactionContextList) {
                    SendResult sendResult = (SendResult) map.get("sendResult");
                    // The per-entry catch logs and moves on, so one failed commit neither stops
                    // the remaining entries nor changes the method's return value.
                    try {
                        if (sendResult != null) {
                            // The commit comes first; the notice and record update below run only
                            // if it did not throw, so a failed commit leaves the record untouched.
                            rocketMQTemplate.commitMsg(mqConfig.getTxProducerGroup(), sendResult,
                                    LocalTransactionState.COMMIT_MESSAGE);
                            if (log.isInfoEnabled()) {
                                log.info("doCommit, result: {},  messageId:{}, offsetMsgId:{}",
                                        sendResult != null ? JsonUtil.toJson(sendResult) : "",
                                        sendResult.getMsgId(),
                                        sendResult.getOffsetMsgId());
                            }
                            // The notice carries the bid, the topic and the message id taken from
                            // the send result, together with the commit state name and the send
                            // status name.
                            kafkaNoticeSupport.doCommit((String) map.get("bid"), sendResult.getMessageQueue().getTopic(), sendResult.getMsgId()
                                    , LocalTransactionState.COMMIT_MESSAGE.name(), sendResult.getSendStatus().name());
                            //更新事务状态
                            mqRecordService.updateTransactionMessage((Long) map.get("cid")
                                    , (String) map.get("bid"), 1
                                    , sendResult.getMsgId());
                            if (log.isDebugEnabled()) {
                                log.debug("updateTransactionMessage, result:{}", sendResult != null ? JsonUtil.toJson(sendResult) : "");
                            }
                        }
                    } catch (Throwable t) {
                        log.error("TransactionMessageAspect error, sendResult: {}, error: {}", JsonUtil.toJson(sendResult), t.getStackTrace());
                    }

                }
            } finally {
                // Cleared in finally so that a failure while logging or iterating still leaves the
                // thread without stale contexts.
                AopTxMessageThreadContext.remove();
            }
            return proceed;
        }
    }
}
