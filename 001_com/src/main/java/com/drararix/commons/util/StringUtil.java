/*
 * Delegates string tests and whitespace removal to commons-lang and adds a camel-case to
 * underscore conversion, for example for turning property names into column names. Each method
 * accepts null.
 */
package com.drararix.commons.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * True for null, "" and whitespace only, so " " is blank but not empty.
     */
    public static boolean isBlank(CharSequence str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * Only null and "" count as empty, so " " is not empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return StringUtils.isNotEmpty(str);
    }

    /**
     * Removes every whitespace character; null stays null and "" stays "".
     */
    public static String trimAll(String str) {
        // Inner whitespace goes too: " a b " becomes "ab".
        return StringUtils.deleteWhitespace(str);
    }

    /**
     * "createTime" becomes "create_time"; null stays null.
     */
    public static String camelhumpToUnderline(String str) {
        if (str == null) {
            return null;
        }
        // Eight spare characters cover up to eight inserted underscores before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (char c : str.toCharArray()) {
            // Every uppercase letter gets its own underscore, so "Name" becomes "_name" and
            // "URLValue" becomes "_u_r_l_value".
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
