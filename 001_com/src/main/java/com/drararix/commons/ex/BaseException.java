/*
 * Base unchecked exception that carries an IStatusCode, optional template parameters and optional
 * data alongside the message. Constructors that take a code use its getDesc() as the message
 * unless a message is also supplied. Constructors without a code leave it at StatusCode.ERROR. The
 * other exception classes extend it and hand their arguments straight to these constructors.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class BaseException extends RuntimeException {
    /**
     * Stays ERROR (code 900) for the constructors that take no code.
     */
    private IStatusCode statusCode = StatusCode.ERROR;
    /**
     * 可用于国际化模版参数需要的非常量参数
     */
    private Object[] params;

    /**
     * 可返回前端自定义数据
     */
    private Object data;

    public BaseException(String msg) {
        super(msg);
    }

    public BaseException(String msg,Object data) {
        super(msg);
        this.data = data;
    }

    public BaseException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public BaseException(Throwable throwable) {
        super(throwable);
    }

    public BaseException(String msg, IStatusCode errorCode) {
        super(msg);
        this.statusCode = errorCode;
    }

    /**
     * A null code fails here with a NullPointerException from getDesc, before the field is
     * assigned.
     */
    public BaseException(IStatusCode errorCode) {
        super(errorCode.getDesc());
        this.statusCode = errorCode;
    }

    public BaseException(IStatusCode errroCode, Object... params) {
        super(errroCode.getDesc());
        this.statusCode = errroCode;
        this.params = params;
    }

    public BaseException(IStatusCode errroCode, Object data, Object... params) {
        super(errroCode.getDesc());
        this.statusCode = errroCode;
        this.params = params;
        this.data = data;
    }

    public BaseException(IStatusCode errorCode, Throwable throwable) {
        super(errorCode.getDesc(), throwable);
        this.statusCode = errorCode;
    }

    /**
     * The message joins the code's description and the caller's text; for example, FAILED with
     * "timeout" gives "cc_operate_failed:timeout".
     */
    public BaseException(String msg, IStatusCode errorCode, Throwable throwable) {
        super(errorCode.getDesc() + ":" + msg, throwable);
        this.statusCode = errorCode;
    }


    /**
     * Returns -1 only when the code is null, which happens through setStatusCode(null) or the
     * (String, IStatusCode) constructor given null.
     */
    public int getStatuscode() {
        if (this.statusCode == null) {
            return -1;
        }
        return this.statusCode.getCode();
    }

    public IStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(IStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public Object getData() {
        return data;
    }
}
