/*
 * Turns every exception thrown from a controller into an error result instead of letting it
 * escape. excepHandler logs the exception and maps its type to a StatusCode, a user message and a
 * details string. The message is localized through I18nService where the branch asks for it.
 * composeMsg builds the details from the MDC trace id, the application name and the exception
 * message. A trailing END_CHAR on details tells ResponseAdvisor that the message is already
 * localized. The collaborators are not autowired: i18nService, applicationName and isI18n come
 * only through the setters and must be set before the first exception arrives.
 */
package com.drararix.commons.web.advice;

import com.netflix.client.ClientException;
import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.ex.BaseException;
import com.drararix.commons.request.RequestInfo;
import com.drararix.commons.web.response.Response;
import com.drararix.commons.web.result.IResult;
import com.drararix.commons.web.result.Result;
import com.drararix.commons.web.service.I18nService;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.annotation.Order;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.NoHandlerFoundException;

@Order(1)
@ControllerAdvice
public class GlobalExceptionControllerAdvice {

  private Logger log = LoggerFactory.getLogger(GlobalExceptionControllerAdvice.class);

  /**
   * The MDC key that the trace id is read from.
   */
  private static final String TRACE_ID = "traceId";


  private I18nService i18nService;

  private Integer detailsLength;

  private String applicationName;

  private Boolean isI18n;

  /**
   * Marker appended to details when msg is already final. ResponseAdvisor checks for the same
   * character and then skips translating the message again.
   */
  private static final char END_CHAR = 8203;


  /**
   * 全局异常处理
   */
  @ResponseBody
  @ExceptionHandler(value = Exception.class)
  public IResult exceptionHandler(HttpServletResponse response, Exception ex) {
    return excepHandler(response,ex);
  }


  /**
   * Branch order matters. IllegalArgumentException and the other specific types must stay above
   * the RuntimeException branch, which would otherwise catch any unchecked subtype. Cases that do
   * not return fall through to the generic ERROR response at the end.
   */
  private IResult excepHandler(HttpServletResponse response, Exception ex) {



    // Captures the request parameters recorded in RequestInfo. Only some branches prefix their log
    // line with it.
    String errParamsInfo = "###Exception:params### " + RequestInfo.get() + System.getProperty("line.separator", "\n");

    if (ex instanceof BaseException) {
      BaseException bizEx = (BaseException) ex;
      int code = 0;
      // A status code of 0 stays 0 in the response.
      if (bizEx.getStatuscode() != 0) {
        code = bizEx.getStatuscode();
      }
      String stackInfo = ExceptionUtils.getStackTrace(bizEx);

      log.error(errParamsInfo + "BaseException:{}", composeMsg(stackInfo));
      // The message is treated as an i18n key with the exception's params. A blank message skips
      // this return and ends in the generic ERROR response.
      if (StringUtils.isNotBlank(bizEx.getMessage())) {
        return Response.error(bizEx.getData(), code, this.i18nService.getMsg(bizEx.getMessage(), bizEx.getParams()), composeMsg(bizEx.getMessage(), String.valueOf(END_CHAR)));
      }
    } else if (ex instanceof BindException) {
      BindException exception = (BindException) ex;
      StringBuilder strBuilder = new StringBuilder();
      BindingResult bingRes = exception.getBindingResult();
      if (bingRes.hasErrors()) {
        for (FieldError fieldErro : exception.getBindingResult().getFieldErrors()) {
          // A binding failure, such as text sent for a numeric field, returns at once through
          // Result.error, naming just that field. Validation messages gathered so far are dropped.
          if (fieldErro.isBindingFailure()) {
            return Result.error(String.format("参数%s非法", fieldErro.getField()));
          }
          if (strBuilder.length() > 0) {
            strBuilder.append(",");
          }
          // Default messages are comma-joined, for example "must not be null,size must be between
          // 1 and 10".
          strBuilder.append(fieldErro.getDefaultMessage());
        }
        if (strBuilder.length() > 0) {
          log.error("ViolationException:{}", strBuilder.toString());
        }
        log.error(ExceptionUtils.getStackTrace(exception));
        return Response.error(null, StatusCode.PARAM_ILLEGAL.getCode(), strBuilder.toString(), composeMsg(exception.getMessage()));

      } else {
        // A BindException without errors is only logged and then falls through to the generic
        // ERROR response.
        log.error(ExceptionUtils.getStackTrace(exception));
      }

    } else if (ex instanceof MethodArgumentNotValidException) {
      MethodArgumentNotValidException methodArgumentNotValidException = (MethodArgumentNotValidException) ex;
      StringBuilder strBuilder = new StringBuilder();
      for (FieldError fieldErro : methodArgumentNotValidException.getBindingResult().getFieldErrors()) {
        if (strBuilder.length() > 0) {
          strBuilder.append(",");
        }
        strBuilder.append(fieldErro.getDefaultMessage());
      }
      log.error(ExceptionUtils.getStackTrace(methodArgumentNotValidException));
      // These details get no END_CHAR, so ResponseAdvisor may still translate the joined messages.
      return Response.error(null, StatusCode.PARAM_ILLEGAL.getCode(), strBuilder.toString(), composeMsg(methodArgumentNotValidException.getMessage()));
    } else if (ex instanceof NoHandlerFoundException) {
      NoHandlerFoundException noHandlerFoundException = (NoHandlerFoundException) ex;
      log.error(ExceptionUtils.getStackTrace(ex));
      return Response.error(null, StatusCode.NOT_HANDLER_FOUND.getCode(), noHandlerFoundException.getMessage(), composeMsg(noHandlerFoundException.getMessage()));
    } else if (ex instanceof IllegalArgumentException) {
      IllegalArgumentException illegalArgumentException = (IllegalArgumentException) ex;
      log.error(errParamsInfo + ExceptionUtils.getStackTrace(ex));
      // The exception message is used directly as an i18n key.
      return Response.error(null, StatusCode.PARAM_ILLEGAL.getCode(), this.i18nService.getMsg(illegalArgumentException.getMessage()), composeMsg(illegalArgumentException.getMessage(), String.valueOf(END_CHAR)));
    } else if (ex instanceof ClientException) {
      log.error(errParamsInfo + "ClientException:{}", ExceptionUtils.getStackTrace(ex));
      // Reports FEIGN_CLIENT_FAILED with its localized description, keeping the client message
      // only in details.
      return Response.error(null, StatusCode.FEIGN_CLIENT_FAILED.getCode(), this.i18nService.getMsg(StatusCode.FEIGN_CLIENT_FAILED.getDesc()), composeMsg(ex.getMessage(), String.valueOf(END_CHAR)));
    } else if (ex instanceof ClientAbortException) {
      log.error(errParamsInfo + "ClientAbortException:{}", ExceptionUtils.getStackTrace(ex));
      return Response.error(null, StatusCode.FEIGN_CLIENT_ABORT.getCode(), this.i18nService.getMsg(StatusCode.FEIGN_CLIENT_ABORT.getDesc()), composeMsg(ex.getMessage(), String.valueOf(END_CHAR)));
    } else if (ex instanceof RuntimeException) {
      log.error(errParamsInfo + ExceptionUtils.getStackTrace(ex));
      return Response.error(null, StatusCode.RUNTIME_EXCEPTION.getCode(), this.i18nService.getMsg(StatusCode.RUNTIME_EXCEPTION.getDesc()), composeMsg(ex.getMessage(), String.valueOf(END_CHAR)));
    } else {
      log.error(errParamsInfo + ExceptionUtils.getStackTrace(ex));
    }
    // With i18n on, the description is localized and details are marked with END_CHAR. With it
    // off, the raw description is returned and details carry no marker.
    if (isI18n) {
      return Response.error(null, StatusCode.ERROR.getCode(), this.i18nService.getMsg(StatusCode.ERROR.getDesc()), composeMsg(ex.getMessage(), String.valueOf(END_CHAR)));
    } else {
      return Response.error(null, StatusCode.ERROR.getCode(), StatusCode.ERROR.getDesc(), composeMsg(ex.getMessage()));
    }
  }


  /**
   * Four cases, traced with traceId "t1", application "svc" and error "boom". Both present gives
   * "t1,svc,boom" plus endStr. Only the error gives "svc,boom" plus endStr. Only the trace id
   * gives "svc,t1" plus endStr, with the name first. Neither gives endStr alone.
   */
  public String composeMsg(String error, String endStr) {
    if (StringUtils.isNotBlank(MDC.get(TRACE_ID)) && StringUtils.isNotBlank(error)) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(MDC.get(TRACE_ID)).append(",").append(applicationName).append(",").append(error).append(endStr);
      return stringBuilder.toString();
    } else if (StringUtils.isNotBlank(error)) {
      return applicationName.concat(",").concat(error).concat(endStr);
    } else if (StringUtils.isNotBlank(MDC.get(TRACE_ID))) {
      return applicationName.concat(",").concat(MDC.get(TRACE_ID)).concat(endStr);
    } else {
      return endStr;
    }
  }


  /**
   * Same layout as the two-argument form without a suffix. It returns an empty string when both
   * the trace id and the error are blank.
   */
  public String composeMsg(String error) {
    if (StringUtils.isNotBlank(MDC.get(TRACE_ID)) && StringUtils.isNotBlank(error)) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(MDC.get(TRACE_ID)).append(",").append(applicationName).append(",").append(error);
      return stringBuilder.toString();
    } else if (StringUtils.isNotBlank(error)) {
      return applicationName.concat(",").concat(error);
    } else if (StringUtils.isNotBlank(MDC.get(TRACE_ID))) {
      return applicationName.concat(",").concat(MDC.get(TRACE_ID));
    } else {
      return "";
    }
  }


  public void setI18nService(I18nService i18nService) {
    this.i18nService = i18nService;
  }

  public void setI18n(Boolean i18n) {
    isI18n = i18n;
  }

  public void setDetailsLength(Integer detailsLength) {
    this.detailsLength = detailsLength;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }
}
