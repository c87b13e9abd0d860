// Part of the stand-in server for the app's backend (not the real backend): an error reply.
package standin;

import com.google.gson.JsonObject;

/**
 * A failed request: the HTTP status and the body {"code":N,"message":"..."} the app reads.
 */
final class ApiError extends Exception {

    private static final long serialVersionUID = 1L;

    final int status;
    final int code;

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** HTTP 401 with code 10004: the request needs a token and has none the server knows. */
    static ApiError unknownToken() {
        return new ApiError(401, 10004, "unknown or missing token");
    }

    /** HTTP 400 with code 400: a required parameter is absent or malformed. */
    static ApiError badParameter(String name) {
        return new ApiError(400, 400, "missing or invalid parameter: " + name);
    }

    Reply toReply() {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", getMessage());
        return Reply.json(status, body);
    }
}
