/*
 * Stand-in for org.zxp.esclientrhl.repository.ElasticsearchTemplateImpl of the esclientrhl search client: no
 * Elasticsearch server can be had here. It keeps each index's documents in memory as their JSON fields, keyed by
 * the @ESID field, and answers with the Elasticsearch 7 response objects its callers inspect. Only the members
 * BigTextClient calls are here. @EnableESTools registers it, as with the real client.
 */
package org.zxp.esclientrhl.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.action.DocWriteRequest.OpType;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.index.shard.ShardId;
import org.zxp.esclientrhl.annotation.ESID;

public class ElasticsearchTemplateImpl {

    private static final String TYPE = "_doc";
    /** Null fields are left out, so an update changes only the fields it carries, as a partial update does. */
    private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final Map<String, Map<String, Map<String, Object>>> indices = new ConcurrentHashMap<>();
    private final AtomicLong seqNo = new AtomicLong();

    public <T> T getById(String id, Class<T> clazz, String index) {
        Map<String, Object> source = docs(index).get(id);
        return source == null ? null : MAPPER.convertValue(source, clazz);
    }

    /** As a multi-get: documents not found are left out of the list. */
    public <T> List<T> mgetById(String[] ids, Class<T> clazz, String index) {
        List<T> list = new ArrayList<>();
        for (String id : ids) {
            T t = getById(id, clazz, index);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    public <T> boolean save(T t, String routing, String index) {
        docs(index).put(id(t), fields(t));
        return true;
    }

    public <T> BulkResponse save(List<T> list, String index) {
        return bulk(list, index, OpType.INDEX);
    }

    /** False when the document was not there. */
    public <T> boolean delete(T t, String routing, String index) {
        return docs(index).remove(id(t)) != null;
    }

    public <T> BulkResponse delete(List<T> list, String index) {
        return bulk(list, index, OpType.DELETE);
    }

    /** Partial update of an existing document; false when it is not there. */
    public <T> boolean updateJson(T t, String index) {
        Map<String, Object> changed = fields(t);
        return docs(index).computeIfPresent(id(t), (id, source) -> {
            Map<String, Object> merged = new HashMap<>(source);
            merged.putAll(changed);
            return merged;
        }) != null;
    }

    public <T> BulkResponse bulkUpdate(List<T> list, String index) {
        return bulk(list, index, OpType.UPDATE);
    }

    /** One item per document, in list order; an update of a missing document is a failed item, as in Elasticsearch. */
    private BulkResponse bulk(List<?> list, String index, OpType opType) {
        ShardId shardId = new ShardId(index, "_na_", 0);
        BulkItemResponse[] items = new BulkItemResponse[list.size()];
        for (int i = 0; i < items.length; i++) {
            Object t = list.get(i);
            String id = id(t);
            long seq = seqNo.incrementAndGet();
            if (opType == OpType.INDEX) {
                save(t, null, index);
                items[i] = new BulkItemResponse(i, opType, new IndexResponse(shardId, TYPE, id, seq, 1, 1, true));
            } else if (opType == OpType.DELETE) {
                boolean found = delete(t, null, index);
                items[i] = new BulkItemResponse(i, opType, new DeleteResponse(shardId, TYPE, id, seq, 1, 1, found));
            } else if (updateJson(t, index)) {
                items[i] = new BulkItemResponse(i, opType, new UpdateResponse(shardId, TYPE, id, seq, 1, 1, DocWriteResponse.Result.UPDATED));
            } else {
                items[i] = new BulkItemResponse(i, opType, new BulkItemResponse.Failure(index, TYPE, id, new DocumentMissingException(shardId, TYPE, id)));
            }
        }
        return new BulkResponse(items, 0);
    }

    private Map<String, Map<String, Object>> docs(String index) {
        return indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Object t) {
        return MAPPER.convertValue(t, Map.class);
    }

    private static String id(Object t) {
        for (Class<?> c = t.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ESID.class)) {
                    try {
                        field.setAccessible(true);
                        return String.valueOf(field.get(t));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(t.getClass() + " has no @ESID field");
    }
}
