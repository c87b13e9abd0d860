/*
 * Subclasses describe a request through hooks that send calls in a fixed order: getUrl, setMethod,
 * setParams, then setAuthentication. The filled RestRequest becomes an HTTP task for a new
 * ThreadPoolIntentService. The reply comes back through deliver, which either parses it with the
 * current parser or turns it into an error code and message. deliver then passes the outcome to
 * whichever of the two callback kinds performAsync was given. The canceled flag, shared with
 * cancel, stops any delivery once it is set.
 */
package com.jalbenia.im.appInternet.query;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.appInternet.interfaces.QBCancelable;
import com.jalbenia.im.appInternet.parser.QBJsonParser;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.appInternet.rest.RestResponse;
import com.jalbenia.im.appInternet.server.RestRequestCallback;
import com.jalbenia.im.appInternet.server.ThreadPoolIntentService;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.QBSettings;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * The base of every query, to the IM API (buildQueryUrl) or to the app server (buildDemoQueryUrl).
 * performAsync sends it on a pool thread and hands the result to the callback on the Looper thread
 * that called it (the main thread when called from one without a Looper): a 2xx reply goes through
 * the parser to onSuccess, any other to onError with the body's "code" and "message".
 */
public abstract class JsonQuery implements QBCancelable {

    /**
     * The header that carries the session token: the app token to the app server, the IM token to
     * the IM API.
     */
    public static final String TOKEN_HEADER = "WM-Token";

    /**
     * Without a deserializer, the default parser hands back the raw body string; subclasses call
     * setDeserializer on it or replace it.
     */
    private QBJsonParser parser = new QBJsonParser(this);
    private Object originalObject;
    /**
     * Written by whichever build*Url method getUrl calls and read by setAuthentication, so getUrl
     * must run first for the right token to be picked.
     */
    private boolean demoDomain;
    /**
     * Volatile because cancel may run on a different thread from the one delivering the reply.
     */
    private volatile boolean canceled;
    private ThreadPoolIntentService service;

    public JsonQuery() {
    }

    public QBJsonParser getParser() {
        return parser;
    }

    public void setParser(QBJsonParser parser) {
        this.parser = parser;
    }

    public Object getOriginalObject() {
        return originalObject;
    }

    protected abstract String getUrl();

    protected void setMethod(RestRequest request) {
    }

    protected void setParams(RestRequest request) {
    }

    protected void setAuthentication(RestRequest request) {
        String token = demoDomain ? BaseService.getBaseService().getToken() : BaseService.getBaseService().getPaaSToken();
        if (token != null && !token.isEmpty()) {
            request.getHeaders().put(TOKEN_HEADER, token);
        }
    }

    protected String buildQueryUrl(Object... parts) {
        demoDomain = false;
        return join(QBSettings.getInstance().getServerApiDomain(), parts);
    }

    protected String buildDemoQueryUrl(Object... parts) {
        demoDomain = true;
        return join(QBSettings.getInstance().getDemoApiDomain(), parts);
    }

    /**
     * Adds a slash only where the text so far does not end with one, so a domain with or without a
     * trailing slash gives the same URL. Parts are appended as their string form, unescaped, so
     * buildQueryUrl("auth", "createSession") ends in "/auth/createSession".
     */
    private static String join(String domain, Object[] parts) {
        StringBuilder url = new StringBuilder(domain);
        for (Object part : parts) {
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(part);
        }
        return url.toString();
    }

    /**
     * Null values are left out; a key ending in "[]" keeps every value put under it.
     */
    protected void putValue(Map params, String key, Object value) {
        if (value == null) {
            return;
        }
        // Example: putValue(p, "ids[]", 1) then putValue(p, "ids[]", 2) leaves the list [1, 2]
        // under the key, which RestRequest sends as two ids[] pairs.
        if (key.endsWith("[]")) {
            Object values = params.get(key);
            // A single value stored earlier under the same key by a plain put is replaced by a new
            // list rather than kept.
            if (!(values instanceof Collection)) {
                values = new ArrayList();
                params.put(key, values);
            }
            ((Collection) values).add(value);
        } else {
            params.put(key, value);
        }
    }

    public void performAsync(WMEntityCallback callback) {
        send(callback, null);
    }

    public void performAsync(QBEntityCallback callback) {
        send(null, callback);
    }

    /**
     * Exactly one of the two callbacks is given, or neither.
     */
    private void send(final WMEntityCallback appCallback, final QBEntityCallback imCallback) {
        // With no Looper on this thread, the whole send is reposted to the main thread and starts
        // over there.
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    send(appCallback, imCallback);
                }
            });
            return;
        }
        // getUrl comes first because it sets demoDomain for setAuthentication; all hooks must
        // finish before createTask encodes the parameters.
        RestRequest request = new RestRequest(getUrl());
        setMethod(request);
        setParams(request);
        setAuthentication(request);
        try {
            service = new ThreadPoolIntentService();
            service.executeRest(new RestRequestCallback() {
                @Override
                public void completedWithResponse(RestResponse response) {
                    deliver(response, appCallback, imCallback);
                }
            }, UUID.randomUUID(), request.createTask(), null, false, null);
        } catch (java.net.MalformedURLException e) {
            // A URL that cannot be parsed is reported at once as status 0 with the exception's
            // message, so the callback gets onError with code 0.
            deliver(new RestResponse(0, null, e.getMessage()), appCallback, imCallback);
        }
    }

    private void deliver(RestResponse response, WMEntityCallback appCallback, QBEntityCallback imCallback) {
        if (canceled || (appCallback == null && imCallback == null)) {
            return;
        }
        Bundle params = new Bundle();
        int status = response.getStatusCode();
        String message = response.getError();
        Object result = null;
        boolean parsed = false;
        if (status >= 200 && status < 300) {
            try {
                // A parser failure falls through to the error path. The parsed flag, not the
                // result, decides success, so a parser returning null, as CreateSessionQuery's
                // does, still leads to onSuccess.
                result = parser.parse(response, params);
                parsed = true;
            } catch (RuntimeException e) {
                message = "Cannot read the reply: " + e.getMessage();
            }
        }
        if (parsed) {
            if (appCallback != null) {
                appCallback.onSuccess(result, params);
            } else {
                imCallback.onSuccess(result, params);
            }
            return;
        }
        // The HTTP status, or 0 with no reply, is the default code, and a JSON body's code and
        // message override it. For example, status 422 with {"code":1001,"message":"x"} gives code
        // 1001 and message x. A body that is not JSON becomes the message when nothing else set
        // one.
        int code = status;
        if (response.getRawBody() != null) {
            try {
                JSONObject body = new JSONObject(response.getRawBody());
                code = body.optInt("code", status);
                message = body.optString("message", message);
            } catch (Exception notJson) {
                message = message != null ? message : response.getRawBody();
            }
        }
        if (appCallback != null) {
            appCallback.onError(new WMResponseException(code, message), params);
        } else {
            imCallback.onError(new QBResponseException(code, message), params);
        }
    }

    @Override
    public void cancel() {
        // The flag is set before the service is stopped, so a reply arriving meanwhile is dropped.
        canceled = true;
        if (service != null) {
            service.cancel();
        }
    }
}
