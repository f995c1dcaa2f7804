package com.drararix.commons.user;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Which cookies of a domain are cleared: the named ones, or all but the kept ones.
 */
@Getter
@Setter
@ToString
public class CookiePolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String domain;

    private String[] clearNames;

    private String[] keepNames;

    public CookiePolicy(String domain, String[] clearNames, String[] keepNames) {
        this.domain = domain;
        this.clearNames = clearNames;
        this.keepNames = keepNames;
    }
}
