/*
 * Wraps the commons-lang blank check, so null, "" and whitespace-only strings all count as blank.
 */
package com.drararix.commons.lang;

import org.apache.commons.lang3.StringUtils;

public class Argument {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }
}
