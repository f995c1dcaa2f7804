package com.drararix.commons.mq;

import com.drararix.commons.mq.annotation.TransactionMessage;
import com.drararix.commons.mq.producer.MQProducerUtil;

import java.util.Collections;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.annotation.Transactional;

/**
 * An application of commons-mq: its @Transactional service sends transactional messages.
 */
@SpringBootApplication
public class MqTestApplication {

    @Bean
    public OrderService orderService() {
        return new OrderService();
    }

    public static class OrderService {

        /**
         * Sends inside the transaction; the advisor commits the message after the DB commit.
         */
        @Transactional
        @TransactionMessage
        public void placeOrder(String topic, String bid, boolean fail) {
            MQProducerUtil.sendTransMsg(topic, "tx", Collections.singletonMap("order", bid), bid, 7L);
            if (fail) {
                throw new IllegalStateException("order failed");
            }
        }

        /**
         * Sends inside the transaction but leaves the commit to the broker's check-back.
         */
        @Transactional
        public void placeOrderLeftToCheckBack(String topic, String bid) {
            MQProducerUtil.sendTransMsg(topic, "tx", Collections.singletonMap("order", bid), bid, 7L);
        }
    }
}
