/*
 * Customizes Spring MVC for the application. It registers the cookie interceptor and then every
 * BaseInterceptor bean in order, and selects the response type from a query parameter with JSON as
 * the default. It also plugs Hibernate Validator into the shared MessageSource, applies CORS to
 * all paths, serves the doc page and webjars from the classpath, and swaps any Jackson converter
 * for the injected one. Spring calls each WebMvcConfigurer callback while building the MVC setup,
 * and the callbacks share nothing beyond the injected beans.
 */
package com.drararix.commons.web;

import com.drararix.commons.interceptor.BaseInterceptor;
import com.drararix.commons.serializer.lz4.Lz4Serialization;
import com.drararix.commons.web.autoconfiguration.WebAutoConfiguration;
import com.drararix.commons.web.config.InterceptorConfig;
import com.drararix.commons.web.interceptor.CookieInterceptor;

import java.util.Iterator;
import java.util.List;

import org.hibernate.validator.HibernateValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@AutoConfigureAfter(WebAutoConfiguration.class)
public class WebConfig implements WebMvcConfigurer, ApplicationContextAware {

  private static final Logger log = LoggerFactory.getLogger(WebConfig.class);

  private ApplicationContext applicationContext;

  /**
   * Its URL patterns decide whether and where the cookie interceptor applies; a null or empty list
   * leaves it unregistered.
   */
  @Autowired
  private InterceptorConfig interceptorConfig;

  @Autowired
  private CookieInterceptor cookieInterceptor;

  /**
   * All BaseInterceptor beans in the context. addInterceptors sorts this list in place, and any
   * CookieInterceptor in it is skipped there.
   */
  @Autowired
  private List<BaseInterceptor> list;

  @Autowired
  private MessageSource messageSource;

  @Autowired
  private Lz4Serialization lz4Serialization;

  /**
   * Takes the place of every Jackson converter offered to configureMessageConverters.
   */
  @Autowired
  private MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // This is registered before the loop below, so the cookie interceptor runs ahead of every
    // BaseInterceptor whatever its order.
    if (interceptorConfig.getUrl() != null && !interceptorConfig.getUrl().isEmpty()) {
      registry.addInterceptor(cookieInterceptor)
              .addPathPatterns(interceptorConfig.getUrl());
    }
    // Registry order is execution order, so sorting first makes lower order values run earlier.
    // For example, orders 5, null and 1 register as 1, 5, null.
    if (list != null) {
      //对list按照order 排序.order 小的在前，大的在后
      list.sort((BaseInterceptor o1, BaseInterceptor o2) -> {
        // Interceptors without an order go after every ordered one and keep their relative order.
        int result = 0;
        // Equal orders leave result at 0, and because List.sort is stable, such interceptors keep
        // their bean-list order.
        if (o1.getOrder() != null && o2.getOrder() != null) {
          if (o1.getOrder().intValue() < o2.getOrder().intValue()) {
            result = -1;
          } else if (o1.getOrder().intValue() > o2.getOrder().intValue()) {
            result = 1;
          }
        } else if (o1.getOrder() != null) {
          result = -1;
        } else if (o2.getOrder() != null) {
          result = 1;
        }
        return result;
      });
      for (BaseInterceptor baseInterceptor : list) {
        //Cookie拦截器在上面已经添加了，因此不需要再次添加，否则会重复执行
        if (baseInterceptor instanceof CookieInterceptor) {
          continue;
        }
        // Exclusions are applied only together with include patterns. An interceptor with no url
        // is never registered, even if it has excludeUrl.
        if (baseInterceptor.getUrl() != null && !baseInterceptor.getUrl().isEmpty() && baseInterceptor.getExcludeUrl() != null && !baseInterceptor.getExcludeUrl().isEmpty()) {
          registry.addInterceptor(baseInterceptor)
                  .addPathPatterns(baseInterceptor.getUrl())
                  .excludePathPatterns(baseInterceptor.getExcludeUrl());
        } else if (baseInterceptor.getUrl() != null && !baseInterceptor.getUrl().isEmpty()) {
          registry.addInterceptor(baseInterceptor)
                  .addPathPatterns(baseInterceptor.getUrl());
        }
      }
    }
  }

  @Override
  public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    // Only the mediaType query parameter picks the response type: ?mediaType=xml gives
    // application/xml. The Accept header and path extensions are ignored, and a request without
    // the parameter gets JSON.
    configurer
            .favorPathExtension(false)
            .favorParameter(true)
            .parameterName("mediaType")
            .ignoreAcceptHeader(true)
            .defaultContentType(MediaType.APPLICATION_JSON)
            // 处理 xml 类型的内容
            .mediaType("xml", MediaType.APPLICATION_XML)
            // 处理 stream 类型的内容
            .mediaType("stream", MediaType.APPLICATION_OCTET_STREAM)
            .mediaType("json", MediaType.APPLICATION_JSON)
            .mediaType("file", MediaType.MULTIPART_FORM_DATA);

  }

  @Override
  public Validator getValidator() {
    // Constraint messages are resolved through the application MessageSource, so keys used in
    // annotations are looked up there.
    LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
    validator.setProviderClass(HibernateValidator.class);
    validator.setValidationMessageSource(messageSource);
    return validator;
  }

  /**
   * Suffix pattern matching is limited to extensions registered for content negotiation.
   */
  @Override
  public void configurePathMatch(PathMatchConfigurer configurer) {
    // 设置后缀匹配为 true
    configurer.setUseRegisteredSuffixPatternMatch(true);
  }

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    // No origins, methods or headers are set, so Spring's default CORS settings apply to every
    // path.
    registry.addMapping("/**");
  }

  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {
    // Serves doc.html and webjar assets straight from classpath resources.
    registry.addResourceHandler("doc.html")
            .addResourceLocations("classpath:/META-INF/resources/");
    registry.addResourceHandler("/webjars/**")
            .addResourceLocations("classpath:/META-INF/resources/webjars/");
  }

  @Override
  public void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
    log.info("init messageConverters start");
    if (messageConverters != null) {
      // An explicit iterator is needed so that entries can be removed while walking the list.
      Iterator<HttpMessageConverter<?>> iterator = messageConverters.iterator();
      while (iterator.hasNext()) {
        HttpMessageConverter<?> messageConverter = iterator.next();
        if (messageConverter instanceof MappingJackson2HttpMessageConverter) {
          log.info("mesageConverter,remove:{}", messageConverter.getClass().getName());
          iterator.remove();
        } else {
          log.info("messageConverter:{}", messageConverter.getClass().getName());
        }
      }
    }
    // Appended after the removal, so the injected converter is the only Jackson converter and sits
    // last in the list.
    messageConverters.add(mappingJackson2HttpMessageConverter);
    log.info("init messageConverters end");
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
}
