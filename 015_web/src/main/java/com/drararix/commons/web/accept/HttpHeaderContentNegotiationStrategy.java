/*
 * Content negotiation strategy that asks for the Kryo media type when the request carries the
 * X-Kryo-Message header with its own name as value, and otherwise states no preference.
 */
package com.drararix.commons.web.accept;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.context.request.NativeWebRequest;

public class HttpHeaderContentNegotiationStrategy  implements ContentNegotiationStrategy {

    public static final String X_KRYO_MESSAGE_HEADER = "X-Kryo-Message";

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    public static final MediaType KRYO = new MediaType("application", "x-kryo", HttpHeaderContentNegotiationStrategy.DEFAULT_CHARSET);

    @Override
    public List<MediaType> resolveMediaTypes(NativeWebRequest request) throws HttpMediaTypeNotAcceptableException {
        String header = request.getHeader(HttpHeaderContentNegotiationStrategy.X_KRYO_MESSAGE_HEADER);
        // The value must equal the header name itself, as in "X-Kryo-Message: X-Kryo-Message". A
        // missing header or any other value falls through, and the blank check keeps a null header
        // away from equals.
        if(StringUtils.isNotBlank(header) && header.equals(HttpHeaderContentNegotiationStrategy.X_KRYO_MESSAGE_HEADER)) {
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(KRYO);
            return mediaTypes;
        }
        // MEDIA_TYPE_ALL_LIST means any type is acceptable to this strategy.
        return MEDIA_TYPE_ALL_LIST;
    }

}
