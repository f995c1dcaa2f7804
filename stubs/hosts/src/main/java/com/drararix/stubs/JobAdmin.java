/*
 * Keeps job groups, jobs and executor addresses only in this process's memory, and draws group,
 * job and log ids from one shared counter, unlike the xxl-job admin, which stores groups and jobs
 * in its database.
 */
package com.drararix.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.AdminBiz;
import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.HandleCallbackParam;
import com.xxl.job.core.biz.model.RegistryParam;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.NetEnum;
import com.xxl.rpc.remoting.net.params.XxlRpcRequest;
import com.xxl.rpc.remoting.provider.XxlRpcProviderFactory;
import com.xxl.rpc.serialize.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the xxl-job admin (scheduling centre) that commons-job's executor and JobSdkService talk to.
 * Serves the executor's AdminBiz calls (registry, registryRemove, callback) at /api over xxl-rpc (netty-http +
 * hessian), keeps job groups and jobs in memory for the SDK paths (JSON or form in,
 * {"code":200,"msg":..,"content":"<string>"} out) and on trigger hands the job to a registered executor with
 * ExecutorBiz.run. No schedule, no database, no UI.
 */
public class JobAdmin {

    private static final Logger logger = LoggerFactory.getLogger(JobAdmin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Serializer SERIALIZER = Serializer.SerializeEnum.HESSIAN.getSerializer();

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Map<String, Object>> groups = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    /** appName -> executor addresses registered by heartbeat */
    private final Map<String, Set<String>> registry = new ConcurrentHashMap<>();
    private final XxlRpcProviderFactory rpc = new XxlRpcProviderFactory();

    public static HttpServer start(int port) throws Exception {
        JobAdmin admin = new JobAdmin();
        admin.rpc.initConfig(NetEnum.NETTY_HTTP, SERIALIZER, null, 0, null, null, null);
        admin.rpc.addService(AdminBiz.class.getName(), null, admin.new Api());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", admin::api);
        server.createContext("/jobgroup/", admin::sdk);
        server.createContext("/jobinfo/", admin::sdk);
        server.start();
        logger.info("job admin stand-in on 127.0.0.1:{}", port);
        return server;
    }

    private void api(HttpExchange ex) throws java.io.IOException {
        XxlRpcRequest request = (XxlRpcRequest) SERIALIZER.deserialize(read(ex), XxlRpcRequest.class);
        write(ex, "text/html;charset=UTF-8", SERIALIZER.serialize(rpc.invokeService(request)));
    }

    private void sdk(HttpExchange ex) throws java.io.IOException {
        byte[] body = read(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> in = type != null && type.startsWith("application/json")
                ? MAPPER.readValue(body, LinkedHashMap.class) : form(new String(body, StandardCharsets.UTF_8));
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.put("content", handle(ex.getRequestURI().getPath(), in));
            out.put("code", 200);
        } catch (IllegalArgumentException e) {
            out.put("code", 500);
            out.put("msg", e.getMessage());
        }
        write(ex, "application/json;charset=UTF-8", MAPPER.writeValueAsBytes(out));
    }

    private String handle(String path, Map<String, Object> in) throws java.io.IOException {
        switch (path) {
            case "/jobgroup/save":
                int groupId = ids.incrementAndGet();
                groups.put(groupId, in);
                return String.valueOf(groupId);
            case "/jobinfo/add":
                int jobId = ids.incrementAndGet();
                in.put("id", jobId);
                in.put("triggerStatus", 0);
                jobs.put(jobId, in);
                return String.valueOf(jobId);
            case "/jobinfo/update":
                job(in).putAll(in);
                return null;
            case "/jobinfo/get":
                return MAPPER.writeValueAsString(job(in));
            case "/jobinfo/remove":
                jobs.remove(job(in).get("id"));
                return null;
            case "/jobinfo/start":
            case "/jobinfo/stop":
                job(in).put("triggerStatus", path.endsWith("start") ? 1 : 0);
                return null;
            case "/jobinfo/trigger":
                return trigger(job(in), (String) in.get("executorParam"));
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    private Map<String, Object> job(Map<String, Object> in) {
        Map<String, Object> job = in.get("id") == null ? null : jobs.get(Integer.valueOf(in.get("id").toString()));
        if (job == null) {
            throw new IllegalArgumentException("job not found: " + in.get("id"));
        }
        return job;
    }

    /**
     * Runs the job synchronously on the first registered address and returns the executor's
     * content or fails with its message. The xxl-job admin instead queues the trigger, picks an
     * address by the job's route strategy and answers before the job runs.
     */
    private String trigger(Map<String, Object> job, String executorParam) {
        Object groupId = job.get("jobGroup");
        Map<String, Object> group = groupId == null ? null : groups.get(Integer.valueOf(groupId.toString()));
        String appName = group != null ? (String) group.get("appName") : (String) job.get("jobGroupName");
        Set<String> addresses = registry.get(String.valueOf(appName));
        if (addresses == null || addresses.isEmpty()) {
            throw new IllegalArgumentException("no executor registered for " + appName);
        }
        TriggerParam param = new TriggerParam();
        param.setJobId((Integer) job.get("id"));
        param.setExecutorHandler((String) job.get("executorHandler"));
        param.setExecutorParams(executorParam);
        param.setExecutorBlockStrategy((String) job.get("executorBlockStrategy"));
        param.setLogId(ids.incrementAndGet());
        param.setLogDateTim(System.currentTimeMillis());
        param.setGlueType((String) job.get("glueType"));
        param.setGlueSource((String) job.get("glueSource"));
        param.setGlueUpdatetime(System.currentTimeMillis());
        param.setBroadcastTotal(1);
        ExecutorBiz executor = (ExecutorBiz) new XxlRpcReferenceBean(NetEnum.NETTY_HTTP, SERIALIZER, CallType.SYNC,
                LoadBalance.ROUND, ExecutorBiz.class, null, 3000, addresses.iterator().next(), null, null, null)
                .getObject();
        ReturnT<String> result = executor.run(param);
        logger.info("triggered job {} on {}: {}", param.getJobId(), appName, result);
        if (result.getCode() != ReturnT.SUCCESS_CODE) {
            throw new IllegalArgumentException(result.getMsg());
        }
        return result.getContent();
    }

    private class Api implements AdminBiz {
        /**
         * Only logs each result, whereas the xxl-job admin records callbacks in its job log.
         */
        @Override
        public ReturnT<String> callback(List<HandleCallbackParam> callbackParamList) {
            callbackParamList.forEach(p -> logger.info("job callback: {}", p));
            return ReturnT.SUCCESS;
        }

        @Override
        public ReturnT<String> registry(RegistryParam p) {
            // An address stays registered until registryRemove, whereas the xxl-job admin drops
            // addresses whose heartbeats stop.
            registry.computeIfAbsent(p.getRegistryKey(), k -> new CopyOnWriteArraySet<>()).add(p.getRegistryValue());
            return ReturnT.SUCCESS;
        }

        @Override
        public ReturnT<String> registryRemove(RegistryParam p) {
            registry.getOrDefault(p.getRegistryKey(), new CopyOnWriteArraySet<>()).remove(p.getRegistryValue());
            return ReturnT.SUCCESS;
        }
    }

    private static Map<String, Object> form(String body) throws java.io.UnsupportedEncodingException {
        Map<String, Object> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void write(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
