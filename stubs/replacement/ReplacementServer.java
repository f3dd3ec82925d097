/*
 * The replacement server: a small working stand-in for the app's own server, which can't be had. One
 * HTTP server (the JDK's com.sun.net.httpserver, everything kept in memory, no other dependency) on a
 * port of this machine, serving the host the app reads from the setting tracker.host
 * (CommonUtils.getHostServer()). It stores what the app sends and answers in the shapes the app parses.
 * Each backend is a class of its own that registers its routes in the constructor below.
 *
 * Start it with "java -cp <classes> replacement.ReplacementServer <port>" (0 = any free port; it prints
 * its base URL), or from a test with ReplacementServer.start(0) and then
 * System.setProperty("tracker.host", server.getBaseUrl()).
 */
package replacement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReplacementServer {

    private final Store store = new Store();
    private final Router router = new Router();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean logRequests;

    private ReplacementServer(int port) throws IOException {
        // The backends, each adding its routes (one line a backend)
        new AccountBackend(store).register(router);
        new S3Backend(store).register(router);
        new SocialBackend(store).register(router);
        new WebPagesBackend(store).register(router);
        new PartnerBackend(store).register(router);
        new ContentBackend(store).register(router);
        new FitbitBackend(store).register(router);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // The realtime backend listens on the port after this server's, so it comes once that is bound
        new PusherBackend(store, getPort()).register(router);
    }

    /** Starts a server on the port (0 = any free port). */
    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer replacement = new ReplacementServer(port);
        replacement.server.start();
        return replacement;
    }

    public void stop() {
        PusherBackend.stop(store);
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for tracker.host: "http://localhost:<port>/". */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer replacement = start(port);
        replacement.logRequests = true;
        System.out.println("Replacement server at " + replacement.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Request request = new Request(exchange.getRequestMethod().toUpperCase(), uri.getRawPath(), uri.getRawQuery(),
                    exchange.getRequestHeaders(), body, store);

            Reply reply;
            try {
                Router.Handler handler = router.find(request);
                if (handler == null) {
                    reply = Reply.json(404, Json.obj("error", Json.obj("code", 404, "message", "Not found")));
                } else {
                    // One request at a time changes the store
                    synchronized (store) {
                        reply = handler.handle(request);
                    }
                }
            } catch (Reply.Halt halt) {
                reply = halt.reply;
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, Json.obj("error", Json.obj("code", 500, "message", String.valueOf(e))));
            }

            if (logRequests) {
                System.out.println(request.method + " " + uri + " -> " + reply.status);
            }
            send(exchange, request.method, reply);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String method, Reply reply) throws IOException {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        if (reply.contentType != null) {
            headers.put("Content-Type", new ArrayList<String>(Collections.singletonList(reply.contentType)));
        }
        for (String[] header : reply.headers) {
            headers.computeIfAbsent(header[0], name -> new ArrayList<String>()).add(header[1]);
        }
        // putAll keeps the names as written (Java 17), where set and add would turn "ETag" into
        // "Etag", which the AWS SDK does not find
        exchange.getResponseHeaders().putAll(headers);
        boolean noBody = method.equals("HEAD") || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }
}
