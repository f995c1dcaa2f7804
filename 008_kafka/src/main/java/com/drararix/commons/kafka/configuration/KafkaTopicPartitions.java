/*
 * Holds per-topic partition counts bound from kafka.topic.partitions, plus a default count from
 * kafka.partition, and picks a random partition for the producer utility.
 */
package com.drararix.commons.kafka.configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置实例
 *
 *     kafka:
 *       partition: 0  #制定每个topic的分区数
 *       topic:
 *         partitions:  #单个单个指定topic分区数
 *           eboard: 2
 *           rests: 3
 **/
@ConfigurationProperties(prefix = "kafka.topic")
public class KafkaTopicPartitions {

    @Value("${kafka.partition:1}")
    private Integer partition;
    private Map<String, Integer> partitions = new HashMap();
    private Random random = new Random();

    /**
     * A per-topic entry wins over the default; with no entry and a default of zero or less the
     * result is null.
     */
    private Integer getPartition(String topic) {
        if (partitions.containsKey(topic)) {
            return partitions.get(topic);
        }
        if (partition > 0) {
            return partition;
        }
        return null;
    }

    /**
     * return 0-x
     */
    public synchronized Integer getCurrentPartition(String topic) {
        // E.g. eboard mapped to 2 yields 0 or 1 at random. A null count returns null, so the
        // producer's partitioner decides. The method is synchronized around the shared Random.
        Integer partitionCount = getPartition(topic);
        if (partitionCount != null) {
            return random.nextInt(partitionCount);
        }
        return null;
    }

    public Map<String, Integer> getPartitions() {
        return partitions;
    }

    public void setPartitions(Map<String, Integer> partitions) {
        this.partitions = partitions;
    }
}
