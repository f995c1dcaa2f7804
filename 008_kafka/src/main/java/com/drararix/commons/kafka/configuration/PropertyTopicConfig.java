/*
 * Binds the kafka.topic.eventbus properties: a map from key to "topic#partition" strings, and a
 * set of broadcast topic names that the endpoint registry checks when it creates listener
 * containers.
 */
package com.drararix.commons.kafka.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * kafka:
 *   topic:
 *    eventbus:
 *      props:
 *        activiti-flow-topic: "eboard-flow-topic#11"
 *        attendance-calc-topic: "attendance-calc#1"
 **/
@ConfigurationProperties(prefix = "kafka.topic.eventbus")
public class PropertyTopicConfig {

    /**
     * eboard-flow-topic#11
     */
    private Map<String, String> props = new HashMap<>();

    /**
     * kafka.topic.eventbus.broadcast-topics=liveness,readiness
     */
    private Set<String> broadcastTopics = new HashSet<>();

    /**
     * Splits the stored value on '#', so eboard-flow-topic#11 gives 11. An unknown key gives -1,
     * and a value with no '#' throws ArrayIndexOutOfBoundsException.
     */
    public int getPartition(String groupId) {
        if (props.containsKey(groupId)) {
            String info = props.get(groupId);
            String[] arr = info.split("#");
            return Integer.parseInt(arr[1]);
        }
        return -1;
    }

    /**
     * Returns the part before the first '#', e.g. eboard-flow-topic, or an empty string for an
     * unknown key.
     */
    public String getTopic(String groupId) {
        if (props.containsKey(groupId)) {
            String info = props.get(groupId);
            String[] arr = info.split("#");
            return arr[0];
        }
        return "";
    }

    /**
     * Exact, case-sensitive match against the unprefixed topic name.
     */
    public boolean isBroadcastTopics(String topic) {
        return broadcastTopics.contains(topic);
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public void setBroadcastTopics(Set<String> broadcastTopics) {
        this.broadcastTopics = broadcastTopics;
    }
}
