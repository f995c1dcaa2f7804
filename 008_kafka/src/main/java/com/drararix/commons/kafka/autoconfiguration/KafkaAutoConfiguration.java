/*
 * Switches on the shared Kafka setup only when kafka.enabled is true, pulling in the producer,
 * consumer, partition and topic-property configurations. As the listener configurer, it hands
 * Spring's registrar a custom endpoint registry built with the configured prefix and topic
 * properties, so annotated listener endpoints get their containers from that registry. It also
 * exposes a partition lookup helper and the pause/resume controller.
 */
package com.drararix.commons.kafka.autoconfiguration;

import com.drararix.commons.kafka.configuration.KafkaConsumerConfig;
import com.drararix.commons.kafka.configuration.KafkaProducerConfig;
import com.drararix.commons.kafka.configuration.KafkaTopicPartitions;
import com.drararix.commons.kafka.configuration.PropertyTopicConfig;
import com.drararix.commons.kafka.configuration.DrararixKafkaListenerEndpointRegistry;
import com.drararix.commons.kafka.controller.KafkaManageController;

import javax.annotation.Resource;

import org.apache.kafka.clients.consumer.Consumer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.KafkaListenerConfigurer;
import org.springframework.kafka.config.KafkaListenerEndpointRegistrar;
import org.springframework.kafka.core.ConsumerFactory;

@Configuration
@ConditionalOnProperty(name = "kafka.enabled", havingValue = "true")
@ImportAutoConfiguration({KafkaProducerConfig.class, KafkaConsumerConfig.class,
        KafkaTopicPartitions.class, PropertyTopicConfig.class})
public class KafkaAutoConfiguration implements KafkaListenerConfigurer {


    // Defaults to drararix when kafka.prefix is unset; it is copied into the registry when that
    // bean is built, so a later setPrefix call does not reach an already created registry.
    @Value("${kafka.prefix:drararix}")
    private String prefix;

    @Resource
    private PropertyTopicConfig propertyTopicConfig;

    @Override
    public void configureKafkaListeners(KafkaListenerEndpointRegistrar registrar) {
        // Inside a @Configuration class this call goes through the bean proxy, so the registrar
        // receives the same singleton registry bean that the controller looks up by name, not a
        // second instance.
        registrar.setEndpointRegistry(drararixKafkaListenerEndpointRegistry());
    }

    @Bean
    public DrararixKafkaListenerEndpointRegistry drararixKafkaListenerEndpointRegistry() {
        DrararixKafkaListenerEndpointRegistry registry = new DrararixKafkaListenerEndpointRegistry();
        registry.setPrefix(prefix);
        registry.setPropertyTopicConfig(propertyTopicConfig);
        return registry;
    }

    @Bean
    public PartitionFinder finder(ConsumerFactory<String, String> consumerFactory) {
        return new PartitionFinder(consumerFactory);
    }

    @Bean
    public KafkaManageController kafkaManageController() {
        return new KafkaManageController();
    }

    public static class PartitionFinder {

        private final ConsumerFactory<String, String> consumerFactory;

        public PartitionFinder(ConsumerFactory<String, String> consumerFactory) {
            this.consumerFactory = consumerFactory;
        }

        /**
         * Opens a fresh consumer on each call and closes it through try-with-resources, returning
         * partition numbers as strings; e.g. a topic with partitions 0, 1 and 2 gives
         * {"0","1","2"}. The topic name is used as given, with no prefix applied.
         */
        public String[] partitions(String topic) {
            try (Consumer<String, String> consumer = consumerFactory.createConsumer()) {
                return consumer.partitionsFor(topic).stream().map(pi -> "" + pi.partition())
                        .toArray(String[]::new);
            }
        }

    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
