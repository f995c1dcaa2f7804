/*
 * Streams an InputStream into the servlet response after checking the content type from getHeaders
 * against the supported list and copying the headers. Any failure is logged and rethrown to the
 * caller, with checked exceptions wrapped in HttpMessageNotWritableException.
 */
package com.drararix.commons.web.download;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.StreamUtils;

public class DefaultDownload extends AbstractDownload {
    public DefaultDownload() {
    }

    private Logger logger = LoggerFactory.getLogger(AbstractDownload.class);


    @Override
    public void write(InputStream inputStream, HttpServletResponse response) {
        try {
            HttpHeaders httpHeaders = this.getHeaders();
            MediaType partContentType = httpHeaders.getContentType();
            // With the default list, an unset content type becomes application/octet-stream, which
            // none of GIF, JPEG or PNG accepts, so this throws.
            if (!this.canWrite(partContentType)) {
                throw new HttpMessageNotWritableException("Could not write request: no suitable " +
                        "HttpMessageConverter found for request type [" + partContentType.getType() + "]");
            }
            this.setHeader(httpHeaders, response);
            // Headers must be set before the body is copied, since they cannot change once the
            // response is committed; StreamUtils.copy leaves both streams open.
            StreamUtils.copy(inputStream, response.getOutputStream());
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // 失败要交给调用方，不能当成功返回
            throw e instanceof RuntimeException ? (RuntimeException) e
                    : new HttpMessageNotWritableException("Could not write download", e);
        }

    }
}
