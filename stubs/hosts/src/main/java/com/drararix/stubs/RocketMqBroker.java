package com.drararix.stubs;

import java.nio.file.Files;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the RocketMQ cluster that 011_mq (commons-mq) sends to: a name server on
 * 127.0.0.1:namesrvPort and one broker on 127.0.0.1:brokerPort (it also uses brokerPort - 2 and
 * brokerPort + 1), run in-process from rocketmq-namesrv and rocketmq-broker 4.9.7. Topics are
 * created on first use; transactional half messages are checked back after 1 s; consumers may
 * filter by SQL92 (@MessageListener selectorType SQL92). The store lives
 * in a temporary folder. Needs the JVM flags --add-opens java.base/java.nio=ALL-UNNAMED
 * --add-exports java.base/jdk.internal.ref=ALL-UNNAMED. Its logs are kept to warnings.
 */
public class RocketMqBroker {

    public static BrokerController start(int namesrvPort, int brokerPort) throws Exception {
        for (String name : new String[] {"RocketmqNamesrv", "RocketmqBroker", "RocketmqStore", "RocketmqRemoting",
                "RocketmqCommon", "RocketmqTransaction", "RocketmqStats", "RocketmqClient"}) {
            ((Logger) LoggerFactory.getLogger(name)).setLevel(Level.WARN);
        }
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        String dir = Files.createTempDirectory("rocketmq").toString();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + "/namesrv/kvConfig.json");
        namesrvConfig.setConfigStorePath(dir + "/namesrv/namesrv.properties");
        NettyServerConfig namesrvNet = new NettyServerConfig();
        namesrvNet.setListenPort(namesrvPort);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNet);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAutoCreateSubscriptionGroup(true);
        brokerConfig.setTransactionCheckInterval(1000);
        brokerConfig.setTransactionTimeOut(1000);
        brokerConfig.setEnablePropertyFilter(true);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir + "/store");
        storeConfig.setStorePathCommitLog(dir + "/store/commitlog");
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerPort + 1);
        NettyServerConfig brokerNet = new NettyServerConfig();
        brokerNet.setListenPort(brokerPort);
        BrokerController broker = new BrokerController(brokerConfig, brokerNet, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        return broker;
    }
}
