/*
 * Kinds of selector expression: plain tag matching or SQL92 filtering.
 */
package com.drararix.commons.mq.annotation;

public enum SelectorType {
    /**
     *  tag
     */
    TAG,
    /**
     * sql92
     */
    SQL92
}
