/*
 * Builds listener containers after rewriting each annotated endpoint: topics and group ids are
 * passed through WrapUtil with the prefix, and broadcast topics get a per-host group id. Each
 * endpoint that names topics also gets a client id prefix made from its first topic, the local IP
 * and the time. The prefix and PropertyTopicConfig must be set before the first container is
 * created, because both are read here. A phase check keeps every auto-started container that has a
 * custom phase on the same value.
 */
package com.drararix.commons.kafka.configuration;

import com.google.common.collect.Lists;
import com.drararix.commons.kafka.util.WrapUtil;
import com.drararix.commons.util.DateUtils;
import com.drararix.commons.util.IPAddressUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerEndpoint;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.config.MethodKafkaListenerEndpoint;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.MessageListenerContainer;

public class DrararixKafkaListenerEndpointRegistry extends KafkaListenerEndpointRegistry {

    /**
     * Starts at the default phase; the first auto-start container with a custom phase fixes it,
     * and any later custom phase that differs is rejected.
     */
    private int phase = AbstractMessageListenerContainer.DEFAULT_PHASE;

    private String prefix;

    private PropertyTopicConfig propertyTopicConfig;

    @Override
    protected MessageListenerContainer createListenerContainer(KafkaListenerEndpoint endpoint,
                                                               KafkaListenerContainerFactory<?> factory) {

        // Only method-based endpoints are handled; any other endpoint type fails this cast with
        // ClassCastException.
        MethodKafkaListenerEndpoint methodEndpoint = (MethodKafkaListenerEndpoint) endpoint;
        Collection<String> list = methodEndpoint.getTopics();
        boolean isSpecial = false;
        // Broadcast names are checked against the topics before the prefix is applied, and one
        // matching topic is enough to treat the whole endpoint as broadcast.
        for (String topic : list) {
            if (propertyTopicConfig.isBroadcastTopics(topic)) {
                isSpecial = true;
                break;
            }
        }
        String localIp = IPAddressUtil.getLocalIp();
        if (isSpecial) {
            methodEndpoint.setTopics(WrapUtil.wrapTopic(prefix, methodEndpoint.getTopics()));
            localIp = localIp.replaceAll("\\.", "");
            methodEndpoint.setGroupId(WrapUtil.wrapGroupId(prefix, methodEndpoint.getGroupId() + "-" + localIp));
        } else {
            methodEndpoint.setTopics(WrapUtil.wrapTopic(prefix, methodEndpoint.getTopics()));
            // A listener without a groupId keeps the container's group (its id or the consumer group-id).
            if (methodEndpoint.getGroupId() != null) {
                methodEndpoint.setGroupId(WrapUtil.wrapGroupId(prefix, methodEndpoint.getGroupId()));
            }
        }

        List<String> topics = Lists.newArrayList(methodEndpoint.getTopics());
        // A listener given a topic pattern or partitions has no topic names and keeps its client id.
        if (!topics.isEmpty()) {
            String firstTopic = topics.get(0);
            firstTopic = StringUtils.lowerCase(firstTopic);
            firstTopic = StringUtils.substringBeforeLast(firstTopic,"-topic");
            methodEndpoint.setClientIdPrefix(firstTopic.concat("-").concat(localIp).concat("-").concat(DateUtils.timeByFormat("MMddHHmmss")));
        }

        MessageListenerContainer listenerContainer = factory.createListenerContainer(endpoint);

        // The container is created outside the normal bean lifecycle, so its initialisation
        // callback is run here by hand, and a failure surfaces as BeanInitializationException.
        if (listenerContainer instanceof InitializingBean) {
            try {
                ((InitializingBean) listenerContainer).afterPropertiesSet();
            } catch (Exception ex) {
                throw new BeanInitializationException("Failed to initialize message listener container", ex);
            }
        }

        int containerPhase = listenerContainer.getPhase();
        if (listenerContainer.isAutoStartup() &&
                containerPhase != AbstractMessageListenerContainer.DEFAULT_PHASE) {  // a custom phase value
            if (phase != AbstractMessageListenerContainer.DEFAULT_PHASE && phase != containerPhase) {
                throw new IllegalStateException("Encountered phase mismatch between container factory definitions: " +
                        phase + " vs " + containerPhase);
            }
            this.phase = listenerContainer.getPhase();
        }

        return listenerContainer;
    }


    public void setPropertyTopicConfig(PropertyTopicConfig propertyTopicConfig) {
        this.propertyTopicConfig = propertyTopicConfig;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
