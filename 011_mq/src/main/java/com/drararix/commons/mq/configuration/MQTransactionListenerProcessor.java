/*
 * Runs once the container has created every non-lazy singleton. It finds the beans annotated with
 * @MQTransactionListener and, for each one, resolves the group name and has RocketMQTemplate
 * create and start a transaction producer bound to that bean. Any client failure is rethrown as a
 * BeanCreationException naming the bean, so it propagates out of context refresh and startup
 * fails.
 */
package com.drararix.commons.mq.configuration;

import com.drararix.commons.mq.annotation.MQTransactionListener;
import com.drararix.commons.mq.core.RocketMQLocalTransactionListener;
import com.drararix.commons.mq.core.RocketMQTemplate;

import java.util.Map;

import org.apache.rocketmq.client.exception.MQClientException;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Reads @MQTransactionListener once every singleton exists: each annotated
 * RocketMQLocalTransactionListener gets the transactional producer of its txProducerGroup, with
 * placeholders such as ${commons.mq.producer.group} resolved. Registered under
 * RocketMQConfigUtils.ROCKETMQ_TRANSACTION_ANNOTATION_PROCESSOR_BEAN_NAME.
 */
public class MQTransactionListenerProcessor implements SmartInitializingSingleton {

    private final ApplicationContext applicationContext;
    private final RocketMQTemplate rocketMQTemplate;

    public MQTransactionListenerProcessor(ApplicationContext applicationContext, RocketMQTemplate rocketMQTemplate) {
        this.applicationContext = applicationContext;
        this.rocketMQTemplate = rocketMQTemplate;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Map keys are bean names; they name the bean in the BeanCreationExceptions below.
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(MQTransactionListener.class);
        beans.forEach((name, bean) -> {
            // For an AOP proxy, the annotation is looked up on the target class, since the proxy
            // class may not carry it; findAnnotation also searches superclasses, interfaces and
            // meta-annotations.
            MQTransactionListener annotation = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), MQTransactionListener.class);
            if (!(bean instanceof RocketMQLocalTransactionListener)) {
                throw new BeanCreationException(name, "@MQTransactionListener bean must implement RocketMQLocalTransactionListener");
            }
            // An unresolvable placeholder, such as ${commons.mq.producer.group} with no matching
            // property, throws IllegalArgumentException here; it is not wrapped in
            // BeanCreationException.
            String group = applicationContext.getEnvironment().resolveRequiredPlaceholders(annotation.txProducerGroup());
            try {
                // Two beans that resolve to the same group make the template throw
                // IllegalStateException, which escapes because only MQClientException is caught.
                rocketMQTemplate.createAndStartTransactionMQProducer(group, (RocketMQLocalTransactionListener) bean);
            } catch (MQClientException e) {
                throw new BeanCreationException(name, "cannot start transaction producer " + group, e);
            }
        });
    }
}
