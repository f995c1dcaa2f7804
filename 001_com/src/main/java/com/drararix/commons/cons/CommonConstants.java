/*
 * Shared string constants: claim keys for a JWT, keys for the current user's attributes, the
 * accepted language codes, and an i18n URL suffix with its path-pattern form.
 */
package com.drararix.commons.cons;

import java.util.HashSet;
import java.util.Set;

public class CommonConstants {

    /**
     * The JWT claim keys and the CURRENT_ keys hold identical strings; for example, both cid
     * constants are "cid".
     */
    public static final String JWT_KEY_CID = "cid";
    public static final String JWT_KEY_EID = "eid";
    public static final String JWT_KEY_IP = "ip";
    public static final String JWT_KEY_NAME = "name";

    /**
     * current user
     */
    public static final String CURRENT_CID = "cid";
    public static final String CURRENT_EID = "eid";
    public static final String CURRENT_IP = "ip";
    public static final String CURRENT_NAME = "name";
    public static final String CURRENT_UID = "uid";
    public static final String CURRENT_TOKEN = "token";
    /**
     * language
     */
    public static final Set<String> LANGUAGES = new HashSet<String>() {{
        // Membership is an exact, case-sensitive string match, so "zh_tw" is in the set but
        // "zh-tw" and "EN" are not.
        add("en");
        add("zh-cn");
        add("zh_tw");
        add("zh_hk");
        add("en-us");
    }};

    /**
     * i18n url postfix
     */
    public static final String I18N_POSTFIX = "i18n.run";
    /**
     * Slash-separated wildcard form of the same segments as I18N_POSTFIX.
     */
    public static final String I18N_POSTFIX_SLASH = "i18n/run/*";
}
