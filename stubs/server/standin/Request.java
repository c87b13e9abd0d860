// Part of the stand-in server for the app's backend (not the real backend): a parsed HTTP request.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The method, path, parameters (query string and form body) and token of one request.
 */
final class Request {

    /** The request header that carries the session token. */
    static final String TOKEN_HEADER = "WM-Token";

    final String method;
    /** The path without its leading and trailing "/", e.g. "app/auth/login". */
    final String path;
    /** "http://127.0.0.1:PORT" of the server that got the request. */
    final String baseUrl;
    final String contentType;
    /** The raw body (already read into the parameters when it is a form). */
    final byte[] body;
    private final String token;
    private final Map<String, List<String>> params = new HashMap<String, List<String>>();

    private Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        String p = exchange.getRequestURI().getPath();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        path = p;
        baseUrl = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        body = readAll(exchange.getRequestBody());
        addForm(exchange.getRequestURI().getRawQuery());
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            addForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Request read(HttpExchange exchange) throws IOException {
        return new Request(exchange);
    }

    /** The first value of the parameter, or null. */
    String param(String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    /** Every value of the parameter (e.g. a repeated "keyWord[]"), empty when absent. */
    List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** The value of a parameter that must be present. */
    String required(String name) throws ApiError {
        String value = param(name);
        if (value == null) {
            throw ApiError.badParameter(name);
        }
        return value;
    }

    /** The value of an int parameter, or the fallback when it is absent. */
    int intParam(String name, int fallback) throws ApiError {
        String value = param(name);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badParameter(name);
        }
    }

    /** The "WM-Token" header, or null. */
    String token() {
        return token;
    }

    private void addForm(String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
