/*
 * Exposes two GET endpoints that pause or resume listener containers by topic name at runtime. The
 * custom endpoint registry bean is injected by name, so the controller sees the containers that
 * registry created. Both endpoints take a comma-separated topics parameter, scan every container,
 * and act on those whose currently assigned topics contain one of the names; a blank parameter
 * does nothing.
 */
package com.drararix.commons.kafka.controller;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class KafkaManageController {
    private static final Logger logger = LoggerFactory.getLogger(KafkaManageController.class);

    @Autowired
    @Qualifier("drararixKafkaListenerEndpointRegistry")
    private KafkaListenerEndpointRegistry kafkaListenerEndpointRegistry;

    /**
     * Pauses rather than stops: the container keeps its consumer and assignment, so /kafka/start
     * can resume it. A container with no partitions assigned yet never matches.
     */
    @GetMapping("/kafka/stop")
    public void stop(String topics) {
        logger.info("kafka stop topics:{}, start ", topics);
        if (StringUtils.isNotBlank(topics)) {
            // E.g. topics=order,pay gives the names order and pay. Names are not trimmed, so
            // "order, pay" makes the second name carry a leading space.
            String[] names = topics.split(",");

            MessageListenerContainer listenerContainer = null;
            Set<String> ids = kafkaListenerEndpointRegistry.getListenerContainerIds();
            for (String id : ids) {
                listenerContainer = kafkaListenerEndpointRegistry.getListenerContainer(id);
                String topic = matchedTopic(listenerContainer, names);
                if (topic != null) {
                    logger.info("kafka stop topic:{}", topic);
                    listenerContainer.pause();
                }

            }
        }
    }


    @GetMapping("/kafka/start")
    public void start(String topics) {

        logger.info("kafka start topics:{}, start ", topics);
        if (StringUtils.isNotBlank(topics)) {
            String[] names = topics.split(",");

            MessageListenerContainer listenerContainer;
            Set<String> ids = kafkaListenerEndpointRegistry.getListenerContainerIds();
            for (String id : ids) {
                listenerContainer = kafkaListenerEndpointRegistry.getListenerContainer(id);
                // Only paused containers are considered, so running containers are left alone.
                if (listenerContainer.isContainerPaused()) {
                    String topic = matchedTopic(listenerContainer, names);
                    if (topic != null) {
                        logger.info("kafka start topic:{}", topic);
                        listenerContainer.resume();
                    }
                }
            }
        }
    }

    /**
     * The first assigned topic that holds one of the names after its first two characters, else null.
     */
    private static String matchedTopic(MessageListenerContainer listenerContainer, String[] names) {
        Collection<TopicPartition> topicPartitions = listenerContainer.getAssignedPartitions();
        for (TopicPartition topicPartition : topicPartitions) {
            for (String name : names) {
                // Example: the name order against the assigned topic ab.order-topic gives index 3,
                // a match, while a topic that starts with order gives 0 and does not match.
                if (topicPartition.topic().indexOf(name) > 1) {
                    return topicPartition.topic();
                }
            }
        }
        return null;
    }

}
