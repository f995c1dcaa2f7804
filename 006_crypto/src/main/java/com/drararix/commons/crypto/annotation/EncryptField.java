/*
 * Runtime-retained marker for fields, so reflection can find them at run time; its optional to
 * element names a target chosen by the caller.
 */
package com.drararix.commons.crypto.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 加密属性
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface EncryptField {

    String to() default "";

}
