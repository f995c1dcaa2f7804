/*
 * Exception signalling that a login is required. getStatusCode returns ERROR after the
 * one-argument constructor and the given code after the two-argument one.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class NeedLoginException extends BaseException {

    private static final long serialVersionUID = -5941811898722766924L;
    private IStatusCode statusCode = StatusCode.NEED_LOGIN;

    public NeedLoginException(String msg) {
        super(msg);
    }

    public NeedLoginException(String msg, IStatusCode statusCode) {
        super(msg,statusCode);
    }
}
