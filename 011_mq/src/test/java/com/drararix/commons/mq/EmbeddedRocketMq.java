package com.drararix.commons.mq;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * Name server 127.0.0.1:19876 and broker 127.0.0.1:20911 in this JVM for the tests, with the given
 * topics created up front, a 1 s transaction check-back, SQL92 filters and every delay level 1 s
 * (so redeliveries come after 1 s); its store is deleted on stop.
 * As the extension of the test classes (one broker per JVM): started before the first class with
 * TOPICS, stopped once every class has run, after closing their Spring context, so that its
 * consumers and producers stop first.
 */
class EmbeddedRocketMq implements BeforeAllCallback, AfterAllCallback, ExtensionContext.Store.CloseableResource {

    static final String NAMESRV = "127.0.0.1:19876";
    /**
     * The tests' topics, and the retry topics of the consumer groups whose messages are redelivered
     * (a consumer learns of topics made later only on its 30 s route refresh).
     */
    static final String[] TOPICS = {"T_SEND", "T_TX", "T_REQ", "T_RATE", "T_CONSUME", "T_REPLY", "T_ORDER", "T_SQL", "T_RECORD",
            "%RETRY%GID_C_CONSUME"};

    private ConfigurableApplicationContext context;

    /**
     * Adds the appender, under the given name, to the mq_topic logger once (call it after Spring Boot
     * has set up logging).
     */
    static void listenOnMqTopic(ListAppender<ILoggingEvent> appender, String name) {
        Logger logger = (Logger) LoggerFactory.getLogger("mq_topic");
        if (logger.getAppender(name) == null) {
            appender.setName(name);
            appender.start();
            logger.addAppender(appender);
        }
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) {
        extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(NAMESRV, key -> {
            try {
                start(TOPICS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        });
    }

    @Override
    public void afterAll(ExtensionContext extensionContext) {
        EmbeddedRocketMq running = extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).get(NAMESRV, EmbeddedRocketMq.class);
        running.context = (ConfigurableApplicationContext) SpringExtension.getApplicationContext(extensionContext);
    }

    @Override
    public void close() {
        if (context != null) {
            context.close();
        }
        stop();
    }

    private String dir;
    private NamesrvController namesrv;
    private BrokerController broker;

    void start(String... topics) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        dir = Files.createTempDirectory("rocketmq-test").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + "/namesrv/kvConfig.json");
        namesrvConfig.setConfigStorePath(dir + "/namesrv/namesrv.properties");
        NettyServerConfig namesrvNet = new NettyServerConfig();
        namesrvNet.setListenPort(19876);
        namesrv = new NamesrvController(namesrvConfig, namesrvNet);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(NAMESRV);
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAutoCreateSubscriptionGroup(true);
        brokerConfig.setTransactionCheckInterval(1000);
        brokerConfig.setTransactionTimeOut(1000);
        brokerConfig.setEnablePropertyFilter(true);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir + "/store");
        storeConfig.setStorePathCommitLog(dir + "/store/commitlog");
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(20912);
        storeConfig.setMessageDelayLevel(String.join(" ", java.util.Collections.nCopies(18, "1s")));
        NettyServerConfig brokerNet = new NettyServerConfig();
        brokerNet.setListenPort(20911);
        broker = new BrokerController(brokerConfig, brokerNet, new NettyClientConfig(), storeConfig);
        broker.initialize();
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.start();
    }

    void stop() {
        broker.shutdown();
        broker.getTransactionalMessageCheckListener().shutDown();
        namesrv.shutdown();
        UtilAll.deleteFile(new File(dir));
    }
}
