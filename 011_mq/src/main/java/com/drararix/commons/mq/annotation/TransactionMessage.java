/*
 * Runtime method marker; the transaction message aspect intercepts methods carrying it and commits
 * their pending messages.
 */
package com.drararix.commons.mq.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionMessage {

}
