/*
 * Stand-in for org.zxp.esclientrhl.annotation.EnableESTools of the esclientrhl search client (no Elasticsearch
 * server can be had here). As with the real client, an application puts it on its @SpringBootApplication class;
 * here it registers the in-memory ElasticsearchTemplateImpl.
 */
package org.zxp.esclientrhl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.zxp.esclientrhl.repository.ElasticsearchTemplateImpl;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ElasticsearchTemplateImpl.class)
public @interface EnableESTools {
}
