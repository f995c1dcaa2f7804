/*
 * Writes small JSON-shaped tracking records to the logger named statics_logger; each message is
 * built only when info is enabled.
 */
package com.drararix.commons.logger.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtil {

    private static final Logger statics_log = LoggerFactory.getLogger("statics_logger");
    public static void tracked(String key, Long cid) {
        if (statics_log.isInfoEnabled()) {
            // The key is inserted without escaping, and a null cid prints as null; key a with cid
            // 5 gives {"msg":"a","cid":5}.
            statics_log.info("{\"msg\":\"" + key + "\",\"cid\":" + cid + "}");
        }
    }
    public static void groovyTracked(String key, Long cid) {
        if (statics_log.isInfoEnabled()) {
            statics_log.info("{\"groovy_msg\":\"" + key + "\",\"cid\":" + cid + "}");
        }
    }
    public static void groovyTracked(String key) {
        if (statics_log.isInfoEnabled()) {
            statics_log.info("{\"groovy_msg\":\"" + key + "\",\"cid\":null}");
        }
    }

}
