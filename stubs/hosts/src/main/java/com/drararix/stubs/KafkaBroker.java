package com.drararix.stubs;

import java.io.IOException;
import java.nio.file.Files;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-in for the Kafka cluster that 008_kafka (commons-kafka) sends to and listens on:
 * spring-kafka-test's EmbeddedKafkaBroker, one broker with its own ZooKeeper, listening on
 * 127.0.0.1:port. Topics are created on first use, with 8 partitions each. Its logs are kept to warnings.
 */
public class KafkaBroker {

    public static EmbeddedKafkaBroker start(int port) throws IOException {
        for (String name : new String[] {"kafka", "org.apache.kafka", "org.apache.zookeeper", "state.change.logger"}) {
            ((Logger) LoggerFactory.getLogger(name)).setLevel(Level.WARN);
        }
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 8).kafkaPorts(port)
                .brokerProperty("listeners", "PLAINTEXT://127.0.0.1:" + port)
                .brokerProperty("log.dir", Files.createTempDirectory("kafka-broker").toString());
        broker.afterPropertiesSet();
        return broker;
    }
}
