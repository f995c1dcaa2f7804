/*
 * Holds a call result as a code, message, data, params and details, starting from the SUCCESS code
 * and description. Static success and error factories build instances through the constructors,
 * either copying code and description from a StatusCode or pairing a caller's message with an
 * explicit code. Getters and setters leave every field mutable afterwards.
 */
package com.drararix.commons.web.result;

import com.drararix.commons.cons.StatusCode;

/**
 * 默认返回结果
 *
 */
public class DefaultResult<T> implements IResult<T>{

    private static final long serialVersionUID = 1L;

    private int code = StatusCode.SUCCESS.getCode();
    private String msg = StatusCode.SUCCESS.getDesc();
    private T data;

    private Object[] params;

    private String details;

    public DefaultResult() {
    }

    public DefaultResult(T data) {
        this.data = data;
    }

    /**
     * Takes the concrete StatusCode type, not IStatusCode; a null statusCode fails on getCode.
     */
    public DefaultResult(T data, StatusCode statusCode) {
        this.data = data;
        this.code = statusCode.getCode();
        this.msg = statusCode.getDesc();
    }

    public DefaultResult(T data, String msg) {
        this.data = data;
        this.msg = msg;
    }

    public DefaultResult(StatusCode statusCode) {
        this.code = statusCode.getCode();
        this.msg = statusCode.getDesc();
    }

    /**
     * Sets msg and code independently, letting the error factories pair a caller's message with
     * the ERROR code or a custom one.
     */
    private DefaultResult(T data, String msg, int code) {
        this.data = data;
        this.msg = msg;
        this.code = code;
    }
    /**
     * msg is e.getMessage(), possibly null; data stays null.
     */
    public DefaultResult(Throwable e) {
        this.msg= e.getMessage();
        this.code = StatusCode.ERROR.getCode();
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        // Only code 0 counts as success, whatever message is set.
        return code == 0;
    }

    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public void setData(T data) {
        this.data=data;
    }

    @Override
    public void setDetails(String details) {
        this.details=details;
    }

    @Override
    public void setMsg(String msg) {
        this.msg=msg;
    }

    @Override
    public void setCode(int code) {
        this.code=code;
    }

    @Override
    public Object[] getParams() {
        return params;
    }

    @Override
    public void setParams(Object[] params) {
        this.params = params;

    }

    public static <T> DefaultResult<T> success() {
        // Delegates with null data, so the result carries the SUCCESS code and description.
        return success(null);
    }

    public static <T> DefaultResult<T> success(T data) {
        return getResult(data, StatusCode.SUCCESS);
    }

    public static <T> DefaultResult<T> error() {
        return getResult(null, StatusCode.ERROR);
    }

    public static <T> DefaultResult<T> error(String message) {
        // A null message is kept as is, unlike the StatusCode factories, which take the
        // description from the StatusCode.
        return new DefaultResult(null, message, StatusCode.ERROR.getCode());
    }

    public static <T> DefaultResult<T> error(StatusCode statusCode) {
        return getResult(null, statusCode);
    }

    public static <T> DefaultResult<T> error(T data, StatusCode statusCode) {
        return getResult(data, statusCode);
    }

    public static <T> DefaultResult<T> error(T data, String message) {
        return new DefaultResult(data, message, StatusCode.ERROR.getCode());
    }

    public static <T> DefaultResult<T> error(T data,int code, String message) {
        // Code and message pass through unchanged; a zero code reports isSuccess true even from
        // this error factory.
        return new DefaultResult(data, message,code);
    }
    private static <T> DefaultResult<T> getResult(T data, String msg) {
        return new DefaultResult<T>(data, msg);
    }

    private static <T> DefaultResult<T> getResult(T data, StatusCode statusCode) {
        return new DefaultResult<T>(data, statusCode);
    }
}
