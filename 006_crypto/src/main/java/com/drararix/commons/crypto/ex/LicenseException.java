package com.drararix.commons.crypto.ex;

import com.drararix.commons.cons.IStatusCode;
import com.drararix.commons.cons.StatusCode;
import com.drararix.commons.ex.BaseException;

/**
 * license校验不通过
 *
 */
public class LicenseException extends BaseException {

    /**
     * Public field fixed to ERROR. It is set apart from the status code the two-argument
     * constructor passes to super.
     */
    public IStatusCode statusCode = StatusCode.ERROR;

    public LicenseException(String msg) {
        super(msg);
    }

    public LicenseException(String msg, IStatusCode statusCode) {
        super(msg, statusCode);
    }
}
