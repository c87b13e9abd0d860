/*
 * Checks how JsonQuery builds, sends and reports requests by pointing the app and IM domains of
 * QBSettings at an HttpServer on loopback. Before each test the peer starts on a free port and
 * both tokens are set. Its handler either echoes the request's method, path, raw query, body and
 * token header as Echo JSON, or returns a fixed reply with a chosen status. Query turns that JSON
 * back into Echo, so each test reads what was sent from the callback's result.
 */
package com.jalbenia.im.appInternet.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalbenia.im.TestCallback;
import com.jalbenia.im.appInternet.RestMethod;
import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.rest.RestRequest;
import com.jalbenia.im.core.BaseService;
import com.jalbenia.im.core.QBSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * The query pipeline against a real HTTP peer on loopback that echoes what it got, or answers
 * with the status and body a test asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonQueryTest {

    /**
     * A new peer for each test, stopped in stopPeer with no delay.
     */
    private HttpServer server;
    /**
     * Written by tests and read on the server's handler thread, hence volatile; stays 200 unless a
     * test changes it.
     */
    private volatile int status = 200;
    /**
     * When null the handler echoes; otherwise this text is sent as it stands, for example a body
     * that is not JSON.
     */
    private volatile String reply;

    /** What the peer saw, as JSON fields, for the deserializer. */
    public static class Echo {
        /**
         * The field names are the JSON keys that Gson writes in the handler and that the query's
         * deserializer reads back.
         */
        String method;
        String path;
        String query;
        String body;
        String token;
    }

    /**
     * A query whose method is chosen per test; demo picks the app-server URL, otherwise the IM API
     * URL.
     */
    private static class Query extends JsonQuery {
        private final RestMethod method;
        private final boolean demo;

        Query(RestMethod method, boolean demo) {
            this.method = method;
            this.demo = demo;
            // Makes the parser build an Echo from the peer's JSON, so results arrive typed as
            // Echo.
            getParser().setDeserializer(Echo.class);
        }

        @Override
        protected String getUrl() {
            // With the domains set in startPeer, the demo URL reaches the peer at path
            // /app/app/auth/login and the other at /api/friend/list, as the tests assert.
            return demo ? buildDemoQueryUrl("app", "auth", "login") : buildQueryUrl("friend", "list");
        }

        @Override
        protected void setMethod(RestRequest request) {
            request.setMethod(method);
        }

        @Override
        protected void setParams(RestRequest request) {
            // The expected form text login=ann+b&keyWord%5B%5D=x&keyWord%5B%5D=y shows the space
            // encoded as '+', the brackets percent-encoded, the null 'skipped' value left out and
            // both repeated keys kept in their order.
            putValue(request.getParameters(), "login", "ann b");
            putValue(request.getParameters(), "skipped", null);
            putValue(request.getParameters(), "keyWord[]", "x");
            putValue(request.getParameters(), "keyWord[]", "y");
        }
    }

    @Before
    public void startPeer() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the base URL; a backlog of
        // 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads the whole request body before answering so the echo can include it; GET and
            // DELETE give an empty string.
            in.transferTo(body);
            String answer = reply != null ? reply : new com.google.gson.Gson().toJson(echo(exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body.toString("UTF-8"),
                    exchange.getRequestHeaders().getFirst(JsonQuery.TOKEN_HEADER)));
            byte[] bytes = answer.getBytes("UTF-8");
            // Sends the exact byte length as the content length; closing the response stream ends
            // the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        QBSettings.getInstance().setServerApiDomain(base + "/api");
        QBSettings.getInstance().setDemoApiDomain(base + "/app/");
        // The two tokens differ so each test can tell which one the token header carried.
        BaseService.getBaseService().setToken("app-token");
        BaseService.getBaseService().setPaaSToken("im-token");
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    private static Echo echo(String method, String path, String query, String body, String token) {
        Echo echo = new Echo();
        echo.method = method;
        echo.path = path;
        echo.query = query;
        echo.body = body;
        echo.token = token;
        return echo;
    }

    @Test
    public void postSendsAFormBodyToTheAppServerWithTheAppToken() throws Exception {
        TestCallback<Echo> outcome = new TestCallback<>();
        // TestCallback implements both callback interfaces; the cast chooses which of them the
        // query is handed.
        new Query(RestMethod.POST, true).performAsync((WMEntityCallback) outcome);
        outcome.await();

        assertEquals("POST", outcome.result.method);
        assertEquals("/app/app/auth/login", outcome.result.path);
        // A POST carries the parameters in its body, so the URL has no query string at all.
        assertNull(outcome.result.query);
        assertEquals("login=ann+b&keyWord%5B%5D=x&keyWord%5B%5D=y", outcome.result.body);
        assertEquals("app-token", outcome.result.token);
    }

    @Test
    public void getAndDeleteSendTheParametersInTheQueryStringToTheImApiWithTheImToken() throws Exception {
        for (RestMethod method : Arrays.asList(RestMethod.GET, RestMethod.DELETE)) {
            TestCallback<Echo> outcome = new TestCallback<>();
            new Query(method, false).performAsync((QBEntityCallback) outcome);
            outcome.await();

            assertEquals(method.toString(), outcome.result.method);
            assertEquals("/api/friend/list", outcome.result.path);
            assertEquals("login=ann+b&keyWord%5B%5D=x&keyWord%5B%5D=y", outcome.result.query);
            // No body for GET and DELETE; the echo turns the empty request body into the empty
            // string.
            assertEquals("", outcome.result.body);
            assertEquals("im-token", outcome.result.token);
        }
    }

    @Test
    public void anErrorStatusGivesTheBodysCodeAndMessageToEitherCallbackKind() throws Exception {
        // The peer gives this status and body to every request until changed; the JSON error body
        // supplies both the code and the message.
        status = 401;
        reply = "{\"code\":10004,\"message\":\"session expired\"}";
        TestCallback<Echo> app = new TestCallback<>();
        new Query(RestMethod.PUT, true).performAsync((WMEntityCallback) app);
        app.await();
        assertEquals(10004, app.code);
        assertEquals("session expired", app.error.getMessage());

        TestCallback<Echo> im = new TestCallback<>();
        new Query(RestMethod.GET, false).performAsync((QBEntityCallback) im);
        im.await();
        assertTrue(im.error instanceof QBResponseException);
        assertEquals(10004, im.code);

        // With a body that is not JSON, the code the callback sees is the HTTP status, 500 here.
        status = 500;
        reply = "not json";
        TestCallback<Echo> plain = new TestCallback<>();
        new Query(RestMethod.GET, false).performAsync((QBEntityCallback) plain);
        plain.await();
        assertEquals(500, plain.code);
    }

    @Test
    public void aCancelledQueryDeliversNothing() throws Exception {
        TestCallback<Echo> outcome = new TestCallback<>();
        Query query = new Query(RestMethod.GET, false);
        query.performAsync((WMEntityCallback) outcome);
        // Cancelling right after starting must stop delivery even though the peer still answers.
        query.cancel();
        // About half a second of looper runs with sleeps, time enough for a loopback answer to be
        // posted had it not been cancelled.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(!outcome.done);
    }
}
