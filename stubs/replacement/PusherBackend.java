/*
 * Part of the replacement server (stands in for the app's own server and the Pusher service, which
 * can't be had): the realtime part (servers.md section 8). The own host's POST auth_pusher signs a
 * private channel subscription for the logged-in user; a small realtime server on Java-WebSocket's
 * WebSocketServer (the copy pusher-java-client brings) speaks the part of the Pusher protocol that
 * pusher-java-client 1.8.2 uses: connection_established with the socket id, pusher:subscribe (with
 * the signature for private channels) answered by subscription_succeeded, pusher:ping answered by
 * pusher:pong, and the events the other backends trigger on the channels, e.g. companion-message-create
 * on private-channel-user-<uid> when a partner message is posted, or conversation-create on
 * channel-post-<id> (also answer, comment) through trigger().
 *
 * The realtime server listens on the port after the HTTP server's, on the host of the setting
 * tracker.host (CommonUtils.getRealtimeServer() in the app); it accepts any application key, so the
 * app's own key serves, and signs with a secret of its own.
 */
package replacement;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

public final class PusherBackend {

    /** Seconds of silence after which the client pings. */
    static final int ACTIVITY_TIMEOUT = 120;
    /** The only private channels there are: one per user. */
    static final String USER_CHANNEL = "private-channel-user-";

    /**
     * The query after the key (protocol, client, version) is never read here, whereas Pusher
     * answers an unsupported protocol version with error 4007 and closes the connection.
     */
    private static final Pattern APP_PATH = Pattern.compile("/app/([^/?]+)(\\?.*)?");
    private static final Map<Store, PusherBackend> BACKENDS = Collections.synchronizedMap(new WeakHashMap<Store, PusherBackend>());

    private final Store store;
    private final int realtimePort;
    private final String secret = Store.randomHex(20);
    private volatile Realtime realtime;

    /** The realtime server will listen on the port after httpPort. */
    public PusherBackend(Store store, int httpPort) {
        this.store = store;
        this.realtimePort = httpPort + 1;
        BACKENDS.put(store, this);
    }

    /** Adds auth_pusher and starts the realtime server (on daemon threads, like the HTTP server's). */
    public void register(Router router) {
        router.add("POST", "/auth_pusher", this::auth);
        Thread thread = new Thread(() -> {
            Realtime server = new Realtime(realtimePort);
            realtime = server;
            server.run();
        }, "replacement-realtime");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the realtime server of the store's backend. */
    static void stop(Store store) {
        PusherBackend backend = BACKENDS.remove(store);
        Realtime server = backend != null ? backend.realtime : null;
        if (server != null) {
            try {
                // a bounded wait: a client still connecting must not hold the run's end
                server.stop(1000);
            } catch (InterruptedException e) {
                // the sockets go with the JVM anyway
            }
        }
    }

    /** Sends the event with its data (written as JSON) to the sockets subscribed to the channel. */
    public static void trigger(Store store, String channel, String event, Object data) {
        PusherBackend backend = BACKENDS.get(store);
        Realtime server = backend != null ? backend.realtime : null;
        if (server != null) {
            server.trigger(channel, event, Json.write(data));
        }
    }

    /**
     * Signs a subscription: the form's socket_id and channel_name, for the user of the session or of
     * the X-Gpbackup-Auth-Token header, who may subscribe to their own private channel only.
     */
    private Reply auth(Request request) {
        Store.User user = store.userByToken(request.header("X-Gpbackup-Auth-Token"));
        if (user == null) {
            user = request.requireUser();
        }
        String socketId = request.param("socket_id");
        String channel = request.param("channel_name");
        if (channel == null || !channel.equals(USER_CHANNEL + user.id)) {
            return Reply.json(403, Json.obj("error", Json.obj("code", 403, "message", "Not your channel")));
        }
        Realtime server = realtime;
        String key = server != null ? server.keyOf(socketId) : null;
        if (key == null) {
            return Reply.json(403, Json.obj("error", Json.obj("code", 403, "message", "No such socket")));
        }
        return Reply.json(200, Json.obj("auth", key + ":" + sign(socketId + ":" + channel)));
    }

    /** The hex HMAC-SHA256 of the text with the secret, as Pusher signs subscriptions. */
    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One client connection: its application key, socket id and channels. */
    private static final class Connection {
        final String key;
        final String socketId;
        final Set<String> channels = new LinkedHashSet<String>();

        Connection(String key, String socketId) {
            this.key = key;
            this.socketId = socketId;
        }
    }

    private final class Realtime extends WebSocketServer {

        private final Gson gson = new Gson();
        private final AtomicInteger lastSocket = new AtomicInteger();
        private final Map<WebSocket, Connection> connections = new LinkedHashMap<WebSocket, Connection>();

        Realtime(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        }

        synchronized String keyOf(String socketId) {
            for (Connection connection : connections.values()) {
                if (connection.socketId.equals(socketId)) {
                    return connection.key;
                }
            }
            return null;
        }

        synchronized void trigger(String channel, String event, String data) {
            String message = Json.write(Json.obj("event", event, "channel", channel, "data", data));
            for (Map.Entry<WebSocket, Connection> entry : connections.entrySet()) {
                if (entry.getValue().channels.contains(channel)) {
                    send(entry.getKey(), message);
                }
            }
        }

        /** Connects a client at /app/<key>?...: it gets its socket id, or an error and the close. */
        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            Matcher m = APP_PATH.matcher(String.valueOf(socket.getResourceDescriptor()));
            if (!m.matches()) {
                send(socket, error(4001, "No application key in the path"));
                socket.close(4001, "No application key");
                return;
            }
            Connection connection = new Connection(m.group(1), (1000 + (int) (Math.random() * 9000)) + "." + lastSocket.incrementAndGet());
            synchronized (this) {
                connections.put(socket, connection);
            }
            send(socket, Json.write(Json.obj("event", "pusher:connection_established", "data",
                    Json.write(Json.obj("socket_id", connection.socketId, "activity_timeout", ACTIVITY_TIMEOUT)))));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            Connection connection;
            synchronized (this) {
                connection = connections.get(socket);
            }
            Map<?, ?> message;
            try {
                message = gson.fromJson(text, Map.class);
            } catch (RuntimeException e) {
                message = null;
            }
            if (connection == null || message == null) {
                send(socket, error(4200, "Messages are JSON objects"));
                return;
            }
            Object event = message.get("event");
            Object data = message.get("data");
            if (data instanceof String) {
                try {
                    data = gson.fromJson((String) data, Map.class);
                } catch (RuntimeException e) {
                    data = null;
                }
            }
            String channel = data instanceof Map && ((Map<?, ?>) data).get("channel") != null ? ((Map<?, ?>) data).get("channel").toString() : null;

            if ("pusher:ping".equals(event)) {
                send(socket, Json.write(Json.obj("event", "pusher:pong", "data", "{}")));
            } else if ("pusher:subscribe".equals(event) && channel != null) {
                subscribe(socket, connection, channel, ((Map<?, ?>) data).get("auth"));
            } else if ("pusher:unsubscribe".equals(event) && channel != null) {
                synchronized (this) {
                    connection.channels.remove(channel);
                }
            }
        }

        /** Public channels are open; a private channel needs "<key>:<signature of socket id:channel>". */
        private void subscribe(WebSocket socket, Connection connection, String channel, Object auth) {
            // Presence channels only get an error here and no subscription, whereas Pusher serves
            // them and sends the member list with subscription_succeeded.
            if (channel.startsWith("presence-")) {
                send(socket, error(4009, "Presence channels are not served"));
                return;
            }
            if (channel.startsWith("private-")
                    && !(connection.key + ":" + sign(connection.socketId + ":" + channel)).equals(auth)) {
                send(socket, error(4009, "Invalid signature for " + channel));
                return;
            }
            synchronized (this) {
                connection.channels.add(channel);
            }
            send(socket, Json.write(Json.obj("event", "pusher_internal:subscription_succeeded", "channel", channel, "data", "{}")));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            synchronized (this) {
                connections.remove(socket);
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) {
                // The server itself failed, e.g. the port is taken
                System.err.println("Realtime server on port " + realtimePort + ": " + e);
            }
        }

        private String error(int code, String text) {
            return Json.write(Json.obj("event", "pusher:error", "data", Json.obj("code", code, "message", text)));
        }

        private void send(WebSocket socket, String message) {
            try {
                socket.send(message);
            } catch (RuntimeException e) {
                // closed meanwhile; onClose removes it
            }
        }
    }
}
