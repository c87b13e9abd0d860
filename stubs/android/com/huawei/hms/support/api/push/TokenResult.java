// Stand-in for the Huawei HMS push SDK 2.x (not served by any registry): the answer to a token request (the token itself reaches the PushReceiver).
package com.huawei.hms.support.api.push;

public class TokenResult {
    private final int statusCode;

    public TokenResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 0 when the request was taken.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
