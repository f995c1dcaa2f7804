/*
 * Stand-in for org.zxp.esclientrhl.annotation.ESID of the esclientrhl search client: marks the field that holds
 * a document's id.
 */
package org.zxp.esclientrhl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ESID {
}
