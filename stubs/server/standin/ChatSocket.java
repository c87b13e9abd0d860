// Part of the stand-in server for the app's backend (not the real backend): the chat socket (Socket.IO 2.x).
package standin;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthorizationListener;
import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The chat socket on loopback. Every event goes both ways under the blank name "", as
 * the app has it. The client authenticates when the server first emits "" to it, so each connection is sent a
 * batch (maybe empty) at once. Items for a user wait in the user's queue until a batch holding them is acknowledged.
 * The socket's own state is locked on this object; the account and dialog stores are never called under that lock
 * (their callers may hold a store's lock while they notify a user).
 */
final class ChatSocket {

    /** Seconds a batch waits for the client's ack before its items go back to the queue. */
    static final int ACK_TIMEOUT = 30;
    /** The error code of an authenticate from a session that another device signed out. */
    static final int SIGNED_OUT = 400;
    /** The error code of a message the sender may not send (no such dialog, not a member): no retry. */
    static final int NOT_ALLOWED = 50001;

    /**
     * The msgType the receivers' listeners know each message type (the index) by. A location
     * (9) goes under "": the client parses a chat message only for the names in its list, where that one is blank.
     */
    static final String[] MSG_TYPES = {"message", "message", "voice", "image", "file", "VideoMsg", "videochat", "PCardMsg",
            "combineMsg", "", "article"};
    private static final String EVENT = "";
    private static final String BATCH_ID_KEY = "";
    private static final ObjectMapper JACKSON = new ObjectMapper();

    private final AccountStore accounts;
    private final DialogStore dialogs;
    private final CallSignals calls;
    private SocketIOServer server;
    private int port;
    private long batchCount;

    /** The open connections by session id. */
    private final Map<UUID, Link> links = new HashMap<UUID, Link>();
    /** The connection that receives each user's items. */
    private final Map<String, Link> current = new HashMap<String, Link>();
    /** Each user's items that no ack has confirmed yet (not counting those in a batch on its way). */
    private final Map<String, Deque<JsonObject>> queues = new HashMap<String, Deque<JsonObject>>();
    /** The IM tokens whose sessions another device signed out. */
    private final Set<String> signedOutTokens = new HashSet<String>();

    /** One connection: whose it is and from which device. */
    private static final class Link {
        final SocketIOClient client;
        final String userId;
        final String deviceToken;
        final String imToken;
        boolean signedOut;

        Link(SocketIOClient client, String userId, String deviceToken, String imToken) {
            this.client = client;
            this.userId = userId;
            this.deviceToken = deviceToken;
            this.imToken = imToken;
        }
    }

    ChatSocket(AccountStore accounts, DialogStore dialogs) {
        this.accounts = accounts;
        this.dialogs = dialogs;
        this.calls = new CallSignals(this, dialogs);
    }

    /** Listens on the given port of 127.0.0.1, or on a free one for 0. */
    synchronized void start(int requestedPort) {
        port = requestedPort != 0 ? requestedPort : freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAckMode(AckMode.MANUAL);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(new AuthorizationListener() {
            @Override
            public AuthorizationResult getAuthorizationResult(HandshakeData data) {
                boolean known = accounts.forImToken(data.getSingleUrlParam("sessionToken")) != null;
                return known ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
            }
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new Eio3Pipeline());
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                connected(client);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                disconnected(client);
            }
        });
        server.addEventListener(EVENT, JsonNode.class, new DataListener<JsonNode>() {
            @Override
            public void onData(SocketIOClient client, JsonNode data, AckRequest ack) {
                received(client, JsonParser.parseString(data.toString()).getAsJsonObject(), ack);
            }
        });
        server.start();
    }

    /** Stops listening; the library's threads are stopped outside the lock, as they may be waiting for it. */
    void stop() {
        SocketIOServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop();
        }
        synchronized (this) {
            links.clear();
            current.clear();
        }
    }

    synchronized int getPort() {
        return port;
    }

    /** Queues the item (a batch list entry) for the user and sends it at once when the user is online. */
    synchronized void notifyUser(String userId, JsonObject item) {
        queue(userId).addLast(item.deepCopy());
        flush(current.get(userId), false);
    }

    /**
     * The numeric message type (1..10) of a chat message, worked out from what its extra
     * carries: the app sends no type, and its msgType names are blank.
     */
    static int messageType(JsonObject extra) {
        if (extra == null) {
            return 1;
        }
        if (extra.has("recommend_user_id") || extra.has("recommend_user_avatar")) {
            return 7;
        }
        if (extra.has("mergeJsonMessages")) {
            return 8;
        }
        if (extra.has("lat") || extra.has("lng")) {
            return 9;
        }
        if (extra.has("title") || extra.has("article_desc")) {
            return 10;
        }
        if (extra.has("name") && extra.has("size")) {
            return 4;
        }
        if (extra.has("size") && extra.has("seconds")) {
            return 5;
        }
        if (extra.has("seconds")) {
            return 2;
        }
        if (extra.has("width") || extra.has("height")) {
            return 3;
        }
        return 1;
    }

    private void connected(SocketIOClient client) {
        HandshakeData handshake = client.getHandshakeData();
        String imToken = handshake.getSingleUrlParam("sessionToken");
        Account account = accounts.forImToken(imToken);
        if (account == null) {
            client.disconnect();
            return;
        }
        opened(new Link(client, account.id, handshake.getSingleUrlParam("deviceToken"), imToken));
    }

    /** Takes a new connection: it signs out the user's connection from another device and gets the queued items. */
    private synchronized void opened(Link link) {
        links.put(link.client.getSessionId(), link);
        if (signedOutTokens.contains(link.imToken)) {
            signOut(link);
            return;
        }
        Link old = current.get(link.userId);
        if (old != null && !String.valueOf(old.deviceToken).equals(String.valueOf(link.deviceToken))) {
            signOut(old);
        }
        current.put(link.userId, link);
        flush(link, true);
    }

    private synchronized void disconnected(SocketIOClient client) {
        Link link = links.remove(client.getSessionId());
        if (link != null && current.get(link.userId) == link) {
            current.remove(link.userId);
        }
    }

    /** Marks the session signed out and sends its connection a "disconnect" item (its next authenticate fails). */
    private void signOut(Link link) {
        link.signedOut = true;
        signedOutTokens.add(link.imToken);
        if (current.get(link.userId) == link) {
            current.remove(link.userId);
        }
        JsonObject msgData = new JsonObject();
        msgData.addProperty("reason", "signed in on another device");
        JsonObject item = new JsonObject();
        item.addProperty("msgType", "disconnect");
        item.add("msgData", msgData);
        item.addProperty("senderEasyrtcid", "system");
        item.addProperty("serverTime", System.currentTimeMillis());
        List<JsonObject> items = new ArrayList<JsonObject>();
        items.add(item);
        emitBatch(link, items, false);
    }

    private void received(SocketIOClient client, JsonObject envelope, AckRequest ack) {
        Link link = link(client);
        if (link == null) {
            return;
        }
        String msgType = string(envelope, "msgType");
        if ("authenticate".equals(msgType)) {
            authenticate(link, ack);
        } else if ("signaling".equals(msgType)) {
            relaySignal(link, envelope, ack);
        } else {
            chatMessage(link, msgType, envelope, ack);
        }
    }

    private synchronized Link link(SocketIOClient client) {
        return links.get(client.getSessionId());
    }

    private synchronized boolean signedOut(Link link) {
        return link.signedOut;
    }

    private synchronized void authenticate(Link link, AckRequest ack) {
        if (link.signedOut) {
            ack(ack, error(SIGNED_OUT, "signed in on another device"));
            return;
        }
        JsonObject msgData = new JsonObject();
        msgData.addProperty("userId", link.userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("msgType", "authenticate");
        reply.add("msgData", msgData);
        ack(ack, reply);
        flush(link, false);
    }

    /** Stores the message, acks it to the sender and queues it for the other members. */
    private void chatMessage(Link link, String msgType, JsonObject envelope, AckRequest ack) {
        String dialogId = string(envelope, "targetRoom");
        JsonObject msgData = object(envelope, "msgData");
        List<String> members = dialogs.members(dialogId);
        if (signedOut(link) || !members.contains(link.userId)) {
            ack(ack, error(NOT_ALLOWED, signedOut(link) ? "signed out" : "not a member of dialog " + dialogId));
            return;
        }
        JsonObject extra = msgData == null ? null : object(msgData, "extra");
        String body = msgData == null ? null : string(msgData, "message");
        int type = messageType(extra);
        JsonObject stored = dialogs.addMessage(dialogId, link.userId, type, body, extra);
        String kind = msgType == null || msgType.isEmpty() ? MSG_TYPES[type] : msgType;
        JsonObject reply = new JsonObject();
        reply.addProperty("msgType", kind);
        reply.add("msgData", stored);
        ack(ack, reply);
        JsonObject item = new JsonObject();
        item.addProperty("msgType", kind);
        item.add("msgData", stored);
        item.addProperty("senderEasyrtcid", link.userId);
        item.addProperty("targetRoom", dialogId);
        item.addProperty("serverTime", stored.get("date_sent").getAsLong());
        for (String member : members) {
            if (!member.equals(link.userId)) {
                notifyUser(member, item);
            }
        }
    }

    /** Hands a call signal to the call signalling (CallSignals); a refused one is acked as an error. */
    private void relaySignal(Link link, JsonObject envelope, AckRequest ack) {
        if (signedOut(link)) {
            ack(ack, error(NOT_ALLOWED, "signed out"));
            return;
        }
        String refused = calls.received(link.userId, envelope);
        if (refused != null) {
            ack(ack, error(NOT_ALLOWED, refused));
            return;
        }
        ack(ack, envelope);
    }

    /** Delivers the item (a call signal) when the user is online; signals are not kept for later. */
    synchronized void notifyOnline(String userId, JsonObject item) {
        if (current.get(userId) != null) {
            notifyUser(userId, item);
        }
    }

    /** Sends the user's queued items to the connection when it is the user's current one (an empty batch if always). */
    private void flush(Link link, boolean always) {
        if (link == null || link.signedOut || current.get(link.userId) != link) {
            return;
        }
        Deque<JsonObject> queue = queue(link.userId);
        if (queue.isEmpty() && !always) {
            return;
        }
        List<JsonObject> items = new ArrayList<JsonObject>(queue);
        queue.clear();
        emitBatch(link, items, true);
    }

    /** Emits {"list": items, "": batch id} with an ack; unacknowledged items go back to the queue if requeue. */
    private void emitBatch(final Link link, final List<JsonObject> items, final boolean requeue) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item);
        }
        JsonObject batch = new JsonObject();
        batch.add("list", list);
        batch.addProperty(BATCH_ID_KEY, String.valueOf(++batchCount));
        link.client.sendEvent(EVENT, new AckCallback<Object>(Object.class, ACK_TIMEOUT) {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onTimeout() {
                if (requeue && !items.isEmpty()) {
                    requeue(link, items);
                }
            }
        }, jackson(batch));
    }

    /** Puts the items back in front of the queue; a newer connection of the user gets them at once. */
    private synchronized void requeue(Link link, List<JsonObject> items) {
        Deque<JsonObject> queue = queue(link.userId);
        for (int i = items.size() - 1; i >= 0; i--) {
            queue.addFirst(items.get(i));
        }
        Link now = current.get(link.userId);
        if (now != link) {
            flush(now, false);
        }
    }

    private Deque<JsonObject> queue(String userId) {
        Deque<JsonObject> queue = queues.get(userId);
        if (queue == null) {
            queue = new ArrayDeque<JsonObject>();
            queues.put(userId, queue);
        }
        return queue;
    }

    private static JsonObject error(int code, String message) {
        JsonObject msgData = new JsonObject();
        msgData.addProperty("errorCode", code);
        msgData.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("msgType", "error");
        reply.add("msgData", msgData);
        return reply;
    }

    private static void ack(AckRequest ack, JsonObject reply) {
        if (ack.isAckRequested()) {
            ack.sendAckData(jackson(reply));
        }
    }

    /** The same JSON as a Jackson tree, which the socket library writes. */
    private static JsonNode jackson(JsonObject object) {
        try {
            return JACKSON.readTree(Reply.GSON.toJson(object));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static int freePort() {
        try {
            ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            int free = probe.getLocalPort();
            probe.close();
            return free;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
