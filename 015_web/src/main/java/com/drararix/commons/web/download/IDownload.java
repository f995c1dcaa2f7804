/*
 * Contract for a download: set its content type, file name and encoding, build the headers, then
 * write a stream to a servlet response.
 */
package com.drararix.commons.web.download;

import java.io.InputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public interface IDownload {
    void setContentType(MediaType mediaType);

    HttpHeaders getHeaders();

    void setFileName(String fileName);

    String getFileName();

    void setEncode(String encode);

    Charset getEncode();

    /**
     * The caller passes the input stream and keeps ownership of it.
     */
    void write(InputStream inputStream, HttpServletResponse response);
}
