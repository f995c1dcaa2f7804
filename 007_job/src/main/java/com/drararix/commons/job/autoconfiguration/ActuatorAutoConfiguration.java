/*
 * Builds the xxl-job executor and the job SDK service from drararix.job.* properties, then hands
 * the canary host, environment and fixed company id to CidUtil. The executor bean is started by
 * Spring and destroyed on shutdown. jobSdkService sets the static SdkUrl.ADMIN_ADDRESS before it
 * constructs the SDK implementation.
 */
package com.drararix.commons.job.autoconfiguration;

import com.drararix.commons.job.sdk.JobSdkService;
import com.drararix.commons.job.sdk.impl.DefaultJobSdkServiceImpl;
import com.drararix.commons.job.sdk.util.SdkUrl;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Loaded only when drararix.job.actuator.enable is "true". afterSingletonsInstantiated passes the
 * canary settings into CidUtil's static fields once every singleton exists.
 */
@Configuration
@ConditionalOnProperty(name = "drararix.job.actuator.enable", havingValue = "true")
public class ActuatorAutoConfiguration implements SmartInitializingSingleton {

    private Logger logger = LoggerFactory.getLogger(ActuatorAutoConfiguration.class);

    @Value("${drararix.job.admin.addresses}")
    private String adminAddresses;

    @Value("${drararix.job.executor.appname:job-executor}")
    private String appName;

    @Value("${drararix.job.executor.ip}")
    private String ip;

    @Value("${drararix.job.executor.port:9999}")
    private int port;

    @Value("${drararix.job.accessToken}")
    private String accessToken;

    @Value("${drararix.job.executor.logpath}")
    private String logPath;

    @Value("${drararix.job.executor.logretentiondays:-1}")
    private int logRetentionDays;

    @Value("${commons.canary.host:''}")
    private String grayHost;

    @Value("${commons.env:''}")
    private String env;

    /**
     * A value of 0 makes CidUtil.getCids query the gray config service, and any other value is
     * returned as the only company id.
     */
    @Value("${commons.cid:0}")
    private long cid;

    /**
     * Spring calls start after this method returns and destroy when the context closes, so the
     * executor is only configured here and must not be started by hand.
     */
    @Bean(initMethod = "start", destroyMethod = "destroy")
    public XxlJobSpringExecutor xxlJobExecutor() {
        logger.info(">>>>>>>>>>> xxl-job config init.");
        XxlJobSpringExecutor xxlJobSpringExecutor = new XxlJobSpringExecutor();
        xxlJobSpringExecutor.setAdminAddresses(adminAddresses);
        xxlJobSpringExecutor.setAppName(appName);
        xxlJobSpringExecutor.setIp(ip);
        xxlJobSpringExecutor.setPort(port);
        xxlJobSpringExecutor.setAccessToken(accessToken);
        xxlJobSpringExecutor.setLogPath(logPath);
        xxlJobSpringExecutor.setLogRetentionDays(logRetentionDays);

        return xxlJobSpringExecutor;
    }

    /**
     * The SDK posts to the first admin address; it needs a RestTemplate bean named restTemplate.
     */
    @Bean
    public JobSdkService jobSdkService() {
        // Only the first comma-separated entry is kept and trimmed, so "a:8080, b:8080" gives
        // "a:8080", and a single address is used whole.
        SdkUrl.ADMIN_ADDRESS = adminAddresses.split(",")[0].trim();
        return new DefaultJobSdkServiceImpl();
    }

    @Override
    public void afterSingletonsInstantiated() {
        // CidUtil's methods depend on these values, so they must not run before this callback,
        // because env is still null until then.
        CidUtil.setGrayHost(grayHost);
        CidUtil.setEnv(env);
        CidUtil.setCid(cid);
    }
}
