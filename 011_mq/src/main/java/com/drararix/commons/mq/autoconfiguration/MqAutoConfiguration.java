/*
 * Wires the commons-mq beans around a single RocketMQTemplate built from MqConfig, which the
 * transaction-listener processor, the consumer container processor and the @TransactionMessage
 * aspect all share. The consumer processor and the aspect also share one MqRecordService and one
 * KafkaNoticeSupport. The two ObjectMapper lookups take the context's mapper when exactly one
 * exists and otherwise fall back to JacksonConfig's. The two DAOs are MyBatis mappers added to the
 * application's own SqlSessionTemplate.
 */
package com.drararix.commons.mq.autoconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drararix.commons.config.JacksonConfig;
import com.drararix.commons.mq.aop.TransactionMessageAspect;
import com.drararix.commons.mq.configuration.JacksonFallbackConfiguration;
import com.drararix.commons.mq.configuration.MQTransactionListenerProcessor;
import com.drararix.commons.mq.configuration.MessageListenerContainerProcessor;
import com.drararix.commons.mq.configuration.MqConfig;
import com.drararix.commons.mq.configuration.RocketMQConfigUtils;
import com.drararix.commons.mq.core.KafkaNoticeSupport;
import com.drararix.commons.mq.core.RocketMQSupport;
import com.drararix.commons.mq.core.RocketMQTemplate;
import com.drararix.commons.mq.core.SpecialRocketMQSupport;
import com.drararix.commons.mq.db.dal.dao.ArchMQMessageDao;
import com.drararix.commons.mq.db.dal.dao.TransactionMessageDao;
import com.drararix.commons.mq.db.service.DefaultDataSourceMqRecordService;
import com.drararix.commons.mq.db.service.MqRecordService;
import com.drararix.commons.mq.endpoint.MqConfigEndpoint;
import com.drararix.commons.mq.listener.TransactionListenerImpl;
import com.drararix.commons.mq.producer.MQProducerUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;

/**
 * commons-mq: binds MqConfig (commons.mq.*), starts the producer against
 * commons.mq.name-serv-addr and the transactional producers of the @MQTransactionListener beans,
 * and registers the mappers, record service, notices, the @TransactionMessage advisor, the
 * mqconfig actuator endpoint and the consumers of the @MessageListener beans. Ordered after the
 * web part, so that its ObjectMapper, when present, is the only one.
 */
@Configuration
@EnableConfigurationProperties(MqConfig.class)
@Import(JacksonFallbackConfiguration.class)
@AutoConfigureAfter(name = "com.drararix.commons.web.autoconfiguration.WebAutoConfiguration")
public class MqAutoConfiguration {

    /**
     * The producer is only built here; RocketMQTemplate starts it in afterPropertiesSet and shuts
     * it down in destroy, both called by Spring.
     */
    @Bean
    public RocketMQTemplate rocketMQTemplate(MqConfig mqConfig, ObjectProvider<ObjectMapper> objectMapper) {
        DefaultMQProducer producer = new DefaultMQProducer(mqConfig.getProducerGroup());
        producer.setNamesrvAddr(mqConfig.getNameServAddr());
        // A blank timeout keeps the producer's default. Otherwise the value must be a plain
        // integer: "3000" gives 3000 ms, while "3s" makes parseInt throw NumberFormatException and
        // bean creation fails.
        if (StringUtils.isNotBlank(mqConfig.getSendMsgTimeoutMillis())) {
            producer.setSendMsgTimeout(Integer.parseInt(mqConfig.getSendMsgTimeoutMillis()));
        }
        // getIfUnique returns the context's ObjectMapper only when exactly one exists; when there
        // are none or several, the supplier's JacksonConfig mapper is used.
        return new RocketMQTemplate(producer, objectMapper.getIfUnique(() -> JacksonConfig.getInstance().objectMapper()));
    }

    /**
     * Taking the template as a parameter means it is fully initialised, with its producer started,
     * before the processor that starts the transaction producers exists.
     */
    @Bean(RocketMQConfigUtils.ROCKETMQ_TRANSACTION_ANNOTATION_PROCESSOR_BEAN_NAME)
    public MQTransactionListenerProcessor mqTransactionListenerProcessor(ApplicationContext applicationContext,
                                                                         RocketMQTemplate rocketMQTemplate) {
        return new MQTransactionListenerProcessor(applicationContext, rocketMQTemplate);
    }

    /**
     * Starts the consumers of the @MessageListener beans once the context is refreshed.
     */
    @Bean
    public MessageListenerContainerProcessor messageListenerContainerProcessor(ApplicationContext applicationContext, MqConfig mqConfig,
                                                                               KafkaNoticeSupport kafkaNoticeSupport,
                                                                               MqRecordService mqRecordService,
                                                                               ObjectProvider<ObjectMapper> objectMapper) {
        // The processor is a SmartLifecycle, so building it here starts nothing; consumers start
        // only when the context calls start() at the end of refresh.
        return new MessageListenerContainerProcessor(applicationContext, mqConfig, kafkaNoticeSupport, mqRecordService,
                objectMapper.getIfUnique(() -> JacksonConfig.getInstance().objectMapper()));
    }

    /**
     * Needs a SqlSessionTemplate bean in the context; without one, creating this bean fails.
     */
    @Bean
    public ArchMQMessageDao archMQMessageDao(SqlSessionTemplate sqlSessionTemplate) {
        return mapper(sqlSessionTemplate, ArchMQMessageDao.class);
    }

    @Bean
    public TransactionMessageDao transactionMessageDao(SqlSessionTemplate sqlSessionTemplate) {
        return mapper(sqlSessionTemplate, TransactionMessageDao.class);
    }

    /**
     * Adds the mapper to this session's MyBatis configuration only, so the application's own
     * mapper scanning is left as it is.
     */
    private static <T> T mapper(SqlSessionTemplate sqlSessionTemplate, Class<T> type) {
        org.apache.ibatis.session.Configuration configuration = sqlSessionTemplate.getConfiguration();
        // MyBatis rejects a second addMapper for a type it already knows, so the check lets the
        // application's own scan register the DAO first without a startup error.
        if (!configuration.hasMapper(type)) {
            configuration.addMapper(type);
        }
        // The returned proxy runs on the SqlSessionTemplate, so its statements join the
        // Spring-managed session and transaction of the calling thread.
        return sqlSessionTemplate.getMapper(type);
    }

    @Bean
    public MqRecordService mqRecordService() {
        return new DefaultDataSourceMqRecordService();
    }

    @Bean
    public KafkaNoticeSupport kafkaNoticeSupport() {
        return new KafkaNoticeSupport();
    }

    @Bean
    public RocketMQSupport rocketMQSupport() {
        RocketMQSupport rocketMQSupport = new RocketMQSupport();
        // Hands the instance to MQProducerUtil through a static setter, so code that calls
        // MQProducerUtil statically reaches this bean; the setter runs only when this bean is
        // created.
        MQProducerUtil.setRocketMQSupport(rocketMQSupport);
        return rocketMQSupport;
    }

    @Bean
    public SpecialRocketMQSupport specialRocketMQSupport() {
        return new SpecialRocketMQSupport();
    }

    /**
     * Ordered before the transaction advisor, so it wraps @Transactional: the messages are
     * committed after the database commit. Its collaborators are lazy, so that this advisor,
     * created early by the auto-proxy creator, does not pull them in early.
     */
    @Bean
    public TransactionMessageAspect transactionMessageAspect(@Lazy MqConfig mqConfig, @Lazy RocketMQTemplate rocketMQTemplate,
                                                             @Lazy KafkaNoticeSupport kafkaNoticeSupport,
                                                             @Lazy MqRecordService mqRecordService) {
        TransactionMessageAspect aspect = new TransactionMessageAspect(mqConfig, rocketMQTemplate, kafkaNoticeSupport, mqRecordService);
        // HIGHEST_PRECEDENCE is Integer.MIN_VALUE, the smallest order value, which makes this the
        // outermost advisor on any method it shares with other ordered advisors.
        aspect.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return aspect;
    }

    @Bean
    public TransactionListenerImpl transactionListenerImpl() {
        return new TransactionListenerImpl();
    }

    @Bean
    public MqConfigEndpoint mqConfigEndpoint() {
        return new MqConfigEndpoint();
    }
}
