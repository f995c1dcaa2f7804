/*
 * Posts JSON to an application's /user endpoint through MockMvc and checks how ParseUserAspect
 * fills the current user and the controller argument from gateway headers. The response fields
 * user, aone and arg are slash-joined values, so each expectation lists its fields in a fixed
 * order, with null for an unset one. One test sends the URL-encoded X-Auth-User header, with and
 * without X-Source gateway. The other omits that header and expects the user to come from the
 * request body.
 */
package com.drararix.parsedemo;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** ParseUserAspect on an application's controller. */
@SpringBootTest
@AutoConfigureMockMvc
class ParseUserTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Each call posts to /user as JSON; the caller adds the headers.
     */
    private static MockHttpServletRequestBuilder call(String body) {
        return post("/user").contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void gatewayHeadersSetTheUsersAndFillTheArgument() throws Exception {
        // URL-encoded in UTF-8 so that the non-ASCII name and the spaces around GMT+8 survive in a
        // header; the expected values show the time zone trimmed to GMT+8.
        String auth = URLEncoder.encode("cid=5;uid=7;eid=3;language=en_US;timeZone= GMT+8 ;operator=op;name=李雷", "UTF-8");
        // X-Route-Tag and the X-AONE-* headers fill the route tag and the aone values; the name
        // header is URL-encoded like X-Auth-User.
        mvc.perform(call("{\"cid\":9}").header("X-Auth-User", auth).header("X-Route-Tag", "gray")
                        .header("X-AONE-CID", "11").header("X-AONE-BID", "b1")
                        .header("X-AONE-NAME", URLEncoder.encode("韩梅梅", "UTF-8")))
                .andExpect(jsonPath("$.user").value("5/7/3/en_US/GMT+8/gray/李雷"))
                .andExpect(jsonPath("$.aone").value("11/b1/韩梅梅"))
                // not from the gateway: the argument's own cid stays
                .andExpect(jsonPath("$.arg").value("9/7/3/en_US/GMT+8/op"));
        // With X-Source gateway, the header's cid 5 replaces the argument's 9; with no route tag
        // or X-AONE headers, those fields are null.
        mvc.perform(call("{\"cid\":9}").header("X-Auth-User", auth).header("X-Source", "gateway"))
                .andExpect(jsonPath("$.user").value("5/7/3/en_US/GMT+8/null/李雷"))
                .andExpect(jsonPath("$.aone").value("null/null/null"))
                .andExpect(jsonPath("$.arg").value("5/7/3/en_US/GMT+8/op"));
        // An empty body still gets cid 5 and the other fields from the header.
        mvc.perform(call("{}").header("X-Auth-User", auth))
                .andExpect(jsonPath("$.arg").value("5/7/3/en_US/GMT+8/op"));
    }

    @Test
    void withoutTheHeaderTheArgumentGivesTheUser() throws Exception {
        // With no X-Auth-User, cid, uid and language come from the body's cid, operatorUid and
        // operatorLanguage, while eid, time zone and name stay null.
        mvc.perform(call("{\"cid\":9,\"operatorUid\":4,\"operatorLanguage\":\"zh_CN\"}").header("X-Route-Tag", "gray"))
                .andExpect(jsonPath("$.user").value("9/4/null/zh_CN/null/gray/null"));
        // An empty body leaves every user field null except the route tag, which comes from the
        // header.
        mvc.perform(call("{}").header("X-Route-Tag", "blue"))
                .andExpect(jsonPath("$.user").value("null/null/null/null/null/blue/null"));
    }
}
