/*
 * Acts as a second signed-in account for tests. signIn gets tokens over HTTP; the constructor then
 * opens a dedicated socket, authenticates, and blocks until the authenticate ack arrives. A
 * listener appends every incoming list element to items and acks each batch. Tests poll those
 * items with awaitItem, send messages or signals through emit, which blocks for the server's ack,
 * and make REST calls through call, which shares open and read with the sign-in requests. All
 * waiting goes through await and idle, which alternate a 10 ms main-looper advance with a real
 * sleep.
 */
package com.jalbenia.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import standin.StandInServer;

/**
 * "The other phone": a second account that signs in over plain HTTP, keeps its own chat socket, acks and records
 * every item it receives, and sends messages, signals and REST calls.
 */
public final class Peer {

    public final String id;
    public final String phone;
    public final String name;
    public final String imToken;
    public final String appToken;
    private final String baseUrl;
    private final Socket socket;
    /**
     * Appended from the socket's thread and read from the test thread, so every access goes
     * through synchronized (items).
     */
    private final List<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Filled by the authenticate ack; non-null means the peer is ready.
     */
    private final AtomicReference<JSONObject> auth = new AtomicReference<JSONObject>();

    private Peer(StandInServer server, JSONObject data, String phone, String name) throws Exception {
        JSONObject user = data.getJSONObject("userInfo");
        this.id = user.getString("id");
        this.phone = phone;
        this.name = name;
        this.appToken = data.getString("token");
        // The IM token may come under either of two key spellings; a reply with neither throws
        // JSONException.
        this.imToken = data.has("paasToken") ? data.getString("paasToken") : data.getString("paaStoken");
        this.baseUrl = server.baseUrl();
        IO.Options options = new IO.Options();
        // forceNew gives this peer its own connection instead of sharing a manager with the app's
        // socket to the same URL, and with reconnection off a dropped link stays dropped.
        options.forceNew = true;
        options.reconnection = false;
        // Not the default polling with an upgrade: the stand-in's socket library can lose a packet sent mid-upgrade.
        options.transports = new String[] {"websocket"};
        // Handshake parameters: a device token derived from the phone, the IM token as
        // sessionToken, and the user id from sign-in.
        options.query = "deviceToken=peer-" + phone + "&sessionToken=" + imToken + "&userId=" + id;
        socket = IO.socket(server.chatUrl(), options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject msgData = new JSONObject().put("apiVersion", "1.0").put("roomJoin", new JSONObject());
                    // On connect the peer authenticates with apiVersion and an empty roomJoin
                    // object; the ack's first argument is stored in auth, which ends the
                    // constructor's wait.
                    socket.emit("", new JSONObject().put("msgType", "authenticate").put("msgData", msgData), new Ack() {
                        @Override
                        public void call(Object... reply) {
                            auth.set((JSONObject) reply[0]);
                        }
                    });
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).on("", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Each incoming batch carries its items under list; a batch without one adds
                // nothing but is still acked.
                JSONObject batch = (JSONObject) args[0];
                JSONArray list = batch.optJSONArray("list");
                synchronized (items) {
                    for (int i = 0; list != null && i < list.length(); i++) {
                        items.add(list.optJSONObject(i));
                    }
                }
                // An ack is sent only when the server asked for one by passing an Ack as the last
                // argument.
                if (args[args.length - 1] instanceof Ack) {
                    ((Ack) args[args.length - 1]).call("{\"\":\"" + batch.optString("") + "\"}");
                }
            }
        });
        socket.connect();
        // Blocks for up to 10 s while pumping the main looper; a returned Peer therefore has an
        // authenticate reply.
        if (await(auth, 10000) == null) {
            throw new IllegalStateException("peer " + phone + " got no authenticate reply");
        }
    }

    /** Registers the phone (or signs in if it has an account) and connects and authenticates its chat socket. */
    public static Peer signIn(StandInServer server, String phone, String name) throws Exception {
        String base = server.baseUrl();
        // Login first, so a phone registered earlier is reused; any code other than 200 falls back
        // to the SMS steps and registration, and either reply's data goes to the constructor.
        JSONObject login = http(base, null, "POST", "app/auth/login", "login", phone, "password", Accounts.PASSWORD);
        if (login.optInt("code") != 200) {
            http(base, null, "GET", "app/auth/sendSms", "mobile", phone);
            // The verification code is taken from the server object rather than from an SMS.
            http(base, null, "GET", "app/auth/verifySms", "mobile", phone, "code", server.smsCode(phone));
            login = http(base, null, "POST", "user/register", "login", phone, "password", Accounts.PASSWORD,
                    "fullName", name);
        }
        // Checked again so that a failed registration stops here with the whole reply in the
        // message.
        if (login.optInt("code") != 200) {
            throw new IllegalStateException("peer sign-in failed: " + login);
        }
        return new Peer(server, login.getJSONObject("data"), phone, name);
    }

    /** The reply of the authenticate. */
    public JSONObject authReply() {
        return auth.get();
    }

    /** Every item (msgType/msgData envelope) received so far. */
    public List<JSONObject> received() {
        synchronized (items) {
            // A copy taken under the lock, so callers can iterate while the socket thread keeps
            // appending.
            return new ArrayList<JSONObject>(items);
        }
    }

    /** Waits (running the main looper) for a received item that matches, or fails. */
    public JSONObject awaitItem(final Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The do-while checks the items at least once, even with a zero timeout; each round then
        // pumps the looper and sleeps about 10 ms.
        do {
            for (JSONObject item : received()) {
                if (match.test(item)) {
                    return item;
                }
            }
            idle();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("peer " + name + " received no such item: " + received());
    }

    /** Waits for a received item of the msgType. */
    public JSONObject awaitItem(final String msgType, long timeoutMs) throws InterruptedException {
        return awaitItem(new Predicate<JSONObject>() {
            @Override
            public boolean test(JSONObject item) {
                return msgType.equals(item.optString("msgType"));
            }
        }, timeoutMs);
    }

    /** Sends a chat message (extra may be null) and returns the server's ack (msgData = the stored message). */
    public JSONObject send(String dialogId, String body, JSONObject extra) throws Exception {
        // sender_id is this peer's id; extra, when given, is nested inside msgData.
        JSONObject msgData = new JSONObject().put("message", body).put("sender_id", id);
        if (extra != null) {
            msgData.put("extra", extra);
        }
        return emit(new JSONObject().put("msgType", "").put("targetRoom", dialogId).put("msgData", msgData));
    }

    /** Sends a call signal (msgData carries signalType, sessionID, ...) and returns the server's ack. */
    public JSONObject signal(String dialogId, JSONObject msgData) throws Exception {
        return emit(new JSONObject().put("msgType", "signaling").put("targetRoom", dialogId).put("msgData", msgData));
    }

    private JSONObject emit(JSONObject envelope) throws InterruptedException {
        // A fresh holder per emit, so each call waits only for its own ack.
        final AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
        socket.emit("", envelope, new Ack() {
            @Override
            public void call(Object... args) {
                reply.set((JSONObject) args[0]);
            }
        });
        JSONObject got = await(reply, 10000);
        if (got == null) {
            throw new AssertionError("no ack for " + envelope);
        }
        return got;
    }

    /** An IM API call with the peer's IM token: the reply body (JSONObject or JSONArray); a non-2xx status throws. */
    public Object get(String path, String... keyValues) throws IOException {
        return call("GET", path, keyValues);
    }

    public Object post(String path, String... keyValues) throws IOException {
        return call("POST", path, keyValues);
    }

    public Object call(String method, String path, String... keyValues) throws IOException {
        HttpURLConnection connection = open(baseUrl, imToken, method, path, keyValues);
        String body = read(connection);
        // read has already taken the error stream for a non-2xx reply, so the exception message
        // carries the server's body.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode() + " " + method + " " + path + ": " + body);
        }
        try {
            // nextValue returns whatever value the body starts with, typically a JSONObject or
            // JSONArray; a body that is not JSON throws IllegalStateException holding it.
            return new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            throw new IllegalStateException(body, e);
        }
    }

    /** Downloads a file the server serves (e.g. the URL of a received image or file message) as UTF-8 text. */
    public String fetch(String url) throws IOException {
        // No token header is sent here, and only status 200 counts as success.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode() + " GET " + url);
        }
        return read(connection);
    }

    public void close() {
        // Listeners are removed before disconnecting, so nothing more is recorded or acked.
        socket.off();
        socket.disconnect();
    }

    private static JSONObject http(String base, String token, String method, String path, String... keyValues)
            throws IOException, JSONException {
        return new JSONObject(read(open(base, token, method, path, keyValues)));
    }

    private static HttpURLConnection open(String base, String token, String method, String path, String... keyValues)
            throws IOException {
        StringBuilder params = new StringBuilder();
        // Arguments pair up as key then value; a trailing key with no value is skipped, and e.g.
        // ("mobile", "1 2") encodes as mobile=1+2.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        // POST and PUT send the pairs as a form body; other methods append them as a query string,
        // or add nothing when there are none.
        boolean inBody = method.equals("POST") || method.equals("PUT");
        String url = base + "/" + path + (!inBody && params.length() > 0 ? "?" + params : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Sign-in calls pass null and go without the header; IM calls send the token as WM-Token.
        if (token != null) {
            connection.setRequestProperty("WM-Token", token);
        }
        if (inBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // A non-2xx reply is read from the error stream, which can be null; the result is then an
        // empty string.
        InputStream in = connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static <T> T await(AtomicReference<T> value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Returns as soon as the value is set, or whatever is there, possibly null, once time runs
        // out.
        while (value.get() == null && System.currentTimeMillis() < end) {
            idle();
        }
        return value.get();
    }

    /** Lets the app's main looper run for a moment (the socket works on its own threads). */
    private static void idle() throws InterruptedException {
        // idleFor runs tasks queued on the main looper within the next 10 ms of looper time; the
        // real sleep lets socket replies arrive between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }
}
