/*
 * Writes controller return values as JSON, wrapping any value that is not already a Result in
 * Result.success, so callers always get the same envelope. Result and Health objects are written
 * as they are, and an Exception passed in causes nothing to be written. A Result that failed or
 * has no data has its msg translated through i18nService only when isI18n is true, while a wrapped
 * value's msg is translated whenever i18nService is set. Each Result is logged before writing, and
 * writePrefix adds the optional raw prefix ahead of the JSON.
 */
package com.drararix.commons.web.converter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drararix.commons.config.JacksonConfig;
import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.web.result.Result;
import com.drararix.commons.web.service.I18nService;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.lang.Nullable;

/**
 * 在 Controller 可以返回任意类型，不需要转换类型，直接作为 data 输出
 *
 * @see Result
 * 当定义 Controller 返回类型为 Result 时，直接输出该 Result（失败或无数据时按需翻译 msg）
 */
@Deprecated
public class ExtMappingJackson2HttpMessageConverter extends AbstractJackson2HttpMessageConverter {

    private static final Logger log = LoggerFactory.getLogger(ExtMappingJackson2HttpMessageConverter.class);

    @Nullable
    private String jsonPrefix;
    private I18nService i18nService;
    private boolean isI18n;

    /**
     * Uses the shared ObjectMapper from JacksonConfig; the single-argument constructor leaves
     * i18nService null and isI18n false, which turns off both translation paths.
     */
    public ExtMappingJackson2HttpMessageConverter(I18nService i18nService, boolean isI18n) {
        this(JacksonConfig.getInstance().objectMapper());
        this.i18nService = i18nService;
        this.isI18n = isI18n;
    }

    public ExtMappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
        super(objectMapper, MediaType.APPLICATION_JSON, new MediaType("application", "*+json"));
    }

    public void setJsonPrefix(String jsonPrefix) {
        this.jsonPrefix = jsonPrefix;
    }

    public void setPrefixJson(boolean prefixJson) {
        // true sets the fixed prefix and false clears it, the same as setJsonPrefix(null).
        this.jsonPrefix = prefixJson ? ")]}', " : null;
    }

    @Override
    protected void writePrefix(JsonGenerator generator, Object object) throws IOException {
        // A null prefix writes nothing, while an empty string is still passed to writeRaw.
        if (this.jsonPrefix != null) {
            generator.writeRaw(this.jsonPrefix);
        }
    }

    @Override
    protected void writeInternal(Object object, @Nullable Type type, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        if (object instanceof Result) {
            Result result = (Result) object;
            // A successful Result with non-null data is written unchanged and its msg is never
            // translated.
            if (result.isSuccess() && result.getData() != null) {
                super.writeInternal(result, type, outputMessage);
            } else {
                String msg = "";
                // A blank msg, or isI18n false, leaves the msg as it came from the controller.
                if (StringUtils.isNotBlank(result.getMsg()) && isI18n) {
                    msg = i18nService.getMsg(result.getMsg());
                    result.setMsg(msg);
                }
                writeLog(result);
                super.writeInternal(result, type, outputMessage);
            }
        } else if (object instanceof Health) {
            // Health is written as its own JSON rather than wrapped as data.
            super.writeInternal(object, type, outputMessage);
        } else if (!(object instanceof Exception)) {
            // 异常对象不输出
            Result result = Result.success(object);
            // The msg of a wrapped value is passed through i18nService whenever one is set,
            // whatever isI18n says.
            if (i18nService != null) {
                result.setMsg(i18nService.getMsg(result.getMsg()));
            }
            writeLog(result);
            super.writeInternal(result, type, outputMessage);
        }
    }

    /**
     * At debug level the data is serialized through JsonUtil for the log; at info level only code
     * and msg are logged, and below info nothing is logged.
     */
    private void writeLog(Result result) {
        if (log.isDebugEnabled()) {
            log.debug("result, code: {}, msg: {}, data: {}", result.getCode(), result.getMsg(),
                    JsonUtil.toJson(result.getData()));
        } else if (log.isInfoEnabled()) {
            log.info("result, code: {}, msg: {}", result.getCode(), result.getMsg());
        }
    }

}
