package com.drararix.commons.core.cache;

/**
 * @description namespace constants
 */
public interface NamespaceCons {

    /**
     * Colon-separated, unlike the hyphenated name in ServiceNameCons.
     */
    String HR_CONTRACT = "hr:contract";
}
