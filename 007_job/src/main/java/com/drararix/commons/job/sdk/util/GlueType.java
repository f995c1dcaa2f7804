/*
 * Run modes. match compares exact enum names, so a lowercase "bean" or a null name both fall
 * through.
 */
package com.drararix.commons.job.sdk.util;

/**
 * 运行模式
 */
public enum GlueType {

    BEAN, GLUE_GROOVY, GLUE_SHELL, GLUE_PYTHON, GLUE_PHP, GLUE_NODEJS, GLUE_POWERSHELL;

    /**
     * 未知名称返回null
     */
    public static GlueType match(String name) {
        for (GlueType item : values()) {
            if (item.name().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
