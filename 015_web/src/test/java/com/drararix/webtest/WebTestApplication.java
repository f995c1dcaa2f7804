/*
 * Gives the web tests a controller whose endpoints each trigger one behaviour under test. Three
 * result types return x, one handler returns null, and others throw a business, argument, runtime
 * or checked exception. The rest bind a validated form or date and time values, return raw bytes,
 * stream a PNG download, or write UTF-8 text straight to the response.
 */
package com.drararix.webtest;

import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.ex.BaseException;
import com.drararix.commons.web.download.DefaultDownload;
import com.drararix.commons.web.response.Response;
import com.drararix.commons.web.result.DefaultResult;
import com.drararix.commons.web.result.Result;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import lombok.Data;

/** The application the tests start: the part comes in through spring.factories. */
@SpringBootApplication
public class WebTestApplication {

    @Data
    public static class Form {
        /**
         * The braces make the validator resolve cc_validate_error through the message source, so
         * the failure text follows the request language.
         */
        @NotBlank(message = "{cc_validate_error}")
        private String name;
        private Integer num;
    }

    @RestController
    public static class TestController {

        /**
         * The download helper comes in by constructor injection; the download endpoint sets its
         * name and type before each write.
         */
        private final DefaultDownload download;

        public TestController(DefaultDownload download) {
            this.download = download;
        }

        @GetMapping("/t/result")
        public Response<String> result() {
            return Response.success("x");
        }

        @GetMapping("/t/plainResult")
        public Result<String> plainResult() {
            return Result.success("x");
        }

        @GetMapping("/t/defaultResult")
        public DefaultResult<String> defaultResult() {
            return DefaultResult.success("x");
        }

        @GetMapping("/t/null")
        public Object none() {
            return null;
        }

        @GetMapping("/t/biz")
        public Object biz() {
            // Name fills the message parameter, so en_US yields "Name already exists" with code
            // 105.
            throw new BaseException(StatusCode.DATA_EXISTS_PARAM, new Object[]{"Name"});
        }

        @GetMapping("/t/bind")
        public Object bind(@Valid Form form) {
            return form;
        }

        @GetMapping("/t/iae")
        public Object iae() {
            // The message is an i18n key; the handler maps it to code 104 and its translated text.
            throw new IllegalArgumentException("cc_data_no_exist");
        }

        @GetMapping("/t/rt")
        public Object rt() {
            throw new IllegalStateException("boom");
        }

        @GetMapping("/t/checked")
        public Object checked() throws Exception {
            throw new Exception("checked");
        }

        @GetMapping("/t/time")
        public Map<String, Object> time(LocalDateTime dt, LocalDate d, LocalTime t) {
            Map<String, Object> map = new HashMap<>();
            map.put("dt", dt);
            map.put("d", d);
            map.put("t", t);
            return map;
        }

        @GetMapping("/t/bytes")
        public byte[] bytes() {
            // The content type of these bytes depends on the mediaType query parameter, although
            // the method never reads it.
            return new byte[]{1, 2};
        }

        @GetMapping("/t/download")
        public void download(HttpServletResponse response) {
            // The file name is not ASCII, yet the response must still carry an attachment
            // Content-Disposition.
            download.setFileName("图.png");
            download.setContentType(MediaType.IMAGE_PNG);
            download.write(new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}), response);
        }

        @GetMapping("/t/text")
        public void text(HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            // The bytes are written as UTF-8 with no charset in the content type, so the client
            // has to supply UTF-8 itself.
            response.getOutputStream().write("中文".getBytes(StandardCharsets.UTF_8));
        }
    }
}
