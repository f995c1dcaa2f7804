/*
 * Spring configuration that builds the `LoggerAspect` bean and fills `DataCache.loggerMap`, the
 * set of tracking keys the aspect checks. The ignore set is parsed from logging.ignore. Tracking
 * keys come either from the static logging.trackItems list or, when that list is empty and a
 * remote URL is set, from a single-thread poller. The poller POSTs to that URL and swaps in the
 * "url" entries it returns. The poller is held in a static field under a class-level lock, so at
 * most one runs per class loader, and `stopTrackPoller` shuts it down on context close.
 */
package com.drararix.commons.logger.autoconfiguration;

import cn.hutool.http.HttpRequest;

import com.drararix.commons.core.cache.DataCache;
import com.drararix.commons.logger.aop.LoggerAspect;
import com.drararix.commons.logger.bean.TrackDataBean;
import com.drararix.commons.logger.interceptor.LoggerInterceptor;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggerAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(LoggerAutoConfiguration.class);

    // 样本数据：WebLoginController#loginBeforeSelectCompany,LoginController#login
    @Value("${logging.ignore:WebLoginController#loginBeforeSelectCompany,LoginController#login}")
    private String ignoreClassMethods;

    @Value("${logging.trackItems:}")
    private String trackItems;
    /**
     * Unit is seconds (see `scheduleAtFixedRate`), so the default 72000 means a refresh every 20
     * hours.
     */
    @Value("${logging.trackPeriod:72000}")
    private Long loadPeriod;
    @Value("${logging.trackRemoteUrl:}")
    private String trackUrl;
    @Value("${logging.trackCid:}")
    private String trackCid;
    @Value("${logging.trackToken:}")
    private String token;

    /**
     * Static, so it is shared by all instances of this configuration; it is only read or written
     * while holding the class lock.
     */
    private static ScheduledExecutorService scheduledExecutorService;

    public LoggerInterceptor loggerInterceptor() {
        LoggerInterceptor loggerInterceptor = new LoggerInterceptor();
        loggerInterceptor.setUrl(Arrays.asList("/**"));
        loggerInterceptor.setOrder(0);
        return loggerInterceptor;
    }

    @Bean
    public LoggerAspect loggerAspect() {
        Set<String> sets = new HashSet<>();

        ignoreClassMethods = StringUtil.trimAll(ignoreClassMethods);
        // Commons-lang3 split treats the separator string as a set of characters and collapses
        // adjacent separators, so empty entries are dropped.
        for (String s : StringUtils.split(ignoreClassMethods, ",")) {
            sets.add(s);
        }
        Logger statics_log = LoggerFactory.getLogger("statics_logger");
        if (StringUtil.isNotEmpty(trackItems)) {
            logger.debug("trackItems:" + trackItems);
            Map<String, Logger> tmpMap = new ConcurrentHashMap<>();

            trackItems = StringUtil.trimAll(trackItems);
            // Because split treats "$$$" as the single character '$', both "a$$$b" and "a$b" yield
            // the items a and b.
            for (String s : StringUtils.split(trackItems, "$$$")) {
                // api or service
                tmpMap.put(s.trim(), statics_log);
            }
            // The map is replaced as a whole rather than modified, so readers see either the old
            // keys or the new ones.
            DataCache.loggerMap = tmpMap;
        } else {
            // Static trackItems take precedence; the remote poller is only considered when that
            // list is empty.
            synchronized (LoggerAutoConfiguration.class) {
                // The null check keeps a second call of this bean method from starting a second
                // poller.
                if (StringUtil.isNotEmpty(trackUrl) && null == scheduledExecutorService) {
                    scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
                    // First poll runs one second after scheduling, then every `loadPeriod`
                    // seconds.
                    scheduledExecutorService.scheduleAtFixedRate(
                            () -> {
                                logger.debug("trackRemoteUrl:" + trackUrl);
                                try {
                                    // Requests all tracking keys unless a specific cid is
                                    // configured; the token goes in a header and the call times
                                    // out after 60000 ms.
                                    String opt = StringUtil.isNotEmpty(trackCid) ? trackCid : "all";
                                    String result = HttpRequest.post(trackUrl)
                                            .header("token", token)
                                            .body("{\"cid\": \"" + opt + "\"}")
                                            .timeout(60000)
                                            .execute()
                                            .body();
                                    logger.debug("trackRemoteUrl data:" + result);
                                    TrackDataBean trackDataBean = JsonUtil.toObj(result, TrackDataBean.class);
                                    // The map is only replaced on status 0 with data; otherwise
                                    // the previous keys stay in force. Entries without a "url" are
                                    // skipped.
                                    if (null != trackDataBean && trackDataBean.getStatus() == 0 && null != trackDataBean.getData()) {
                                        Map<String, Logger> tmp = new ConcurrentHashMap<>();
                                        trackDataBean.getData().stream().forEach(e -> {
                                            if (null != e.get("url")) {
                                                tmp.put(e.get("url"), statics_log);
                                            }
                                        });
                                        DataCache.loggerMap = tmp;
                                    }
                                } catch (Exception e) {
                                    // Catching here matters because a task that throws from
                                    // `scheduleAtFixedRate` is never run again.
                                    logger.error(e.getMessage(), e);
                                }
                            }, 1, loadPeriod, TimeUnit.SECONDS
                    );
                    logger.debug("trackPeriod:" + loadPeriod);
                }
            }
        }
        return new LoggerAspect(sets);
    }

    /**
     * Stops the poller when the context closes, so a restarted context starts a new one.
     */
    @PreDestroy
    public void stopTrackPoller() {
        // Uses the same lock as the bean method, so starting and stopping cannot interleave;
        // `shutdownNow` also interrupts a poll in progress.
        synchronized (LoggerAutoConfiguration.class) {
            if (null != scheduledExecutorService) {
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
        }
    }

}
