/*
 * Stores and reads large text values in Elasticsearch, keyed by business type (bizType). On write,
 * serialize encodes the content; on read, deserialize restores it. Each public method first finds
 * the target index from the bizType's AppInfo and the id: ids starting with "bt" use the base
 * index, and other ids use a per-month index named after the yyMM part that generateId embeds. The
 * bizType table is built in the constructor from the properties argument. The Elasticsearch
 * template, serializer and batch size are field-injected afterwards, so the constructor cannot use
 * them. Batch methods group ids by index and send one bulk or multi-get request per group.
 */
package com.drararix.commons.bigtext.client;

import cn.hutool.core.util.IdUtil;

import com.drararix.commons.bigtext.bean.BigTextInfo;
import com.drararix.commons.bigtext.properties.AppInfo;
import com.drararix.commons.bigtext.properties.BigTextProperties;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.web.response.Response;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Base64Utils;
import org.zxp.esclientrhl.repository.ElasticsearchTemplateImpl;

public class BigTextClient {

    private static final Logger log = LoggerFactory.getLogger(BigTextClient.class);

    /**
     * Injected into the fields after the constructor has run, so these are null during
     * construction.
     */
    @Autowired
    private ElasticsearchTemplateImpl elasticsearchTemplateImpl;
    @Autowired
    private BigTextProperties bigTextProperties;
    @Autowired
    private Lz4Serialization lz4Serialization;

    /**
     * Upper limit on the list or map size that the batch set, del and update methods accept; 100
     * when the property is absent.
     */
    @Value("${elasticsearch.batchSize:100}")
    private Integer batchSize;

    /**
     * Maps bizType to AppInfo. It is filled only in the constructor and only read afterwards. If
     * no properties were given it stays empty, and every id lookup then throws "bizType ... not
     * found".
     */
    private Map<String, AppInfo> map;

    /**
     * Each set call records the current date for its thread. That date gives the month part of
     * generated ids.
     */
    ThreadLocal<LocalDate> threadLocal = ThreadLocal.withInitial(LocalDate::now);

    /**
     * Flattens the catalog list (catalog name to AppInfo list) into map and stamps each AppInfo
     * with its catalog name. A bizType that appears twice, even under different catalogs, aborts
     * construction with a RuntimeException. A catalog whose list is null is skipped.
     */
    public BigTextClient(BigTextProperties properties) {
        map = new HashMap<>();
        if (null != properties && null != properties.getCataloglist()) {
            log.info("load BigTextProperties: " + JsonUtil.toJson(properties));
            Map<String, List<AppInfo>> bizlist = properties.getCataloglist();
            bizlist.keySet().stream().forEach(key -> {
                if (null != bizlist.get(key)) {
                    bizlist.get(key).stream().forEach(appInfo -> {
                        appInfo.setBizCatalog(key);
                        if (map.containsKey(appInfo.getBizType())) {
                            throw new RuntimeException(appInfo.getBizType() + " bizType should be unique");
                        }

                        map.put(appInfo.getBizType(), appInfo);
                    });
                }
            });
        } else {
            log.info("can not load BigTextProperties: ");
        }
    }


    /**
     * Encodes text for storage in three steps: Kryo serialization, then LZ4 compression of those
     * bytes, then Base64 so the result fits a string field. Any failure is rethrown unchecked.
     */
    private String serialize(final String str) {
        try {
            final byte[] bytes = lz4Serialization.serialize(KryoSerialization.serialize(str));
            return Base64Utils.encodeToString(bytes);
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Inverse of serialize, with the steps reversed: Base64 decode, LZ4 decompress, Kryo
     * deserialize. Content that serialize did not write fails here and is rethrown unchecked.
     */
    private String deserialize(final String str) {
        try {
            return (String) KryoSerialization.deserialize(lz4Serialization.deserialize(Base64Utils.decodeFromString(str)));
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Reads one document from the index derived from bizType and id. A missing document gives an
     * error response. A client failure is logged and thrown, and an unknown bizType throws before
     * the try block.
     */
    public Response<String> get(String bizType, String id) {
        log.debug("bizType "+bizType);
        String index = parseIndex(bizType, id);
        try {
            BigTextInfo info = elasticsearchTemplateImpl.getById(id, BigTextInfo.class, index);
            if (info == null) {
                return Response.error(" id not found: " + id);
            }
            return Response.success(deserialize(info.getContent()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches many ids with one multi-get per index group. Success requires every requested id to
     * come back. Otherwise the error response still carries the partial map of ids that were
     * found.
     */
    public Response<Map<String, String>> get(String bizType, Set<String> ids) {
        Map<String, Set<String>> indexMap = parseIndexForMap(bizType, ids);

        Map<String, String> resultMap = new HashMap<>();

        try {
            indexMap.entrySet().forEach(entry -> {
                List<BigTextInfo> infos = null;
                try {
                    String[] groupIds = new String[entry.getValue().size()];
                    groupIds = entry.getValue().toArray(groupIds);
                    infos = elasticsearchTemplateImpl.mgetById(groupIds, BigTextInfo.class, entry.getKey());
                    // Missing documents are left out of infos, so each result is matched to its id by esid.
                    for (BigTextInfo info : infos) {
                        resultMap.put(info.getEsid(), deserialize(info.getContent()));
                    }
                } catch (Exception e) {
                    // Wrapped so the checked exception can leave the lambda; the outer catch then
                    // logs it and wraps it again.
                    throw new RuntimeException(e);
                }
            });
            // ids is a Set, so its size is the number of distinct requests. For example, 3 ids
            // with 1 missing give 2 entries, which produces an error response.
            if (resultMap.size() == ids.size()) {
                return Response.success(resultMap);
            } else {
                return Response.error(resultMap, "one or more not found");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Deletes one document. A false result from the template becomes an error response; exceptions
     * are logged and rethrown.
     */
    public Response<Boolean> del(String bizType, String id) {
        log.debug("bizType "+bizType);
        String index = parseIndex(bizType, id);
        BigTextInfo bInfo = new BigTextInfo();
        bInfo.setEsid(id);
        try {
            Boolean deleted = elasticsearchTemplateImpl.delete(bInfo, null, index);
            if (deleted) {
                return Response.success(true);
            }
            return Response.error("id deleted failed " + id);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Bulk-deletes ids grouped by index. The batchSize limit counts the raw list, before
     * duplicates are removed. The returned list holds the ids whose delete item did not fail.
     */
    public Response<List<String>> del(String bizType, List<String> contentList) {
        if(contentList.size()>batchSize){
            return Response.error("batch size can not exceed "+batchSize);
        }
        List<String> results = new ArrayList<>();
        // Duplicate ids collapse here, so success is measured against the distinct ids.
        Map<String, Set<String>> parseMap = parseIndexForMap(bizType, new HashSet<>(contentList));
        parseMap.entrySet().stream().forEach(entry -> {
            List<BigTextInfo> collect = entry.getValue().stream().map(esId -> {
                BigTextInfo info = new BigTextInfo();
                info.setEsid(esId);
                return info;
            }).collect(Collectors.toList());

            try {
                BulkResponse response = elasticsearchTemplateImpl.delete(collect, entry.getKey());
                BulkItemResponse[] responses = response.getItems();
                // Bulk response items come back in request order, so item i belongs to
                // collect.get(i).
                for (int i = 0; i < responses.length; i++) {
                    if (!responses[i].isFailed()) {
                        results.add(collect.get(i).getEsid());
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

        });
        // For example, [a, a, b] with both deletes succeeding gives 2 results against 2 distinct
        // ids, which counts as success.
        if (results.size() == new HashSet<>(contentList).size()) {
            return Response.success(results);
        } else {
            return Response.error(results, "fail to batch delete");
        }
    }


    /**
     * Overwrites the stored content of one id through updateJson and refreshes updateTime. The
     * request object carries only esid, content and updateTime.
     */
    public Response<Boolean> update(String bizType, String id, String content) {
        String index = parseIndex(bizType, id);
        try {
            BigTextInfo bInfo = new BigTextInfo();
            bInfo.setEsid(id);
            bInfo.setContent(serialize(content));
            bInfo.setUpdateTime(new Date());
            boolean updated = elasticsearchTemplateImpl.updateJson(bInfo, index);
            if (updated) {
                return Response.success(true);
            }
            return Response.error("update eror");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            log.error(id + "====" + content);
            throw new RuntimeException(e);
        }
    }

    /**
     * Bulk-updates several ids by grouping the map keys by index and sending one bulkUpdate per
     * group. A null or empty map, or one larger than batchSize, is rejected with an error response
     * before any lookup.
     */
    public Response<List<String>> update(String bizType, Map<String, String> dataMap) {
        log.debug("bizType "+bizType);
        if(null!=dataMap &&!dataMap.isEmpty()){
            if(dataMap.size()>batchSize){
                return Response.error("batch size can not exceed "+batchSize);
            }
            // Throws for an unknown bizType, so appInfo on the next line is never null when the
            // loop uses it.
            Map<String, Set<String>> indexMap = parseIndexForMap(bizType, dataMap.keySet());
            AppInfo appInfo = map.get(bizType);
            Date dt = new Date();
            List<String> results = new ArrayList<>();
            indexMap.entrySet().forEach(entry -> {
                List<BigTextInfo> infos = new ArrayList<>(dataMap.size());
                try {
                    String[] groupIds = new String[entry.getValue().size()];
                    groupIds = entry.getValue().toArray(groupIds);
                    for (int i = 0; i < groupIds.length; i++) {
                        String content = dataMap.get(groupIds[i]);
                        BigTextInfo bInfo = new BigTextInfo();
                        bInfo.setBizCatalog(appInfo.getBizCatalog());
                        bInfo.setBizType(appInfo.getBizType());
                        bInfo.setContent(serialize(content));
                        bInfo.setUpdateTime(dt);
                        bInfo.setEsid(groupIds[i]);
                        infos.add(bInfo);
                    }
                    BulkResponse response = elasticsearchTemplateImpl.bulkUpdate(infos, entry.getKey());

                    BulkItemResponse[] responses = response.getItems();
                    // As in del, item i pairs with infos.get(i) because bulk items follow request
                    // order.
                    for (int i = 0; i < responses.length; i++) {
                        if (!responses[i].isFailed()) {
                            results.add(infos.get(i).getEsid());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Map keys are unique, so dataMap.size() is the number of ids sent. Any failed item
            // makes this an error response that carries the ids that succeeded.
            if(results.size() == dataMap.size()){
                return Response.success(results);
            }else{
                return Response.error(results,"fail to batch update");
            }
        }
        return Response.error("dataMap can not empty ");
    }

    // id format: <cid>_<yyMM>_<objectId>
    private String generateId(Integer cid) {
        // The month part comes from the calling thread's stored date, so all ids made after one
        // threadLocal.set share the same yyMM. IdUtil.objectId supplies the part that tells the
        // ids apart.
        return new StringBuffer()
                .append(cid)
                .append("_")
                .append(formatYearMonth(threadLocal.get()))
                .append("_")
                .append(IdUtil.objectId())
                .toString();
    }

    /**
     * Returns a two-digit year plus a zero-padded month. The year string loses its first two
     * characters, which assumes a four-digit year. Month 3 becomes "03" while month 11 stays "11",
     * giving yyMM.
     */
    private String formatYearMonth(LocalDate localDate) {
        return String.valueOf(localDate.getYear())
                .substring(2)
                +
                (localDate.getMonthValue() < 10 ? "0" + localDate.getMonthValue() : localDate.getMonthValue());
    }

    /**
     * Groups ids by their index with the same rule as parseIndex. For example, with base index
     * "bigtext", ids "7_P_x" and "7_Q_y" go to "bigtext_P" and "bigtext_Q", while "bt1" goes to
     * "bigtext". An id without "bt" must contain an underscore, or reading field [1] throws.
     */
    private Map<String, Set<String>> parseIndexForMap(String bizType, Set<String> eids) {
        Map<String, Set<String>> resultMap = new HashMap<>();
        AppInfo appInfo = map.get(bizType);
        if (null == appInfo) {
            throw new RuntimeException("bizType " + bizType + " not found");
        }
        eids.stream().forEach(esId -> {
            if (esId.startsWith("bt")) {
                Set<String> indices = resultMap.computeIfAbsent(appInfo.getIndex(), v -> new HashSet<>());
                indices.add(esId);
            } else {
                Set<String> indices = resultMap.computeIfAbsent(new StringBuffer(appInfo.getIndex())
                        .append("_")
                        .append(esId.split("_")[1])
                        .toString(), v -> new HashSet<>());
                indices.add(esId);
            }
        });
        return resultMap;
    }

    // ids starting with "bt" live in the base index, others in the index suffixed with their yyMM part
    private String parseIndex(String bizType, String eid) {
        AppInfo appInfo = map.get(bizType);
        if (null == appInfo) {
            throw new RuntimeException("bizType " + bizType + " not found");
        }
        if (eid.startsWith("bt")) {
            appInfo = map.get(bizType);
            return appInfo.getIndex();
        } else {
            // Uses the second underscore-separated field, which is the yyMM that generateId
            // writes; an id with no underscore throws here.
            return new StringBuffer(appInfo.getIndex())
                    .append("_")
                    .append(eid.split("_")[1])
                    .toString();
        }
    }


    /**
     * Stores each string as a new document with its own generated id, all in one bulk save to a
     * single index. The returned list is positional: entry i is the id for contentList element i,
     * or null if that item failed. Any failure turns the response into an error that still carries
     * the list.
     */
    public Response<List<String>> set(String bizType, List<String> contentList, Integer cid) {
        if(contentList.size()>batchSize){
            return Response.error("batch size can not exceed "+batchSize);
        }
        // A cid of 0 is accepted; null or negative is rejected before anything is generated or
        // written.
        if(cid==null||cid<0){
            return  Response.error("cid can not null "+batchSize);
        }
        // Fixes the date once for this call, so the probe id below and every item id share one
        // yyMM and all belong in the single index, even if the month changes mid-call.
        threadLocal.set(LocalDate.now());
        // Generated only to work out the index; no document is stored under this id.
        String eid = generateId(cid);
        String index = parseIndex(bizType, eid);
        AppInfo appInfo = map.get(bizType);
        List<BigTextInfo> infos = new ArrayList<>();
        Date dt = new Date();
        for (String content : contentList) {
            BigTextInfo bInfo = new BigTextInfo();
            bInfo.setBizCatalog(appInfo.getBizCatalog());
            bInfo.setBizType(appInfo.getBizType());
            bInfo.setContent(serialize(content));
            bInfo.setCreateTime(dt);
            bInfo.setUpdateTime(dt);
            bInfo.setEsid(generateId(cid));
            infos.add(bInfo);
        }
        boolean allSaved = true;
        try {
            BulkResponse response = elasticsearchTemplateImpl.save(infos, index);
            BulkItemResponse[] responses = response.getItems();
            List<String> results = new ArrayList<>();
            for (int i = 0; i < responses.length; i++) {
                if (responses[i].isFailed()) {
                    allSaved = false;
                    results.add(null);
                } else {
                    results.add(infos.get(i).getEsid());
                }
            }
            if (allSaved) {
                return Response.success(results);
            }else{
                return Response.error(results,"fail to batch save");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            log.error(JsonUtil.toJson(contentList));
            throw new RuntimeException(e);
        }

    }

    /**
     * Stores one string under a newly generated id and returns that id on success. Unlike the
     * batch form, the id that picks the index is the same id that is stored.
     */
    public Response<String> set(String bizType, String content, Integer cid) {
        if(cid==null||cid<0){
            return  Response.error("cid can not null "+batchSize);
        }
        threadLocal.set(LocalDate.now());
        String eid = generateId(cid);
        String index = parseIndex(bizType, eid);
        AppInfo appInfo = map.get(bizType);
        Date dt = new Date();
        BigTextInfo bInfo = new BigTextInfo();
        bInfo.setBizCatalog(appInfo.getBizCatalog());
        bInfo.setBizType(appInfo.getBizType());
        bInfo.setContent(serialize(content));
        bInfo.setCreateTime(dt);
        bInfo.setUpdateTime(dt);
        bInfo.setEsid(eid);
        boolean saved = false;
        try {
            saved = elasticsearchTemplateImpl.save(bInfo, null,index);
            if (saved) {
                return Response.success(eid);
            } else {
                return Response.error("save errror");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            log.error(content);
            throw new RuntimeException(e);
        }
    }

}
