/*
 * Spring Boot integration tests for BigTextClient against Elasticsearch, with the "order" catalog
 * sending bizType remark to the bigtext_order index. Texts are stored with set, read with get,
 * changed with update and removed with del, each in single and collection forms. Ids take the form
 * cid_yyMM_24-hex, and stored documents go to the index name plus "_yyMM". One test also decodes
 * the stored content directly, to pin the Base64, LZ4 and Kryo layering.
 */
package com.drararix.commons.bigtext;

import com.drararix.commons.bigtext.bean.BigTextInfo;
import com.drararix.commons.bigtext.client.BigTextClient;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.web.response.Response;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.Base64Utils;
import org.zxp.esclientrhl.annotation.EnableESTools;
import org.zxp.esclientrhl.repository.ElasticsearchTemplateImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = {
        "commons.bigtext.cataloglist.order[0].biz-type=remark",
        "commons.bigtext.cataloglist.order[0].index=bigtext_order"})
class BigTextClientTest {

    // Computed once at class load from the current date, matching the month the client writes ids
    // and index names for.
    private static final String YYMM = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"));

    @Autowired BigTextClient client;
    @Autowired ElasticsearchTemplateImpl template;
    @Autowired Lz4Serialization lz4;

    @Test
    void setThenGetOne() {
        Response<String> saved = client.set("remark", "a long text 大文本", 7);
        assertTrue(saved.isSuccess());
        String id = saved.getData();
        // For cid 7 in January 2024, an id looks like "7_2401_" followed by 24 lowercase hex
        // digits.
        assertTrue(id.matches("7_" + YYMM + "_[0-9a-f]{24}"), id);
        assertEquals("a long text 大文本", client.get("remark", id).getData());

        // Reads the raw document from the month's index, bypassing the client, to check the
        // storage format.
        String stored = template.getById(id, BigTextInfo.class, "bigtext_order_" + YYMM).getContent();
        // Undoing the layers in reverse: Base64 decode, LZ4 decompress, then Kryo deserialize.
        assertEquals("a long text 大文本", KryoSerialization.deserialize(lz4.deserialize(Base64Utils.decodeFromString(stored))));
    }

    @Test
    void listForms() {
        Response<List<String>> saved = client.set("remark", Arrays.asList("one", "two", "three"), 7);
        assertTrue(saved.isSuccess());
        List<String> ids = saved.getData();
        // a missing id that is not last in the multi-get, so pairing results by position would shift the texts after it
        String missing = IntStream.range(0, 1000).mapToObj(i -> "7_" + YYMM + "_" + String.format("%024x", i))
                .filter(m -> {
                    // Builds the HashSet the client will receive and keeps only candidates that do
                    // not land last in its iteration order.
                    Set<String> s = new HashSet<>(ids);
                    s.add(m);
                    return !new ArrayList<>(s).get(s.size() - 1).equals(m);
                }).findFirst().get();
        Set<String> asked = new HashSet<>(ids);
        asked.add(missing);
        Response<Map<String, String>> got = client.get("remark", asked);
        // One missing id makes the whole response unsuccessful, yet the found texts still come
        // back, each under its own id.
        assertFalse(got.isSuccess());
        Map<String, String> expected = new HashMap<>();
        expected.put(ids.get(0), "one");
        expected.put(ids.get(1), "two");
        expected.put(ids.get(2), "three");
        assertEquals(expected, got.getData());

        Map<String, String> changes = new HashMap<>();
        changes.put(ids.get(0), "uno");
        changes.put(ids.get(1), "dos");
        assertTrue(client.update("remark", changes).isSuccess());
        // Only the two updated ids are read back, and each must hold its new text.
        assertEquals(changes, client.get("remark", new HashSet<>(ids.subList(0, 2))).getData());

        // del returns the ids it removed; comparing as sets ignores order.
        assertEquals(new HashSet<>(ids), new HashSet<>(client.del("remark", ids).getData()));
        assertTrue(client.get("remark", new HashSet<>(ids)).getData().isEmpty());
    }

    @Test
    void updateAndDeleteOneAndErrors() {
        String id = client.set("remark", "before", 3).getData();
        assertTrue(client.update("remark", id, "after").getData());
        assertEquals("after", client.get("remark", id).getData());
        assertTrue(client.del("remark", id).getData());
        assertFalse(client.get("remark", id).isSuccess());
        // A second delete of the same id fails, so del reports whether something was removed.
        assertFalse(client.del("remark", id).isSuccess());

        // An unknown bizType throws rather than returning a failed response.
        assertThrows(RuntimeException.class, () -> client.set("nope", "x", 7));
        assertFalse(client.set("remark", "x", null).isSuccess());
        // A negative cid fails the list form.
        assertFalse(client.set("remark", Arrays.asList("x"), -1).isSuccess());
    }

    @Test
    @SuppressWarnings("unchecked")
    void idsTakeTheCurrentMonthOnAThreadThatStartedEarlier() {
        ((ThreadLocal<LocalDate>) ReflectionTestUtils.getField(client, "threadLocal")).set(LocalDate.of(2020, 1, 1));
        // Both the single and list forms must still use the current yyMM, not the planted 2020
        // date.
        assertTrue(client.set("remark", "now", 3).getData().startsWith("3_" + YYMM + "_"));
        assertTrue(client.set("remark", Arrays.asList("now"), 3).getData().get(0).startsWith("3_" + YYMM + "_"));
    }

    // A minimal boot configuration so the test context can start with auto-configuration and the
    // Elasticsearch tools.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableESTools
    static class App {
    }
}
