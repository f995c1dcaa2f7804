/*
 * Checks that RocketMQSupport treats an async-send timeout of 0 as the configured default. With a
 * plain new MqConfig(), the mocked template must receive the destination "T:tag" and 5 × 60 000 =
 * 300 000 ms.
 */
package com.drararix.commons.mq;

import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQSupport;
import com.drararix.commons.mq.core.RocketMQTemplate;

import org.apache.rocketmq.client.producer.SendCallback;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class AsyncSendTimeoutTest {

    @Test
    void zeroTimeoutMeansTheConfiguredMinutes() throws Exception {
        RocketMQTemplate template = mock(RocketMQTemplate.class);
        RocketMQSupport support = new RocketMQSupport();
        // A RocketMQSupport built with new gets no injection, so its collaborators are set by
        // reflection. The template is a mock, so nothing is actually sent.
        ReflectionTestUtils.setField(support, "rocketMQTemplate", template);
        ReflectionTestUtils.setField(support, "mqConfig", new MqConfig());
        ReflectionTestUtils.setField(support, "kafkaNoticeSupport", mock(KafkaNoticeSupport.class));

        // The last argument, 0, is the timeout under test.
        support.asyncSendMsgWithCid("T", "tag", "body", null, 7L, mock(SendCallback.class), 0);

        // asyncTimeout defaults to 5 minutes
        verify(template).asyncSend(eq("T:tag"), any(), any(SendCallback.class), eq(300000L));
    }
}
