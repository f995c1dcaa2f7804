/*
 * Comparison operators a condition can use; QueryConditionItem maps each constant to its own SQL
 * fragment.
 */
package com.drararix.commons.core.sql;

public enum QueryTypeEnum {
    /** = */
    EQUALS,
    /** != */
    NOT_EQUALS,
    /** like */
    LIKE,
    /** not like */
    NOT_LIKE,
    /** in */
    IN,
    /** not in */
    NOT_IN,
    /** < */
    LESS,
    /** <= */
    LESS_EQUALS,
    /** > */
    GREATER,
    /** >= */
    GREATER_EQUALS;
}
