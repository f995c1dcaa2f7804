/*
 * Exception for a missing privilege. getStatusCode returns ERROR after the one-argument
 * constructor and the given code after the two-argument one.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class NoPrivilegeException extends BaseException {

    private static final long serialVersionUID = 3502998015399293618L;
    private IStatusCode statusCode = StatusCode.FORBIDDEN;

    public NoPrivilegeException(String msg) {
        super(msg);
    }

    public NoPrivilegeException(String msg, IStatusCode statusCode) {
        super(msg,statusCode);
    }
}
