/*
 * Field annotation kept at runtime so it can be read by reflection, giving the operator (EQUALS by
 * default) and an optional name.
 */
package com.drararix.commons.core.sql.annotation;

import com.drararix.commons.core.sql.QueryTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Condition {

    QueryTypeEnum type()

            default QueryTypeEnum.EQUALS;

    String name() default "";

}
