/*
 * Exposes operational HTTP endpoints for one service instance. They cover a status map with
 * version, uptime, host name and commit id, a health probe and a loopback-only shutdown trigger.
 * Others inspect and evict entries in the injected Caffeine cache of Kryo-serialized bytes, change
 * WtRateLimiter settings and edit the names tracked in DataCache.loggerMap. Version, commit id and
 * host name are read once and kept in static fields that all requests share. The start time fields
 * are fixed at class initialization, so uptime counts from then rather than from the first
 * request.
 */
package com.drararix.commons.web.controller;

import com.github.benmanes.caffeine.cache.Cache;
import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.core.cache.DataCache;
import com.drararix.commons.core.event.ShutdownEvent;
import com.drararix.commons.core.ratelimit.WtRateLimiter;
import com.drararix.commons.ex.BaseException;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.util.StringUtil;
import com.drararix.commons.web.config.InfoConfig;
import com.drararix.commons.web.message.LoadResourceBundleMessageSource;
import com.drararix.commons.web.response.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
public class InfoController {

    private final static org.slf4j.Logger log = LoggerFactory.getLogger(InfoController.class);

    /**
     * 版本号所在的资源文件
     */
    private final static String VERSION_PATH = "classpath:VERSION.txt";
    /**
     * Read from the process working directory (user.dir), not from the classpath like VERSION.
     */
    private final static String GIT_COMMIT_ID_FILE_NAME = "GIT_COMMIT_ID.txt";

    /**
     * volatile, so the unlocked first null check in the double-checked getters sees a fully
     * written value; null means not yet read.
     */
    private static volatile String VERSION = null;
    private static volatile String GIT_COMMIT_ID = null;
    /**
     * Set once at class initialization; runTime in info is measured from here.
     */
    private static Long START_TIMESTAMP = System.currentTimeMillis();
    private static String START_TIME_TEXT = LocalDateTime.now().toString();
    /**
     * Resolved lazily under the class lock by getHostName and kept for the life of the class.
     */
    private static String HOST_NAME = null;

    @Resource
    private InfoConfig infoConfig;
    @Resource
    private ResourceLoader resourceLoader;
    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private Cache<String, byte[]> cache;
    @Autowired
    private LoadResourceBundleMessageSource loadResourceBundleMessageSource;

    @RequestMapping("/info")
    public Object info(String flags) {
        // flags is a comma-separated list and only "gc" is acted on; flags=gc,x asks for a
        // collection before the map is built.
        if (StringUtils.isNotBlank(flags)) {
            String[] split = StringUtils.split(flags, ",");
            if (ArrayUtils.contains(split, "gc")) {
                System.gc();
            }
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("version", getVersion());
        // Whole seconds, truncated: a start 90,500 ms ago gives 90.
        map.put("runTime", (System.currentTimeMillis() - START_TIMESTAMP) / 1000);
        map.put("startTimestamp", START_TIMESTAMP);
        map.put("startTimeText", START_TIME_TEXT);
        map.put("hostname", getHostName());
        map.put("serviceName", infoConfig.getServiceName());
        map.put("serviceTag", infoConfig.getTags());
        map.put("gitCommitId", getGitCommitId());
        return map;
    }

    private String getGitCommitId() {
        // Double-checked: the lock is taken only while the value is still null. A read error
        // caches "" so the file is not read again. An empty file makes readLine return null, which
        // leaves the field null and repeats the read on the next call.
        if (null == GIT_COMMIT_ID) {
            synchronized (InfoController.class) {
                if (null == GIT_COMMIT_ID) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(new File(System.getProperty("user.dir"), GIT_COMMIT_ID_FILE_NAME)));
                        try {
                            GIT_COMMIT_ID = br.readLine();
                        } finally {
                            if (br != null) {
                                br.close();
                            }
                        }
                    } catch (Exception e) {
                        GIT_COMMIT_ID = "";
                    }
                }
            }
        }
        return GIT_COMMIT_ID;
    }

    private String getHostName() {
        // Unlike the other getters, this takes the class lock on every call, and a failed lookup
        // is cached as "UNKNOWN".
        synchronized (InfoController.class) {
            if (HOST_NAME == null) {
                try {
                    HOST_NAME = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    HOST_NAME = "UNKNOWN";
                }
            }
        }
        return HOST_NAME;
    }

    private String getVersion() {
        if (null == VERSION) {
            synchronized (InfoController.class) {
                // Same caching as getGitCommitId, but it reads the first line of VERSION.txt from
                // the classpath through the ResourceLoader; a failure caches "".
                if (null == VERSION) {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(resourceLoader.getResource(VERSION_PATH).getInputStream()));
                        try {
                            VERSION = br.readLine();
                        } finally {
                            if (br != null) {
                                br.close();
                            }
                        }
                    } catch (Exception e) {
                        VERSION = "";
                    }
                }
            }
        }

        return VERSION;
    }

    private void gc() {
        System.gc();
    }

    @RequestMapping("/check/health")
    public String checkHealth() {
        return "ok";
    }

    @RequestMapping(value = "/elegantrcgthkjkxsshutdown")
    public void shutdown(Integer slTime, String type, HttpServletRequest request) throws UnknownHostException {
        // 只允许本机调用（如停机前的钩子），其它来源不能停服务
        if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
            throw new BaseException(StatusCode.FORBIDDEN);
        }
        log.info("service ,publish shutdown event, params:{}s-{}", slTime, type);
        // slTime is a delay in seconds before the event: slTime=5 sleeps 5,000 ms, and null
        // publishes at once.
        if (slTime != null) {
            // An interrupt ends the wait early and is swallowed, and the event is still published.
            try {
                Thread.sleep(slTime * 1000);
            } catch (InterruptedException e) {
                //ignore
            }
        }
        // Listeners of ShutdownEvent carry out the stop; this request thread is held for the whole
        // delay before it publishes.
        applicationContext.publishEvent(new ShutdownEvent(this));
    }

    @RequestMapping(value = "/cache/clear")
    public Response<String> clearCache() {
        // estimatedSize is read before invalidation and is approximate, so the reported count may
        // differ from what was removed.
        long cnt = cache.estimatedSize();
        cache.invalidateAll();
        return Response.success("clear cnt:" + cnt);
    }

    @RequestMapping(value = "/cache/show")
    public Response<String> showCache() {
        // Lists keys only; the values stay serialized.
        return Response.success("current cache:" + cache.asMap().keySet());
    }

    @RequestMapping(value = {"/cache/get"})
    public Response<String> getFromCache(String key) {
        byte[] bytes = cache.getIfPresent(key);
        // An empty byte array is treated like a missing entry; other bytes are Kryo-deserialized
        // and joined into the reply text.
        if (bytes != null && bytes.length > 0) {
            return Response.success("current cache, key:" + key + ", val:" + KryoSerialization.deserialize(bytes));
        }
        return Response.success("current cache, key:" + key + ", val is null");
    }

    @RequestMapping(value = {"/cache/remove"})
    public Response<String> removeCache(String key) {
        byte[] bytes = cache.getIfPresent(key);
        // Only entries with non-empty values are invalidated; a key that holds an empty array
        // stays, and the reply is "remove key null".
        if (bytes != null && bytes.length > 0) {
            cache.invalidate(key);
            return Response.success("remove key:" + key);
        }
        return Response.success("remove key null");
    }


    @RequestMapping(value = {"/limitter/set"})
    public Response<String> setRateLimiter(String ch, String key, double qps){
        // ch is compared case-insensitively to a fixed value; on a mismatch nothing changes, but
        // the current limiter info is still returned.
        if ("<LIMITER_SECRET>".equalsIgnoreCase(ch)){
            WtRateLimiter.setRating(key, qps);
        }
        return Response.success("rateLimitter info:"+WtRateLimiter.getRatingInfo());
    }

    @RequestMapping(value = {"/limitter/remove"})
    public Response<String> removeRateLimiter(String ch, String key){
        // Same check as setRateLimiter; a mismatched ch still returns the current info.
        if ("<LIMITER_SECRET>".equalsIgnoreCase(ch)){
            WtRateLimiter.removeRatingBykey(key);
        }
        return Response.success("rateLimitter info:"+WtRateLimiter.getRatingInfo());
    }

    @RequestMapping(value = {"/loggingStatics/set"})
    public Response<String> loggingStatics(String opt, String loggingStatics){
        // opt=clear empties the shared map and returns only its size, 0 when the map was never
        // created; any other opt adds names.
        if("clear".equalsIgnoreCase(opt)) {
            if(null != DataCache.loggerMap)
                DataCache.loggerMap.clear();
            return Response.success("loggingStatics info:"+(null == DataCache.loggerMap ? 0 : DataCache.loggerMap.size()));
        }

        Map<String, Logger> tmpMap = new ConcurrentHashMap<>();
        log.debug("loggingStatics:"+loggingStatics);
        // After StringUtil.trimAll and per-item trimming, each comma-separated name maps to the
        // one "statics_logger" logger; loggingStatics=a,b adds keys a and b, and repeated names
        // collapse into one key.
        if(StringUtil.isNotEmpty(loggingStatics)){
            Logger statics_log = LoggerFactory.getLogger("statics_logger");
            loggingStatics = StringUtil.trimAll(loggingStatics);
            for(String s : StringUtils.split(loggingStatics, ",") ){
                tmpMap.put(s.trim(), statics_log);
            }
        }

        // The first call installs tmpMap itself as DataCache.loggerMap; later calls merge into the
        // existing map, so names add up until opt=clear.
        if(null == DataCache.loggerMap)
            DataCache.loggerMap = tmpMap;
        else
            DataCache.loggerMap.putAll(tmpMap);

        // Reports the total number of tracked names and their keys as JSON.
        return Response.success("loggingStatics info:"+DataCache.loggerMap.size()+"; tracked data:" +JsonUtil.toJson(DataCache.loggerMap.keySet()));
    }
}
