// Part of the stand-in server for the app's backend (not the real backend): the HTTP server and its entry point.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's backend on loopback, keeping everything in memory. It serves the app-server domain
 * (AppServerRoutes) and the chat socket (ChatSocket, on a port of its own); the user accounts and tokens live in one
 * AccountStore, the dialogs and messages in one DialogStore, that other groups of endpoints can share.
 */
public final class StandInServer {

    private final int requestedPort;
    private final AccountStore accounts = new AccountStore();
    private final DialogStore dialogs = new DialogStore();
    private final ChatSocket chat = new ChatSocket(accounts, dialogs);
    private final AppServerRoutes appServer;
    private final List<Routes> routes = new ArrayList<Routes>();
    private HttpServer http;
    private ExecutorService executor;

    /**
     * @param port              the loopback port to listen on, 0 for a free one
     * @param latestVersionCode the newest app version the version check reports, 0 for none
     */
    public StandInServer(int port, int latestVersionCode) {
        this.requestedPort = port;
        this.appServer = new AppServerRoutes(accounts, latestVersionCode);
        routes.add(appServer);
        routes.add(new ImApiRoutes(accounts, dialogs, chat));
    }

    /** Starts listening on 127.0.0.1: HTTP on the port, the chat socket on the next one (both free ones for 0). */
    public synchronized void start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        chat.start(requestedPort == 0 ? 0 : requestedPort + 1);
    }

    /** Stops listening; the state is dropped with the object. */
    public synchronized void stop() {
        chat.stop();
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The port it listens on (after start). */
    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the base URL of every domain the app uses. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The port of the chat socket (after start). */
    public int getChatPort() {
        return chat.getPort();
    }

    /** "http://127.0.0.1:PORT", the chat socket's URL. */
    public String chatUrl() {
        return "http://127.0.0.1:" + getChatPort();
    }

    /** Creates a dialog (type 1 public group, 2 group, 3 private) whose members are the owner and the occupants. */
    public String createDialog(String ownerId, int type, String name, List<String> occupants) {
        return dialogs.create(ownerId, type, name, occupants).id;
    }

    /** Copies of the messages stored in the dialog, oldest first. */
    public List<JsonObject> messages(String dialogId) {
        return dialogs.messages(dialogId);
    }

    /** Delivers an item of a chat batch (a "msgType"/"msgData" envelope) to the user, queued while the user is offline. */
    public void notifyUser(String userId, JsonObject item) {
        chat.notifyUser(userId, item);
    }

    /** The last SMS code sent to the phone, or null. */
    public String smsCode(String phone) {
        return accounts.smsCode(phone);
    }

    /** A new QR sign-in key, as the device to be signed in gets it (GET app/auth/qrKey). */
    public String qrLoginKey() {
        return appServer.newQrKey();
    }

    /** The id of the user who confirmed the QR sign-in key, or null. */
    public String qrConfirmedBy(String key) {
        return appServer.qrConfirmedBy(key);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = Request.read(exchange);
            reply = null;
            for (Routes group : routes) {
                reply = group.handle(request);
                if (reply != null) {
                    break;
                }
            }
            if (reply == null) {
                reply = new ApiError(404, 404, "no endpoint " + request.method + " /" + request.path).toReply();
            }
        } catch (ApiError e) {
            reply = e.toReply();
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new ApiError(500, 500, String.valueOf(e)).toReply();
        }
        try {
            reply.send(exchange);
        } finally {
            exchange.close();
        }
    }

    /** Runs the server until killed: {@code --port N} (default 8080), {@code --latest-version N} (default 0). */
    public static void main(String[] args) throws InterruptedException {
        int port = 8080;
        int latestVersion = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--latest-version") && i + 1 < args.length) {
                latestVersion = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: StandInServer [--port N] [--latest-version N]");
                System.exit(2);
            }
        }
        StandInServer server = new StandInServer(port, latestVersion);
        server.start();
        System.out.println(server.baseUrl());
        System.out.println(server.chatUrl());
        new CountDownLatch(1).await();
    }
}
