/*
 * Sends one GET with a new default Apache HttpClient and returns the response body as text when
 * the status is 200.
 */
package com.drararix.commons.job.autoconfiguration.util;

import lombok.SneakyThrows;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类的描述：获取灰度表cid工具类
 */
public class HttpUtil {

    private static Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 非200状态时返回null
     */
    @SneakyThrows
    public static String doGet(String url) {
        // Because of @SneakyThrows, an IOException from connecting or reading escapes unchecked
        // without a throws clause. getCids catches it and get does not.
        HttpGet request = new HttpGet(url);
        // The client and the response are closed on every path, which releases the connection.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            } else {
                // EntityUtils decodes the body with the entity's declared charset, falling back to
                // ISO-8859-1 when none is given.
                return EntityUtils.toString(response.getEntity());
            }
        }
    }
}
