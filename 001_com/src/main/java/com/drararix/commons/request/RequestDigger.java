/*
 * Builds a one-line text summary of an HTTP request and stores it through RequestInfo.set. The
 * summary has a quoted block with client IP, URI and three headers, then the parameter map as Gson
 * JSON, then optional extra text, each part joined by " | ". getSavedRequestInfo reads back
 * whatever was last stored.
 */
package com.drararix.commons.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestDigger {
    private static Gson gson = new GsonBuilder().create();

    public static StringBuilder saveRequestInfo(HttpServletRequest request) {
        return saveRequestInfo(request, null);
    }

    public static StringBuilder saveRequestInfo(HttpServletRequest request, String extInfo) {
        StringBuilder sb = new StringBuilder(1000);
        try {
            sb.append("{\"remoteAddr\":\"").append(RequestTools.getIP(request));
            sb.append("\", \"requestURI\":\"").append(request.getRequestURI());
            // A missing header is appended as the text null.
            sb.append("\", \"origin\":\"").append(request.getHeader("origin"));
            sb.append("\", \"User-Agent\":\"").append(request.getHeader("User-Agent"));
            sb.append("\", \"Referer\":\"").append(request.getHeader("Referer"));
            sb.append("\"} | ");
            Map<String, String[]> pmap = request.getParameterMap();
            gson.toJson(pmap, sb);
            if (extInfo != null) {
                sb.append(" | ").append(extInfo);
            }
            RequestInfo.set(sb.toString());
        } catch (Exception e) {
            if (extInfo != null) {
                sb.append(" | ").append(extInfo);
                RequestInfo.set(sb.toString());
            }
        }
        return sb;
    }

    public static String getSavedRequestInfo() {
        return RequestInfo.get();
    }

}
