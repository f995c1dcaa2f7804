package com.drararix.commons.mq;

import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Name server 127.0.0.1:19876 and broker 127.0.0.1:20911 in this JVM for the tests, with the given
 * topics created up front and a 1 s transaction check-back.
 */
class EmbeddedRocketMq {

    static final String NAMESRV = "127.0.0.1:19876";

    private NamesrvController namesrv;
    private BrokerController broker;

    void start(String... topics) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        String dir = Files.createTempDirectory("rocketmq-test").toString();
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
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir + "/store");
        storeConfig.setStorePathCommitLog(dir + "/store/commitlog");
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(20912);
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
    }
}
