package com.drararix.commons.kafka.configuration;

import com.drararix.commons.kafka.util.KafkaProducerUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.serializer.StringOrBytesSerializer;

/**
 * The producer from spring.kafka.*: keys and values may be String or byte[]. The template, the topic
 * partitions and the kafka.prefix are handed to KafkaProducerUtil.
 */
@Configuration
@EnableConfigurationProperties(KafkaProperties.class)
public class KafkaProducerConfig {

    @Value("${kafka.prefix:drararix}")
    private String prefix;

    @Bean
    public ProducerFactory<Object, Object> kafkaProducerFactory(KafkaProperties kafkaProperties) {
        return new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties(),
                new StringOrBytesSerializer(), new StringOrBytesSerializer());
    }

    @Bean
    public KafkaTemplate<Object, Object> kafkaTemplate(ProducerFactory<Object, Object> kafkaProducerFactory,
                                                       KafkaTopicPartitions kafkaTopicPartitions) {
        KafkaTemplate<Object, Object> kafkaTemplate = new KafkaTemplate<>(kafkaProducerFactory);
        KafkaProducerUtil.setKafkaTemplate(kafkaTemplate);
        KafkaProducerUtil.setKafkaTopicPartitions(kafkaTopicPartitions);
        KafkaProducerUtil.setPrefix(prefix);
        return kafkaTemplate;
    }
}
