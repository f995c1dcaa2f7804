/*
 * Registers the shared beans of the web layer. These are an i18n service and message source backed
 * by a Caffeine byte cache and LZ4 serialization, response and exception advice, a RestTemplate
 * over Apache HttpClient, string-to-java.time converters, servlet filters, and optional
 * graceful-shutdown beans. Bean methods read the property values injected into fields, so
 * defaultLanguage flows into I18nService, CookieInterceptor and LoadContext. After every singleton
 * exists, that same value also becomes LocaleContextHolder's fallback locale. The nested
 * configuration takes part only when graceful.shutdown.enabled is "true".
 */
package com.drararix.commons.web.autoconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.drararix.commons.config.JacksonConfig;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.web.advice.GlobalExceptionControllerAdvice;
import com.drararix.commons.web.advice.ResponseAdvisor;
import com.drararix.commons.web.config.InfoConfig;
import com.drararix.commons.web.config.InterceptorConfig;
import com.drararix.commons.web.context.LoadContext;
import com.drararix.commons.web.controller.InfoController;
import com.drararix.commons.web.download.DefaultDownload;
import com.drararix.commons.web.filter.CheckHealthFilter;
import com.drararix.commons.web.filter.ClearFilter;
import com.drararix.commons.web.interceptor.CookieInterceptor;
import com.drararix.commons.web.message.LoadResourceBundleMessageSource;
import com.drararix.commons.web.service.I18nService;
import com.drararix.commons.web.shutdown.GracefulShutdownCustomizer;
import com.drararix.commons.web.shutdown.GracefulShutdownHealthIndicator;
import com.drararix.commons.web.shutdown.GracefulShutdownProperties;
import com.drararix.commons.web.shutdown.GracefulShutdownWebServerFactoryCustomizer;
import com.drararix.commons.web.swagger.SwaggerConfiguration;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Configuration
@ImportAutoConfiguration({InterceptorConfig.class, SwaggerConfiguration.class})
@ConfigurationProperties("commons")
public class WebAutoConfiguration implements SmartInitializingSingleton {

    private Logger logger = LoggerFactory.getLogger(WebAutoConfiguration.class);
    // The formatters are immutable and thread-safe, so one instance serves every request in the
    // converters below. Parsing is strict about the pattern, so "9:05:00" fails where "09:05:00"
    // succeeds.
    private final static DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern(
        "yyyy-MM-dd HH:mm:ss");
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final static DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    // Read by both ResponseAdvisor and GlobalExceptionControllerAdvice, so one flag switches
    // translation for normal and error responses together.
    @Value("${commons.web.isI18n:false}")
    private boolean isI18n;

    // Must be in a form LocaleUtils.toLocale accepts, such as "zh_CN" or "en". A malformed value
    // makes afterSingletonsInstantiated throw IllegalArgumentException and stops startup.
    @Value("${commons.web.default_language:zh_CN}")
    private String defaultLanguage;

    @Value("${spring.application.name:}")
    private String applicationName;

    @Value("${spring.cloud.consul.discovery.tags:}")
    private String serviceTags;

    @Value("${commons.web.details.length:500}")
    private Integer detailsLength;

    // In seconds: 604800 = 7 × 24 × 3600, so cached entries live one week after being written.
    @Value("${commons.cache.local.expireTime:604800}")
    private int expireTime;

    @Value("${commons.cache.local.initialCapacity:100}")
    private int initialCapacity;

    @Value("${commons.cache.local.maximumSize:100000}")
    private int maximumSize;

    // Comma-separated URL list for ClearFilter. The SpEL default leaves it null when unset, which
    // clearFilterRegistration treats as blank.
    @Value("${commons.web.clearFilters:#{null}}")
    private String clearFilters;

    // Filled through setSerializeFilterUrl when Spring binds commons.serialize-filter-url, because
    // the class carries @ConfigurationProperties("commons").
    private Set<String> serializeFilterUrl = new HashSet<>();

    @Value("${commons.log.standard_duration:100}")
    private long standardDuration;

    @Value("${commons.i18n.used_new:true}")
    private boolean usedNew;

    @Value("${commons.i18n.batchSize:500}")
    private int batchSize;

    // Field-injected rather than passed as a parameter, and handed to the message source so it can
    // compress what it keeps in the byte cache.
    @Autowired
    private Lz4Serialization lz4Serialization;

    // Shares defaultLanguage with CookieInterceptor and LoadContext, so all three fall back to the
    // same language.
    @Bean
    public I18nService i18nService(MessageSource messageSource) {
        I18nService i18nService = new I18nService();
        i18nService.setMessageSource(messageSource);
        i18nService.setDefaultLanguage(defaultLanguage);
        return i18nService;
    }

    // Takes its URL setting from the imported InterceptorConfig.
    @Bean
    public CookieInterceptor cookieInterceptor(InterceptorConfig interceptorConfig) {
        CookieInterceptor cookieInterceptor = new CookieInterceptor();
        cookieInterceptor.setUrl(interceptorConfig.getUrl());
        cookieInterceptor.setDefaultLanguage(defaultLanguage);
        return cookieInterceptor;
    }

    // Sends through the Apache HttpClient request factory declared below, unless the application
    // declares its own.
    @Bean
    @ConditionalOnMissingBean
    public HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory() {
        return new HttpComponentsClientHttpRequestFactory();
    }

    @Bean
    public RestTemplate restTemplate(HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory) {
        // Requests go through the Apache HttpClient factory, and DefaultResponseErrorHandler turns
        // 4xx and 5xx responses into exceptions.
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpComponentsClientHttpRequestFactory);
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler());

        // Index 1 of RestTemplate's default converter list is its StringHttpMessageConverter,
        // which defaults to ISO-8859-1. Replacing it in place keeps the converter order while
        // making text bodies UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        return restTemplate;
    }

    @Bean
    public ResponseAdvisor responseAdvisor(I18nService i18nService) {
        ResponseAdvisor responseAdvisor = new ResponseAdvisor();
        responseAdvisor.setI18n(isI18n);
        responseAdvisor.setI18nService(i18nService);
        return responseAdvisor;
    }

    @Bean
    public GlobalExceptionControllerAdvice globalExceptionControllerAdvice(I18nService i18nService) {
        GlobalExceptionControllerAdvice globalExceptionControllerAdvice = new GlobalExceptionControllerAdvice();
        globalExceptionControllerAdvice.setI18n(isI18n);
        globalExceptionControllerAdvice.setI18nService(i18nService);
        globalExceptionControllerAdvice.setDetailsLength(detailsLength);
        globalExceptionControllerAdvice.setApplicationName(applicationName);
        return globalExceptionControllerAdvice;
    }

    @Bean
    public ObjectMapper objectMapper() {
        // Returns the JacksonConfig singleton's mapper, so Spring MVC and any direct user of
        // JacksonConfig serialize with the same configured instance.
        return JacksonConfig.getInstance().objectMapper();
    }

    @Bean
    public Converter<String, LocalDateTime> LocalDateTimeConvert() {
        return new Converter<String, LocalDateTime>() {
            @Override
            public LocalDateTime convert(@NonNull String source) {
                LocalDateTime date = null;
                // Trims first so surrounding spaces don't break the strict pattern. A blank or
                // all-space value yields null instead of an exception, while any other text that
                // doesn't match throws DateTimeParseException.
                source = StringUtils.trim(source);
                if (StringUtils.isNotBlank(source)) {
                    date = LocalDateTime.parse(source, DATETIME_FORMATTER);
                }
                return date;
            }
        };
    }

    // Same trim, then blank-to-null, then strict-parse flow as the date-time converter, using the
    // "yyyy-MM-dd" pattern.
    @Bean
    public Converter<String, LocalDate> LocalDateConvert() {
        return new Converter<String, LocalDate>() {
            @Override
            public LocalDate convert(@NonNull String source) {
                LocalDate date = null;
                source = StringUtils.trim(source);
                if (StringUtils.isNotBlank(source)) {
                    date = LocalDate.parse(source, DATE_FORMATTER);
                }
                return date;
            }
        };
    }

    // Same flow again with "HH:mm:ss", so "23:59:59" parses and "23:59" throws.
    @Bean
    public Converter<String, LocalTime> LocalTimeConvert() {
        return new Converter<String, LocalTime>() {
            @Override
            public LocalTime convert(@NonNull String source) {
                LocalTime time = null;
                source = StringUtils.trim(source);
                if (StringUtils.isNotBlank(source)) {
                    time = LocalTime.parse(source, TIME_FORMATTER);
                }
                return time;
            }
        };
    }

    @Bean
    public DefaultDownload defaultDownload(){
        return new DefaultDownload();
    }

    // The bean must be named "messageSource", because the ApplicationContext looks up that exact
    // name for its own message resolution. The cache injected here is the Caffeine bean built by
    // caffeineCache.
    @Bean(name = "messageSource")
    public LoadResourceBundleMessageSource messageSource(Cache<String, byte[]> cache) {
        LoadResourceBundleMessageSource messageBundle = new LoadResourceBundleMessageSource();
        messageBundle.setCache(cache);
        messageBundle.setDefaultEncoding("UTF-8");
        messageBundle.setLz4Serialization(lz4Serialization);
        messageBundle.setUsedNew(usedNew);
        messageBundle.setBatchSize(batchSize);
        return messageBundle;
    }

    // Wraps only /actuator/health in CheckHealthFilter. No order is set, unlike clearFilter.
    @Bean
    public FilterRegistrationBean testFilterRegistration() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new CheckHealthFilter());
        registration.addUrlPatterns("/actuator/health");
        registration.setName("checkHealthFilter");
        return registration;
    }

    @Bean
    @ConditionalOnExpression("${commons.web.clearFilter.enabled:true}")
    public FilterRegistrationBean clearFilterRegistration() {
        Set<String> sets = new HashSet<>();
        // Unset or blank means two health URLs. Otherwise StringUtils.split drops empty tokens but
        // doesn't trim, so "/a,,/b" gives {"/a", "/b"} and "/a, /b" keeps the leading space in "
        // /b".
        if (StringUtils.isBlank(clearFilters)) {
            sets.add("/actuator/health");
            sets.add("/check/health");
        } else {
            for (String s : StringUtils.split(clearFilters, ",")) {
                sets.add(s);
            }
        }

        ClearFilter clearFilter = new ClearFilter();
        clearFilter.setFilters(sets);
        clearFilter.setAppName(applicationName);
        clearFilter.setStandardDuration(standardDuration);
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(clearFilter);
        // Mapped to every path with order 2. The set above is handed to ClearFilter, and the
        // filter applies it per request.
        registration.addUrlPatterns("/*");
        registration.setName("clearFilter");
        registration.setOrder(2);
        return registration;
    }

    @Bean
    public LoadContext loadContext() {
        LoadContext loadContext = new LoadContext();
        loadContext.setDefaultLanguage(defaultLanguage);
        return loadContext;
    }


    @Bean
    public InfoConfig infoConfig() {
        // Both values are empty strings when their properties are missing.
        return new InfoConfig(applicationName, serviceTags);
    }

    @Bean
    public InfoController infoController() {
        return new InfoController();
    }

    public void setSerializeFilterUrl(Set<String> serializeFilterUrl) {
        this.serializeFilterUrl = serializeFilterUrl;
    }

    @Bean
    public Cache caffeineCache() {
        return Caffeine.newBuilder()
            .expireAfterWrite(expireTime, TimeUnit.SECONDS)
            .initialCapacity(initialCapacity)
            .maximumSize(maximumSize)
            .build();
    }

    // Needs the property to equal "true" exactly, and a missing property leaves it off. When
    // active, GracefulShutdownProperties is bound and passed to the health indicator.
    @ConditionalOnProperty(havingValue = "true", prefix = "graceful.shutdown", name = "enabled")
    @Configuration
    @EnableConfigurationProperties(GracefulShutdownProperties.class)
    static class GracefulShutdownConfiguration {

        /**
         * 验证宕机bean
         */
        @Bean
        @ConditionalOnMissingBean
        public GracefulShutdownHealthIndicator gracefulShutdownHealthIndicator(ApplicationContext ctx,
                                                                               GracefulShutdownProperties props) {
            return new GracefulShutdownHealthIndicator(ctx, props);
        }

        /**
         * Graceful shutdown web server factory customizer.
         */
        @Bean
        public GracefulShutdownWebServerFactoryCustomizer customWebServerFactoryCustomizer(
            GracefulShutdownCustomizer gracefulShutdown) {
            return new GracefulShutdownWebServerFactoryCustomizer(gracefulShutdown);
        }

        @Bean
        public GracefulShutdownCustomizer gracefulShutdown() {
            return new GracefulShutdownCustomizer();
        }
    }

    @Override
    public void afterSingletonsInstantiated() {
        LocaleContextHolder.setDefaultLocale(LocaleUtils.toLocale(defaultLanguage));
    }
}
