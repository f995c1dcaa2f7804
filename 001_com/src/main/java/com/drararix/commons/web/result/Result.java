/*
 * Holds a call result as a code, message, details, data and params, starting from the SUCCESS code
 * and description, with params hidden from Jackson output. Factories either copy code and
 * description from a StatusCode or pair a message with a code through the private constructor.
 * Beyond success and error there are shortcuts for the SUBMITED, NEED_LOGIN and FORBIDDEN codes,
 * where the login and forbidden ones fall back to the status description when no message is given.
 */
package com.drararix.commons.web.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.drararix.commons.cons.StatusCode;

/**
 *
 * <p>
 * 结果返回
 * </p>
 *
 *
 */
public class Result<T> implements IResult<T> {

    private static final long serialVersionUID = 1L;

    private int code = StatusCode.SUCCESS.getCode();
    private String msg = StatusCode.SUCCESS.getDesc();
    private String details;
    private T data;

    @JsonIgnore
    private Object[] params;

    public Result() {
    }

    public Result(T data) {
        this.data = data;
    }

    public Result(T data, StatusCode statusCode) {
        this.data = data;
        this.code = statusCode.getCode();
        this.msg = statusCode.getDesc();
    }

    public Result(T data, String msg) {
        this.data = data;
        this.msg = msg;
    }

    public Result(StatusCode statusCode) {
        this.code = statusCode.getCode();
        this.msg = statusCode.getDesc();
    }

    /**
     * Used by factories that pair a caller's or fallback message with a chosen code.
     */
    private Result(T data, String msg, int code) {
        this.data = data;
        this.msg = msg;
        this.code = code;
    }
    /**
     * msg comes from e.getMessage(), which may be null; data stays null.
     */
    public Result(Throwable e) {
        this.msg = e.getMessage();
        this.code = StatusCode.ERROR.getCode();
    }

    @Override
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
        // Only code 0 counts as success.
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

    public static <T> Result<T> submited() {
        // Null data with the SUBMITED code and description.
        return submited(null);
    }

    /**
     * 重复提交
     */
    public static <T> Result<T> submited(T data) {
        return Result.getJsonResult(data, StatusCode.SUBMITED);
    }

    public static <T> Result<T> needLogin() {
        // Both arguments null, so the message falls back to NEED_LOGIN's description.
        return needLogin(null, null);
    }

    public static <T> Result<T> needLogin(String message, T data) {
        // NEED_LOGIN's code, with the caller's message when one is given.
        return new Result(data, message == null ? StatusCode.NEED_LOGIN.getDesc() : message, StatusCode.NEED_LOGIN.getCode());
    }


    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return getJsonResult(data, StatusCode.SUCCESS);
    }


    public static <T> Result<T> forbidden() {
        return forbidden(null);
    }

    public static <T> Result<T> forbidden(String message) {
        // forbidden() reaches here with null and gets FORBIDDEN's description; a non-null message
        // replaces it while the code stays FORBIDDEN's.
        return new Result(null, message == null ? StatusCode.FORBIDDEN.getDesc() : message, StatusCode.FORBIDDEN.getCode());
    }

    public static <T> Result<T> error() {
        return getJsonResult(null, StatusCode.ERROR);
    }

    public static <T> Result<T> error(String message) {
        // Unlike forbidden and needLogin, a null message here stays null rather than falling back
        // to ERROR's description.
        return new Result(null, message, StatusCode.ERROR.getCode());
    }

    public static <T> Result<T> error(StatusCode statusCode) {
        return getJsonResult(null, statusCode);
    }

    public static <T> Result<T> error(T data, StatusCode statusCode) {
        return getJsonResult(data, statusCode);
    }

    public static <T> Result<T> error(T data, String message) {
        return new Result(data, message, StatusCode.ERROR.getCode());
    }

    public static <T> Result<T> error(T data,int code, String message) {
        // Code and message pass through unchanged; a code of 0 makes this error report isSuccess
        // true.
        return new Result(data, message,code);
    }
    private static <T> Result<T> getJsonResult(T data, String msg) {
        return new Result<T>(data, msg);
    }

    private static <T> Result<T> getJsonResult(T data, StatusCode statusCode) {
        return new Result<T>(data, statusCode);
    }
}
