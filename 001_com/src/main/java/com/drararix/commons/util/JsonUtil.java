/*
 * Converts between JSON and objects or maps through the shared mapper, so dates use its patterns
 * and unknown properties are skipped. Each method turns any failure into an
 * IllegalArgumentException that keeps the cause, so callers need not handle checked Jackson
 * exceptions.
 */
package com.drararix.commons.util;

import com.drararix.commons.config.JacksonConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * JSON through the shared mapper of JacksonConfig. Integers read into a Map stay Integer (Long
 * only past its range).
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = JacksonConfig.getInstance().objectMapper();

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            // The message keeps Jackson's text, for example where the parse stopped, and the
            // exception keeps the original as its cause.
            throw new IllegalArgumentException("to json failed: " + e.getMessage(), e);
        }
    }

    public static Map<String, Object> toMap(String json) {
        try {
            // The anonymous TypeReference keeps the generic Map type at runtime; nested objects
            // come back as maps and arrays as lists.
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            throw new IllegalArgumentException("json to map failed: " + e.getMessage(), e);
        }
    }

    public static <T> T toObj(String json, Class<T> clazz) {
        try {
            // Properties in the JSON that the class lacks are ignored rather than failing, by the
            // shared mapper's setting.
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new IllegalArgumentException("json to object failed: " + e.getMessage(), e);
        }
    }
}
