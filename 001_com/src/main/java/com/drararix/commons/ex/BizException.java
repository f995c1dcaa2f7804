/*
 * Exception for business errors. Every constructor forwards its arguments unchanged to the
 * matching BaseException constructor, so the message, code, params and data all live in the base
 * class.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class BizException extends BaseException {
    private static final long serialVersionUID = 2450214686001409867L;
    private IStatusCode statusCode = StatusCode.ERROR;

    public BizException(String msg) {
        super(msg);
    }

    public BizException(String msg,Object data) {
        super(msg,data);
    }

    public BizException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public BizException(Throwable throwable) {
        super(throwable);
    }

    public BizException(String msg,IStatusCode statusCode, Throwable throwable) {
        super(msg,statusCode,throwable);
    }
    public BizException(String msg, IStatusCode statusCode) {
        super(msg,statusCode);
    }

    public BizException(IStatusCode errroCode,Object... params) {
        super(errroCode,params);
    }

    /**
     * Data comes first here, unlike BaseException's (code, data, params) order. A call written
     * with the code first therefore resolves to the (IStatusCode, Object...) overload, and the
     * value becomes a template parameter instead of data.
     */
    public BizException(Object data,IStatusCode errroCode,Object... params) {
        super(errroCode,data,params);
    }
    public BizException(IStatusCode errroCode) {
        super(errroCode);
    }
}
