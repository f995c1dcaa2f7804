/*
 * Unchecked exception for authentication failures. The one-argument constructor leaves the base
 * code at StatusCode.ERROR; the two-argument one stores the given code.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class AuthException extends BaseException{
    public IStatusCode statusCode = StatusCode.ERROR;

    public AuthException(String msg) {
        super(msg);
    }

    public AuthException(String msg,IStatusCode statusCode) {
        super(msg,statusCode);
    }

}
