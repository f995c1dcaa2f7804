/*
 * Exposes an actuator read operation that returns the properties of a named bundle under i18n/run
 * on the classpath. getI18nData checks the selector with isPlainFileName and the resolver's
 * pattern test, then resolves the matching resources. It hands the first match to loadProperties,
 * which reads it as UTF-8 and signals failure with null. Every outcome, success or error, is
 * wrapped in a Response.
 */
package com.drararix.commons.message.endpoint;

import com.drararix.commons.web.response.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@Endpoint(id = "i18nServiceEndPoint")
public class I18nServiceEndPoint {
    private static Logger logger = LoggerFactory.getLogger(I18nServiceEndPoint.class);

    /**
     * Any exception while reading is logged and turned into null, so a null result means a read
     * failure, not an empty bundle.
     */
    private Properties loadProperties(Resource resource, String filename) throws IOException {
        try {
            return PropertiesLoaderUtils.loadProperties(new EncodedResource(resource, Charset.forName("UTF-8")));
        }catch (Exception ex){
            logger.error(ExceptionUtils.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns the properties of the first classpath resource matching i18n/run/{fileName}.properties.
     */
    @ReadOperation
    public Response<Properties> getI18nData(@Selector String fileName) {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // Rejecting wildcards such as * or ? stops one name from matching several files, and a
            // name like ../x fails the plain-name check, so both get the same not-found reply.
            if (!isPlainFileName(fileName) || resolver.getPathMatcher().isPattern(fileName)) {
                return Response.error("not find data");
            }
            Resource[] resources = resolver.getResources("classpath*:i18n/run/" + fileName + ".properties");
            // classpath* can match one file per classpath root, but the loop returns on its first
            // pass, so only the first match is used.
            for (Resource res : resources) {
                Properties properties = loadProperties(res, res.getFilename());
                if (null == properties) {
                    return Response.error("read file exception");
                }
                return Response.success(properties);
            }
            return Response.error("not find data");
        } catch (IOException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.error("IOException");
        }
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty()
                && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && fileName.indexOf(':') < 0 && !fileName.contains("..");
    }
}
