/*
 * Exception for invalid input parameters; Sort throws it with a plain message when an order-by
 * field or direction is rejected. The message-only and cause-only constructors leave the base code
 * at ERROR, and only the forms that take a code set it.
 */
package com.drararix.commons.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;

public class ValidParamException extends BaseException {
    private static final long serialVersionUID = 2450214686001409867L;
    private IStatusCode statusCode = StatusCode.PARAM_ILLEGAL;

    public ValidParamException(String msg) {
        super(msg);
    }


    public ValidParamException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public ValidParamException(Throwable throwable) {
        super(throwable);
    }

    /**
     * The message becomes the code description, a colon, then msg.
     */
    public ValidParamException(String msg,IStatusCode statusCode, Throwable throwable) {
        super(msg,statusCode,throwable);
    }
    public ValidParamException(String msg, IStatusCode statusCode) {
        super(msg,statusCode);
    }

    public ValidParamException(IStatusCode errroCode) {
        super(errroCode);
    }
    /**
     * The params are stored for the message template of the given code, for example the arguments
     * of a PARAM_ILLEGAL message.
     */
    public ValidParamException(IStatusCode errroCode,Object... params) {
        super(errroCode,params);
    }

}
