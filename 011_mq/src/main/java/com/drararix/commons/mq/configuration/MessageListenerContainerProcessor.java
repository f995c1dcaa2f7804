/*
 * On start it gathers the @MessageListener beans, checks that each one is a RocketMQListener, then
 * starts one shared reply producer and one container per bean, keeping the containers so stop can
 * close them. The running flag is what Spring reads through isRunning to decide whether stop must
 * be called at shutdown. When the client fails to start, whatever already started is stopped and
 * the error is rethrown as IllegalStateException.
 */
package com.drararix.commons.mq.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drararix.commons.mq.annotation.MessageListener;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQListener;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.mq.support.DefaultRocketMQListenerContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Once the context is refreshed, starts one DefaultRocketMQListenerContainer per @MessageListener
 * bean, and the producer of MqConfig.getReplyProducerGroup() their replies are sent with (message
 * trace on when any listener asks for enableReplyMsgTrace). Being a lifecycle of the last phase,
 * the consumers stop first when the context closes, before the producers.
 */
public class MessageListenerContainerProcessor implements SmartLifecycle {

    private final ApplicationContext applicationContext;
    private final MqConfig mqConfig;
    private final KafkaNoticeSupport kafkaNoticeSupport;
    private final MqRecordService mqRecordService;
    private final ObjectMapper objectMapper;
    /**
     * Filled and cleared only by start and stop; it holds the containers stop must shut down.
     */
    private final List<DefaultRocketMQListenerContainer> containers = new ArrayList<>();
    /**
     * Shared by every container for sending replies; null when there are no listeners or after
     * stop.
     */
    private DefaultMQProducer replyProducer;
    private volatile boolean running;

    public MessageListenerContainerProcessor(ApplicationContext applicationContext, MqConfig mqConfig, KafkaNoticeSupport kafkaNoticeSupport,
                                             MqRecordService mqRecordService, ObjectMapper objectMapper) {
        this.applicationContext = applicationContext;
        this.mqConfig = mqConfig;
        this.kafkaNoticeSupport = kafkaNoticeSupport;
        this.mqRecordService = mqRecordService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void start() {
        // LinkedHashMap keeps the order of getBeansWithAnnotation, so containers are created and
        // started in that order.
        Map<String, MessageListener> annotations = new LinkedHashMap<>();
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(MessageListener.class);
        beans.forEach((name, bean) -> {
            if (!(bean instanceof RocketMQListener)) {
                // Thrown while the beans are only being checked, before any producer or consumer
                // has started, and with running still false.
                throw new BeanCreationException(name, "@MessageListener bean must implement RocketMQListener");
            }
            annotations.put(name, AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), MessageListener.class));
        });
        // Set before the empty check, so with no listeners the processor still reports running and
        // Spring still calls stop at close, where it does nothing. Set before the containers
        // start, so the stop() in the catch resets it to false.
        running = true;
        if (annotations.isEmpty()) {
            return;
        }
        try {
            // The second argument turns message trace on for the reply producer: with three
            // listeners of which only one sets enableReplyMsgTrace, trace is on for every reply.
            replyProducer = new DefaultMQProducer(mqConfig.getReplyProducerGroup(),
                    annotations.values().stream().anyMatch(MessageListener::enableReplyMsgTrace));
            replyProducer.setNamesrvAddr(mqConfig.getNameServAddr());
            replyProducer.start();
            for (Map.Entry<String, MessageListener> entry : annotations.entrySet()) {
                // The container gets the bean as the context holds it, possibly a proxy, and the
                // environment for resolving the annotation's values.
                DefaultRocketMQListenerContainer container = new DefaultRocketMQListenerContainer((RocketMQListener<?>) beans.get(entry.getKey()),
                        entry.getValue(), applicationContext.getEnvironment(), mqConfig, kafkaNoticeSupport, mqRecordService, objectMapper, replyProducer);
                // Added before start, so a container whose start throws is also stopped by the
                // stop() below.
                containers.add(container);
                container.start();
            }
        } catch (MQClientException e) {
            // Shuts down the containers started so far and the reply producer, so a failed start
            // leaves no client running.
            stop();
            throw new IllegalStateException("cannot start the mq consumers", e);
        }
    }

    @Override
    public void stop() {
        // Consumers stop before the reply producer, because they send their replies through it.
        containers.forEach(DefaultRocketMQListenerContainer::stop);
        containers.clear();
        if (replyProducer != null) {
            replyProducer.shutdown();
            // Reset to null so that a second stop does not shut the producer down again.
            replyProducer = null;
        }
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
