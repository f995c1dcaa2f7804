package com.drararix.commons.web.message;

import com.github.benmanes.caffeine.cache.Cache;
import com.drararix.commons.serializer.kryo.KryoSerialization;
import com.drararix.commons.serializer.lz4.Lz4Serialization;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The context's MessageSource. The messages of a language are every classpath bundle
 * i18n/run/&lt;name&gt;_&lt;language&gt;.properties merged (language as Locale.toString(), e.g. zh_CN),
 * kept in the Caffeine cache under "i18n.run:&lt;language&gt;" as Kryo bytes of the key -> message map,
 * so the cache endpoints of InfoController show and drop them; a dropped language is read again.
 * The bundles are shared by every tenant, so cid does not change the messages.
 */
public class LoadResourceBundleMessageSource extends AbstractMessageSource {

    private static final Logger log = LoggerFactory.getLogger(LoadResourceBundleMessageSource.class);

    private static final String CACHE_PREFIX = "i18n.run:";

    private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    private Cache<String, byte[]> cache;

    private Charset defaultEncoding = Charset.forName("UTF-8");

    // Set by WebAutoConfiguration; the classpath bundles need neither compression nor batching.
    private Lz4Serialization lz4Serialization;

    private boolean usedNew;

    private int batchSize;

    /**
     * key -> message, or defaultValue when the language has no such key.
     */
    public String messageSource(Long cid, String key, String language, String defaultValue) {
        String msg = messages(language).get(key);
        return msg != null ? msg : defaultValue;
    }

    /**
     * key -> message for the keys the language has; the others are left out.
     */
    public Map<String, String> messageSource(Long cid, List<String> keys, String language) {
        Map<String, String> messages = messages(language);
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (messages.containsKey(key)) {
                result.put(key, messages.get(key));
            }
        }
        return result;
    }

    /**
     * keys maps each key to its default; the result maps each key to its message, or to that
     * default.
     */
    public Map<String, String> messageSource(Long cid, Map<String, String> keys, String language) {
        Map<String, String> messages = messages(language);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            result.put(entry.getKey(), messages.getOrDefault(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * The message (or defaultValue) with params put in by MessageFormat in locale, or the
     * language's locale when locale is null. An unknown key without a default throws
     * NoSuchMessageException.
     */
    public String messageSource(Long cid, String key, String language, String defaultValue, Locale locale, Object[] params) {
        if (locale == null) {
            locale = LocaleUtils.toLocale(language);
        }
        String msg = messageSource(cid, key, language, defaultValue);
        if (msg == null) {
            throw new NoSuchMessageException(key, locale);
        }
        if (params == null || params.length == 0) {
            return msg;
        }
        return createMessageFormat(msg, locale).format(params);
    }

    @Override
    protected String resolveCodeWithoutArguments(String code, Locale locale) {
        return messages(locale.toString()).get(code);
    }

    @Override
    protected MessageFormat resolveCode(String code, Locale locale) {
        String msg = resolveCodeWithoutArguments(code, locale);
        return msg == null ? null : createMessageFormat(msg, locale);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> messages(String language) {
        byte[] bytes = cache.get(CACHE_PREFIX + language, k -> KryoSerialization.serialize(load(language)));
        return (Map<String, String>) KryoSerialization.deserialize(bytes);
    }

    private HashMap<String, String> load(String language) {
        HashMap<String, String> messages = new HashMap<>();
        try {
            for (Resource resource : resolver.getResources("classpath*:i18n/run/*_" + language + ".properties")) {
                Properties properties = PropertiesLoaderUtils.loadProperties(new EncodedResource(resource, defaultEncoding));
                for (String name : properties.stringPropertyNames()) {
                    messages.put(name, properties.getProperty(name));
                }
            }
        } catch (IOException e) {
            log.error("load i18n bundles of {} failed, {}", language, ExceptionUtils.getStackTrace(e));
        }
        log.info("loaded {} messages of {}", messages.size(), language);
        return messages;
    }

    public void setCache(Cache<String, byte[]> cache) {
        this.cache = cache;
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = Charset.forName(defaultEncoding);
    }

    public void setLz4Serialization(Lz4Serialization lz4Serialization) {
        this.lz4Serialization = lz4Serialization;
    }

    public void setUsedNew(boolean usedNew) {
        this.usedNew = usedNew;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
