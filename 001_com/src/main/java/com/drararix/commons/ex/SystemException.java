/*
 * Exception for system-level failures, offering the same constructor forms as BaseException apart
 * from data. Each form sets the message, code, cause or params exactly as the base constructor it
 * calls.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class SystemException extends BaseException {
    private static final long serialVersionUID = 7701729572433363350L;
    public IStatusCode statusCode = StatusCode.ERROR;

    public SystemException(String msg) {
        super(msg);
    }


    public SystemException(String msg, IStatusCode statusCode) {
        super(msg,statusCode);
    }


    public SystemException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * The message becomes the code description, a colon, then msg, as built in BaseException.
     */
    public SystemException(String msg,IStatusCode statusCode, Throwable throwable) {
        super(msg,statusCode,throwable);
    }

    public SystemException(Throwable throwable) {
        super(throwable);
    }

    public SystemException(IStatusCode errroCode) {
        super(errroCode);
    }
    /**
     * The params are kept for filling the message template named by the code's description.
     */
    public SystemException(IStatusCode errroCode,Object... params) {
        super(errroCode,params);
    }
}
