/*
 * Unchecked exception for cipher failures; the message is optional.
 */
package com.drararix.commons.crypto.exception;

public class CypherException extends RuntimeException{
    private static final long serialVersionUID = 6673928175699949652L;

    public CypherException() {
        super();
    }

    public CypherException(final String message) {
        super(message);
    }
}
