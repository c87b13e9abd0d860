/*
 * Splits a URI's raw query into a map from decoded names to decoded values. It also reduces a URL
 * string to its protocol, authority and path.
 */
package com.jalbenia.im.core.helper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {
    public static Map parse(URI uri) throws UnsupportedEncodingException {
        Map qparams = new LinkedHashMap();
        // The URI must have a query, or getRawQuery returns null and split throws. Map order
        // follows the query, and a repeated name keeps its last value. A pair without '=', or one
        // starting with '=', keeps its raw undecoded text as the key. A name with nothing after
        // '=' maps to null. For example, "a=1&b=&c" gives {a=1, b=null, c=null}.
        for (String param : uri.getRawQuery().split("&")) {
            int eqIndex = param.indexOf("=");
            String key = eqIndex > 0 ? URLDecoder.decode(param.substring(0,eqIndex),"UTF-8") : param;
            String value = eqIndex > 0 && param.length() > eqIndex + 1 ? URLDecoder.decode(param.substring(eqIndex + 1), "UTF-8") : null;
            qparams.put(key, value);
        }
        return qparams;
    }

    public static String getEndpointFromStringParams(String stringParams) {
        String result;
        URL url;
        try {
            url = new URL(stringParams);

            // Query and fragment are dropped while the port is kept, so a URL with port 8080, path
            // /v1/items and query x=1 keeps the port and path only. A malformed string gives null
            // after a debug log.
            result = url.getProtocol() + "://" + url.getAuthority() + url.getPath();
            return result;
        } catch (MalformedURLException e) {
            Lo.g("Error while parsing Url from response params :" +e.getLocalizedMessage());
            return null;
        }
    }
}
