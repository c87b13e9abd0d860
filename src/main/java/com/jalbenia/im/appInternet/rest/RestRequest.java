/*
 * createTask turns the collected state into a GET, DELETE, PUT or POST task. It encodes the
 * parameters once as UTF-8 form text and puts them in the URL or the body according to the method.
 * The headers map goes to the task, where setAuthentication's token ends up as a request header.
 */
package com.jalbenia.im.appInternet.rest;

import com.jalbenia.im.appInternet.RestMethod;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as a query builds it: URL, method, parameters and headers. GET and DELETE carry the
 * parameters in the query string, POST and PUT as a form body.
 */
public class RestRequest {

    private final String url;
    private RestMethod method = RestMethod.GET;
    /**
     * Insertion-ordered, so the encoded form keeps the order in which parameters were put.
     */
    private final Map parameters = new LinkedHashMap();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public RestRequest(String url) {
        this.url = url;
    }

    public void setMethod(RestMethod method) {
        this.method = method;
    }

    public Map getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HTTPTask createTask() throws MalformedURLException {
        String form = encodeParameters();
        switch (method) {
            case GET:
                return new HTTPGetTask(new URL(withQuery(form)), headers, null);
            case DELETE:
                return new HTTPDeleteTask(new URL(withQuery(form)), headers);
            case PUT:
                HTTPTask put = new HTTPPutTask(new URL(url), headers);
                put.setBody(form);
                return put;
            // POST and any method not listed above land here, with the form as body even when it
            // is empty.
            default:
                HTTPTask post = new HTTPPostTask(new URL(url), headers);
                post.setBody(form);
                return post;
        }
    }

    private String withQuery(String form) {
        if (form.isEmpty()) {
            return url;
        }
        // Appends with '&' if the URL already has a query, else '?': a URL ending in "list?a=1"
        // plus "b=2" gives "list?a=1&b=2". An empty form leaves the URL as it is.
        return url + (url.contains("?") ? "&" : "?") + form;
    }

    /**
     * A collection value (a repeated "[]" key) gives one pair per element; null values are left out.
     */
    private String encodeParameters() {
        StringBuilder form = new StringBuilder();
        for (Object o : parameters.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            // A plain value counts as a one-element collection, so both shapes go through the same
            // loop.
            Collection values = value instanceof Collection ? (Collection) value : java.util.Collections.singleton(value);
            for (Object each : values) {
                if (each == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                // Both key and value are URL-encoded, so "ids[]" goes out as "ids%5B%5D" and a
                // space as '+'.
                form.append(encode(String.valueOf(entry.getKey()))).append('=').append(encode(String.valueOf(each)));
            }
        }
        return form.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }
}
