/*
 * String constants: a trace-id key, the default language zh_CN, and the Client-Language and
 * X-Auth-User names.
 */
package com.drararix.commons.core.cons;

public class EnvCons {

    public static final String TRACE_ID = "traceId";
    public static final String DEFAULT_LANGUANGE = "zh_CN";
    public static final String CLIENT_LANGUAGE = "Client-Language";
    public static final String X_AUTH_USER = "X-Auth-User";
}
