/*
 * Runs the test application on a random port, with i18n on, every path intercepted and the trace
 * id at the start of each console line. The tests cover result wrapping and trace ids,
 * exception-to-code mapping with translated messages, the I18nService lookups, clean-up of
 * thread-local state by ClearFilter, and the cache, limiter and logging endpoints. They also cover
 * binding and content negotiation, interceptor ordering, extra config files, context loading from
 * message headers, downloads, and the UTF-8 RestTemplate. Tests that set thread-local state
 * themselves reset it in finally blocks so later tests on the same thread start clean.
 */
package com.drararix.webtest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.drararix.commons.core.cache.DataCache;
import com.drararix.commons.core.header.WtHeader;
import com.drararix.commons.interceptor.BaseInterceptor;
import com.drararix.commons.user.WebUser;
import com.drararix.commons.util.HeartHealthUtil;
import com.drararix.commons.util.RequestContext;
import com.drararix.commons.web.WebConfig;
import com.drararix.commons.web.config.InterceptorConfig;
import com.drararix.commons.web.context.LoadContext;
import com.drararix.commons.web.converter.ExtMappingJackson2HttpMessageConverter;
import com.drararix.commons.web.download.DefaultDownload;
import com.drararix.commons.web.filter.ClearFilter;
import com.drararix.commons.web.property.WoktransEnvironmentPostProcessor;
import com.drararix.commons.web.result.Result;
import com.drararix.commons.web.service.I18nService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=webtest", "commons.web.isI18n=true", "commons.web.interceptor.url=/**",
        "logging.pattern.console=%X{traceId} %logger %m%n"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WebTest {

    // A zero-width space that the result wrapper appends after the trace id in the details field.
    private static final String END = "\u200b";

    @Autowired MockMvc mvc;
    @Autowired TestRestTemplate http;
    @Autowired RestTemplate restTemplate;
    @Autowired I18nService i18nService;
    @Autowired LoadContext loadContext;
    @Autowired Environment environment;
    @LocalServerPort int port;

    // Sends the language in the Client-Language header; errors still return HTTP 200, and the code
    // and message come in the JSON body.
    private void expect(String url, String lang, int code, String msg) throws Exception {
        mvc.perform(get(url).header("Client-Language", lang)).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(code)).andExpect(jsonPath("$.msg").value(msg));
    }

    @Test
    void startsAsWebApplication() {
        assertThat(http.getForObject("/check/health", String.class)).isEqualTo("ok");
        assertThat(http.getForObject("/info", String.class)).contains("\"serviceName\":\"webtest\"", "runTime");
        assertThat(http.getForObject("/v2/api-docs", String.class)).contains("/t/result");
        http.getForObject("/actuator/health", String.class);
        // Calling /actuator/health records a heart-health timestamp, so it must lie within a
        // minute of now.
        assertThat(HeartHealthUtil.getLastHeartHealthTime()).isCloseTo(System.currentTimeMillis(), within(60_000L));
    }

    @Test
    void resultGetsTraceIdAndNullBecomesSuccess() throws Exception {
        // The traceId request header flows into details, so T-2 comes back as T-2 followed by END;
        // the same holds for each of the three result types.
        mvc.perform(get("/t/result").header("traceId", "T-2")).andExpect(jsonPath("$.details").value("T-2" + END))
                .andExpect(jsonPath("$.msg").value("操作成功"));
        mvc.perform(get("/t/plainResult").header("traceId", "T-3")).andExpect(jsonPath("$.details").value("T-3" + END));
        mvc.perform(get("/t/defaultResult").header("traceId", "T-4")).andExpect(jsonPath("$.details").value("T-4" + END));
        // A controller that returns null still gets a success wrapper with code 0.
        mvc.perform(get("/t/null")).andExpect(jsonPath("$.code").value(0)).andExpect(jsonPath("$.success").value(true));
        // The converter wraps a bare value under data, but it writes a Result as it stands, so an
        // error's msg is kept.
        ExtMappingJackson2HttpMessageConverter converter = new ExtMappingJackson2HttpMessageConverter(new ObjectMapper());
        MockHttpOutputMessage plain = new MockHttpOutputMessage();
        converter.write("x", MediaType.APPLICATION_JSON, plain);
        assertThat(plain.getBodyAsString()).contains("\"data\":\"x\"");
        MockHttpOutputMessage failed = new MockHttpOutputMessage();
        converter.write(Result.error("boom"), MediaType.APPLICATION_JSON, failed);
        assertThat(failed.getBodyAsString()).contains("\"msg\":\"boom\"");
    }

    @Test
    void exceptionsMapToCodeAndTranslatedMessage() throws Exception {
        expect("/t/biz", "en_US", 105, "Name already exists");
        // A type mismatch on num gives code 900 with a Chinese message even though en_US was asked
        // for.
        expect("/t/bind?name=a&num=x", "en_US", 900, "参数num非法");
        expect("/t/iae", "en_US", 104, "Data does not exist");
        expect("/t/rt", "en_US", 504, "Runtime error");
        expect("/t/checked", "en_US", 900, "System error");
        // An empty language falls back to the Chinese messages.
        expect("/t/rt", "", 504, "运行时异常");
    }

    @Test
    void i18nService() {
        assertThat(i18nService.getMsg("cc_data_exist_param", new Object[]{"X"}, Locale.US)).isEqualTo("X already exists");
        // An unknown key comes back as the key itself, with no exception.
        assertThat(i18nService.getMsg("no_such_key", null, Locale.US)).isEqualTo("no_such_key");
        // The long-key overload with an empty language resolves to Chinese, and it returns the
        // given default only when the key is missing.
        assertThat(i18nService.getMsg(0L, "cc_need_login", "", null)).isEqualTo("请先登录");
        assertThat(i18nService.getMsg(0L, "no_such_key", "en_US", "dflt")).isEqualTo("dflt");
        // The list form leaves out keys that have no message, while the map form fills them with
        // the value supplied for each key.
        assertThat(i18nService.getMsgs(0L, Arrays.asList("cc_need_login", "no_such_key"), "en_US"))
                .containsOnly(org.assertj.core.api.Assertions.entry("cc_need_login", "Please log in"));
        assertThat(i18nService.getMsgs(0L, Collections.singletonMap("no_such_key", "dv"), "en_US")).containsEntry("no_such_key", "dv");
    }

    @Test
    void clearFilterTracesAndClears(CapturedOutput output) throws Exception {
        mvc.perform(get("/t/result").header("traceId", "T-5"));
        // The console pattern puts the trace id first, so both log lines start with T-5 if the
        // filter set it in MDC for the whole request.
        assertThat(output.getOut()).contains("T-5 req_log request start", "T-5 req_log request end");
        // After the request the filter must have cleared MDC, the request holder and the current
        // user on this thread.
        assertThat(MDC.get("traceId")).isNull();
        assertThat(RequestContext.getHttpServletRequest()).isNull();
        assertThat(WebUser.getCurrentUser()).isNull();
        String details = mvc.perform(get("/t/result")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // With no traceId header one is generated; the regex pulls the hex id out of details, and
        // it must be 24 characters long.
        String traceId = details.replaceAll(".*\"details\":\"([0-9a-f]+)" + END + "\".*", "$1");
        assertThat(traceId).hasSize(24);
        assertThat(output.getOut()).contains(traceId + " req_log request start");
        // An exception from the chain must pass through the filter unchanged.
        assertThatThrownBy(() -> new ClearFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
                (rq, rs) -> { throw new ServletException("boom"); })).hasMessage("boom");
    }

    @Test
    void infoController() throws Exception {
        // Loading a zh_CN message fills the cache entry i18n.run:zh_CN that the /cache endpoints
        // then show, read, remove and clear.
        i18nService.getMsg(0L, "cc_need_login", "zh_CN", null);
        mvc.perform(get("/cache/show")).andExpect(jsonPath("$.data", containsString("i18n.run:zh_CN")));
        mvc.perform(get("/cache/get?key=i18n.run:zh_CN")).andExpect(jsonPath("$.data", containsString("cc_need_login=请先登录")));
        mvc.perform(get("/cache/remove?key=i18n.run:zh_CN")).andExpect(jsonPath("$.data").value("remove key:i18n.run:zh_CN"));
        mvc.perform(get("/cache/get?key=none")).andExpect(jsonPath("$.data", containsString("val is null")));
        mvc.perform(get("/cache/clear")).andExpect(jsonPath("$.data", containsString("clear cnt:")));
        // A wrong ch value leaves the limiter untouched, so the info has no entries.
        mvc.perform(get("/limitter/set?ch=wrong&key=k6&qps=2")).andExpect(jsonPath("$.data").value("rateLimitter info:"));
        // With the accepted ch value, key k6 is registered at 2 permits and shown as k6->2.0.
        mvc.perform(get("/limitter/set?ch=<LIMITER_SECRET>&key=k6&qps=2")).andExpect(jsonPath("$.data", containsString("k6->2.0")));
        mvc.perform(get("/limitter/remove?ch=<LIMITER_SECRET>&key=k6")).andExpect(jsonPath("$.data").value("rateLimitter info:"));
        // Resetting the static map makes the tracked count start at 0.
        DataCache.loggerMap = null;
        mvc.perform(get("/loggingStatics/set?opt=clear")).andExpect(jsonPath("$.data").value("loggingStatics info:0"));
        // The comma list is split and trimmed into two tracked entries, a and b.
        mvc.perform(get("/loggingStatics/set?loggingStatics=a, b")).andExpect(jsonPath("$.data", containsString("info:2; tracked data:[\"a\",\"b\"]")));
    }

    @Test
    void bindingNegotiationAndConstraintMessages() throws Exception {
        // The spaces around dt must be trimmed before parsing, and the values are written back in
        // the same formats.
        mvc.perform(get("/t/time?dt= 2024-01-02 03:04:05 &d=2024-01-02&t=03:04:05"))
                .andExpect(jsonPath("$.dt").value("2024-01-02 03:04:05")).andExpect(jsonPath("$.d").value("2024-01-02"))
                .andExpect(jsonPath("$.t").value("03:04:05"));
        // The mediaType query parameter chooses the Content-Type for a byte array body.
        mvc.perform(get("/t/bytes?mediaType=stream")).andExpect(header().string("Content-Type", "application/octet-stream"));
        mvc.perform(get("/t/bytes?mediaType=json")).andExpect(header().string("Content-Type", "application/json"));
        expect("/t/bind", "en_US", 104, "Parameter validation failed");
        expect("/t/bind", "zh_CN", 104, "参数校验失败");
        // Orders 3, null and 1 are given out of order, so the sort is visible.
        List<BaseInterceptor> interceptors = new ArrayList<>();
        for (Integer order : new Integer[]{3, null, 1}) {
            BaseInterceptor interceptor = new BaseInterceptor() { };
            interceptor.setOrder(order);
            interceptors.add(interceptor);
        }
        WebConfig webConfig = new WebConfig();
        // WebConfig is created outside Spring here, so its fields are set by reflection.
        ReflectionTestUtils.setField(webConfig, "interceptorConfig", new InterceptorConfig());
        ReflectionTestUtils.setField(webConfig, "list", interceptors);
        webConfig.addInterceptors(new InterceptorRegistry());
        // addInterceptors sorts the injected list in place, ascending with null last, so 3, null,
        // 1 becomes 1, 3, null.
        assertThat(interceptors).extracting(BaseInterceptor::getOrder).containsExactly(1, 3, null);
    }

    @Test
    void extraConfigFilesFromClasspathAndWorkingDirectory() throws Exception {
        // This value comes from an extra file on the classpath that the post-processor has already
        // loaded into the running context.
        assertThat(environment.getProperty("webtest.from.classpath")).isEqualTo("cp");
        File dir = new File("config");
        File file = new File(dir, "application-webtestfile.properties");
        // mkdir returns false when config already exists, and only a directory made here is
        // removed afterwards.
        boolean made = dir.mkdir();
        try {
            Files.write(file.toPath(), "webtest.from.file=yes".getBytes());
            StandardEnvironment env = new StandardEnvironment();
            // A fresh environment is used so the result shows what the post-processor adds: the
            // file in ./config and the classpath file.
            new WoktransEnvironmentPostProcessor().postProcessEnvironment(env, null);
            assertThat(env.getProperty("webtest.from.file")).isEqualTo("yes");
            assertThat(env.getProperty("webtest.from.classpath")).isEqualTo("cp");
        } finally {
            file.delete();
            if (made) {
                dir.delete();
            }
        }
    }

    @Test
    void loadContextDownloadAndUtf8RestTemplate() throws Exception {
        try {
            // Kafka record headers give the trace id and, through X-Auth-User, the language en_US,
            // which becomes Locale.US.
            loadContext.loadContext(new RecordHeaders().add("traceId", "K-10".getBytes()).add("X-Auth-User", "language=en_US".getBytes()));
            assertThat(MDC.get("traceId")).isEqualTo("K-10");
            assertThat(LocaleContextHolder.getLocale()).isEqualTo(Locale.US);
            loadContext.loadContext(new RecordHeaders().add("other", "o".getBytes()));
            // Without those headers a new 24-character trace id is made and the locale falls back
            // to Locale.CHINA.
            assertThat(MDC.get("traceId")).isNotEqualTo("K-10").hasSize(24);
            assertThat(LocaleContextHolder.getLocale()).isEqualTo(Locale.CHINA);
            // The WtHeader path also sets the current WebUser, here with uid 7, and maps zh_TW to
            // Locale.TAIWAN.
            loadContext.loadContextWithUser(WtHeader.header().traceId("W-10").uid(7L).language("zh_TW").build());
            assertThat(MDC.get("traceId")).isEqualTo("W-10");
            assertThat(LocaleContextHolder.getLocale()).isEqualTo(Locale.TAIWAN);
            assertThat(WebUser.getCurrentUser().getUid()).isEqualTo(7L);
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addHeader("Content-Length", "5");
            request.addHeader("X-A", "a");
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
            HttpHeaders forwarded = new HttpHeaders();
            loadContext.loadHeader(forwarded);
            // Headers of the current request are copied for forwarding, but Content-Length is not.
            assertThat(forwarded).containsKey("X-A").doesNotContainKey("Content-Length");
        } finally {
            // The loads above put state into thread-locals, so it is cleared here even if an
            // assertion fails.
            RequestContextHolder.resetRequestAttributes();
            MDC.clear();
            LocaleContextHolder.resetLocaleContext();
            WebUser.resetWebUser();
        }
        MvcResult download = mvc.perform(get("/t/download")).andExpect(content().contentType("image/png")).andReturn();
        assertThat(download.getResponse().getContentAsByteArray()).containsExactly(0x89, 'P', 'N', 'G');
        assertThat(download.getResponse().getHeader("Content-Disposition")).contains("attachment");
        DefaultDownload text = new DefaultDownload();
        text.setContentType(MediaType.TEXT_PLAIN);
        // A download whose content type is text/plain is refused with
        // HttpMessageNotWritableException.
        assertThatThrownBy(() -> text.write(new ByteArrayInputStream(new byte[1]), new MockHttpServletResponse()))
                .isInstanceOf(HttpMessageNotWritableException.class);
        assertThat(restTemplate.getRequestFactory()).isInstanceOf(HttpComponentsClientHttpRequestFactory.class);
        // The injected RestTemplate uses Apache HttpComponents and decodes a text/plain body that
        // has no charset as UTF-8.
        assertThat(restTemplate.getForObject("http://127.0.0.1:" + port + "/t/text", String.class)).isEqualTo("中文");
    }
}
