/*
 * Base class for downloads that holds the file name, media type, charset and a list of media types
 * it may write. getHeaders builds Content-Disposition and Content-Type from that state, with
 * application/octet-stream when no type was set. canWrite checks a type against the list, and
 * setHeader copies built headers onto the servlet response. Subclasses supply write, which uses
 * these in that order.
 */
package com.drararix.commons.web.download;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;

/**
 * 任意类型的下载处理类
 */
public abstract class AbstractDownload implements IDownload {

    /**
     * Field initializers run before this body whatever their place in the source, so the list
     * already exists when GIF, JPEG and PNG are added.
     */
    public AbstractDownload() {
        supportedMediaTypes.add(MediaType.IMAGE_GIF);
        supportedMediaTypes.add(MediaType.IMAGE_JPEG);
        supportedMediaTypes.add(MediaType.IMAGE_PNG);
    }

    private Logger             logger = LoggerFactory.getLogger(AbstractDownload.class);
    private String             fileName;
    private MediaType          mediaType;

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    protected Charset            charset         = DEFAULT_CHARSET;

    protected List<MediaType>   supportedMediaTypes = new ArrayList<MediaType>();

    /**
     * Replaces the whole list, so the three image defaults are lost unless the new list contains
     * them.
     */
    public void setSupportedMediaTypes(List<MediaType> supportedMediaTypes) {
        this.supportedMediaTypes = supportedMediaTypes;
    }

    public List<MediaType> getSupportedMediaTypes() {
        // The view blocks changes through the getter, but later changes to the backing list still
        // show through it.
        return Collections.unmodifiableList(this.supportedMediaTypes);
    }

    public boolean canWrite(@Nullable MediaType mediaType) {
        if (mediaType == null || MediaType.ALL.equals(mediaType)) {
            return true;
        }
        for (MediaType supportedMediaType : getSupportedMediaTypes()) {
            if (supportedMediaType.isCompatibleWith(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置请求下载的媒体类型
     * @param mediaType
     */
    public void setContentType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public HttpHeaders getHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (StringUtils.isNotBlank(getFileName())) {
            // Re-reads the UTF-8 bytes as ISO-8859-1 so each byte becomes one header char, e.g. a
            // two-byte é becomes two chars; a blank name adds no Content-Disposition.
            String filenames = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            httpHeaders.setContentDispositionFormData("attachment", filenames);
        }
        if (null != mediaType) {
            httpHeaders.setContentType(mediaType);
        } else {
            httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        }
        return httpHeaders;
    }

    protected void setHeader(HttpHeaders httpHeaders, HttpServletResponse response) {
        // Only the first value of each header name is kept, and setHeader replaces any value the
        // response already had.
        Map<String, String> map = httpHeaders.toSingleValueMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            response.setHeader(entry.getKey(), entry.getValue());
        }
    }


    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }


    public void setEncode(String encode) {
        // Charset.forName throws for an unknown or illegal name, leaving the old charset in place;
        // getHeaders does not use the charset.
        charset = Charset.forName(encode);
    }

    public Charset getEncode() {
        return charset;
    }

}
