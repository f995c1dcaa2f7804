/*
 * Unit tests for shared helpers: the SHA-256 digest, the Response and Result factories, Page
 * totals, Sort's order-by clause, the Gson and Jackson helpers and RequestDigger. The second test
 * feeds Sort bad entries to show that it rejects them with ValidParamException instead of building
 * a clause.
 */
package com.drararix.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.ex.ValidParamException;
import com.drararix.commons.pagination.OrderBy;
import com.drararix.commons.pagination.Page;
import com.drararix.commons.pagination.Sort;
import com.drararix.commons.request.RequestDigger;
import com.drararix.commons.util.GsonUtil;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.web.response.Response;
import com.drararix.commons.web.result.Result;

import encrypt.EncryptUtil;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Digest, responses, pages, JSON helpers and RequestDigger, and the order-by checks Sort rests on. */
class ComTest {

    /**
     * Has a field but no getter, so the shared mapper, with empty beans allowed, writes it as {}
     * instead of failing.
     */
    static class NoGetters {
        private final int hidden = 1;
    }

    @Test
    void digestResponsesPagesSortGsonAndRequestDigger() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptUtil.sha256Encrypt("abc"));

        // A LocalDateTime inside the response must come out in the shared "yyyy-MM-dd HH:mm:ss"
        // pattern, as the contains check asserts.
        Response<Map<String, Object>> ok = Response.success(Collections.singletonMap("at", LocalDateTime.of(2024, 1, 2, 3, 4, 5)));
        assertTrue(ok.isSuccess());
        assertTrue(ok.toString().contains("{\"at\":\"2024-01-02 03:04:05\"}"), ok.toString());
        // The extra arguments become the response's params in order, so index 1 holds 3.
        Response<Object> error = Response.error(StatusCode.DATA_EXISTS_PARAM, "name", 3);
        assertEquals(105, error.getCode());
        assertEquals("cc_data_exist_param", error.getMsg());
        assertEquals(3, error.getParams()[1]);
        assertFalse(error.isSuccess());
        // The expected string fixes both the field order of Response and that data without getters
        // is written as {}.
        assertEquals("{\"code\":900,\"msg\":\"boom\",\"data\":{},\"lastModifiedTime\":null,\"details\":\"d\",\"success\":false}",
                JsonUtil.toJson(Response.error(new NoGetters(), 900, "boom", "d")));
        Result<String> result = Result.error("bad input");
        assertEquals(StatusCode.ERROR.getCode(), result.getCode());
        assertEquals("bad input", result.getMsg());
        assertEquals("x", Result.success("x").getData());
        assertEquals(StatusCode.NEED_LOGIN.getCode(), Result.needLogin("log in", null).getCode());

        // Two items on one page give totalItem 2 and totalPage 1.
        Page<String> page = new Page<>(Arrays.asList("a", "b"));
        assertEquals(2, page.getTotalItem());
        assertEquals(1, page.getTotalPage());

        Sort sort = new Sort();
        // "createTime" must become "create_time", while "t.id" and the case of "ASC" pass through
        // unchanged; the terms are joined with a comma and no space.
        sort.setOrderBies(Arrays.asList(orderBy("createTime", "desc"), orderBy("t.id", "ASC")));
        assertEquals("create_time desc,t.id ASC", sort.getOrderByClause());

        List<OrderBy> parsed = GsonUtil.fromJson4List("[{\"field\":\"name\",\"sort\":\"asc\"}]", OrderBy.class);
        assertEquals("name", parsed.get(0).getField());
        // Small JSON integers in a map must come back as Integer, not Long.
        assertEquals(Integer.class, JsonUtil.toMap("{\"code\":0,\"data\":{\"n\":1}}").get("code").getClass());

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        // Only the first address of the X-Forwarded-For list may appear as remoteAddr.
        request.addHeader("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        request.addParameter("page", "2");
        String info = RequestDigger.saveRequestInfo(request, "ext").toString();
        assertTrue(info.startsWith("{\"remoteAddr\":\"203.0.113.7\", \"requestURI\":\"/orders\""), info);
        // The request parameters appear as JSON arrays, followed by " | ext" from the second
        // argument.
        assertTrue(info.endsWith("{\"page\":[\"2\"]} | ext"), info);
        // What saveRequestInfo returns must equal what getSavedRequestInfo reads later on the same
        // thread.
        assertEquals(info, RequestDigger.getSavedRequestInfo());
    }

    @Test
    void sortRejectsInjectedColumnsAndDirections() {
        // The cases are a statement separator in the field, a subquery in the direction, a null
        // field, a null direction and an empty path segment.
        for (OrderBy bad : Arrays.asList(orderBy("id;drop table t", "asc"), orderBy("id", "asc, (select 1)"),
                orderBy(null, "asc"), orderBy("id", null), orderBy("t..id", "desc"))) {
            Sort sort = new Sort();
            // A valid entry comes first, so the test only passes if Sort checks every entry and
            // not just the first.
            sort.setOrderBies(Arrays.asList(orderBy("id", "asc"), bad));
            // bad.toString() names the failing case in the assertion message.
            assertThrows(ValidParamException.class, sort::getOrderByClause, bad.toString());
        }
    }

    private static OrderBy orderBy(String field, String direction) {
        OrderBy orderBy = new OrderBy();
        orderBy.setField(field);
        orderBy.setSort(direction);
        return orderBy;
    }
}
