/*
 * Post-processes bodies returned by the matching controllers before they are serialized. A null
 * body headed for JSON becomes a success envelope, and Health and other types pass through
 * unchanged. IResult bodies get their msg localized when i18n is on, and their details stamped
 * with the trace id and END_CHAR. A details string already ending in END_CHAR was finished
 * upstream, for example by GlobalExceptionControllerAdvice, and is left as is. i18nService and
 * isI18n arrive only through the setters.
 */
package com.drararix.commons.web.advice;

import com.drararix.commons.util.JsonUtil;
import com.drararix.commons.web.response.Response;
import com.drararix.commons.web.result.IResult;
import com.drararix.commons.web.service.I18nService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.actuate.health.Health;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Applies to RestController beans under com.drararix. supports always returns true, so every body
 * from them passes through here.
 */
@ControllerAdvice(basePackages = "com.drararix", annotations = RestController.class)
public class ResponseAdvisor  implements ResponseBodyAdvice<Object> {

  private Logger log = LoggerFactory.getLogger(ResponseAdvisor.class);

  private static final String TRACE_ID = "traceId";

  private I18nService i18nService;

  /**
   * Unboxed whenever a result has a non-blank msg, so it has to be set before such a body is
   * written.
   */
  private Boolean isI18n;

  /**
   * Same marker as in GlobalExceptionControllerAdvice; a trailing copy on details means msg is
   * already final.
   */
  private static final char END_CHAR = 8203;


  @Override
  public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> aClass) {
    return true;
  }

  @Override
  public Object beforeBodyWrite(Object object, MethodParameter methodParameter, MediaType mediaType, Class<? extends HttpMessageConverter<?>> aClass, ServerHttpRequest serverHttpRequest,  ServerHttpResponse serverHttpResponse) {
    // Lets void or null-returning JSON handlers still answer with a success envelope. For non-JSON
    // types the null is passed on.
    if (object == null && mediaType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
      return Response.success();
    }
    if (object instanceof IResult) {
      IResult result = (IResult) object;
      String msg = "";
      String traceId = MDC.get(TRACE_ID);
      // msg is treated as an i18n key. For example, msg "user.notFound" with null details and
      // traceId "abc" becomes the localized text, with details set to "abc" followed by END_CHAR.
      if (StringUtils.isNotBlank(result.getMsg()) && isI18n) {
        String details = result.getDetails();
        if (StringUtils.isBlank(details)) {
          msg = this.i18nService.getMsg(result.getMsg(), result.getParams());
          result.setMsg(msg);
          if (StringUtils.isNotBlank(traceId)) {
            result.setDetails(traceId.concat(String.valueOf(END_CHAR)));
          } else {
            result.setDetails(String.valueOf(END_CHAR));
          }
        } else if (!StringUtils.endsWith(details, String.valueOf(END_CHAR))) {
          msg = this.i18nService.getMsg(result.getMsg(), result.getParams());
          result.setDetails(details.concat(String.valueOf(END_CHAR)));
          result.setMsg(msg);
        }
      } else {
        // Without translation, only blank details are filled in; msg is never altered here.
        String details = result.getDetails();
        if (StringUtils.isBlank(details)) {
          if (StringUtils.isNotBlank(traceId)) {
            result.setDetails(traceId.concat(String.valueOf(END_CHAR)));
          } else {
            result.setDetails(String.valueOf(END_CHAR));
          }
        }
      }
      writeLog(result);
      return result;
    } else if (object instanceof Health) {
      return object;
    } else {
      log.debug("other type, mediaType:{}", JsonUtil.toJson(mediaType));
      return object;
    }
  }

  private void writeLog(IResult result) {
    // At trace level the data payload is serialized to JSON for the log. At debug level only the
    // code and msg are logged.
    if (log.isTraceEnabled()) {
      log.trace("result, code: {}, msg: {}, data: {}", result.getCode(), result.getMsg(), JsonUtil.toJson(result.getData()));
    } else if (log.isDebugEnabled()) {
      log.debug("result, code: {}, msg: {}", result.getCode(), result.getMsg());
    }
  }


  public void setI18nService(I18nService i18nService) {
    this.i18nService = i18nService;
  }

  public void setI18n(Boolean i18n) {
    isI18n = i18n;
  }
}
