/*
 * Runs an HTTP server at the Account.SITE host and port. It records each request and answers from
 * a table of responses that tests set per path, and it also offers helpers for raw TCP servers and
 * sample links. answer and ok fill the table and return this for chaining, count and last read the
 * recorded requests, and account sets up a whole signed-in account in one call. A request is
 * recorded before its answer is sent, so a test that has seen a response can find the matching
 * request.
 */
package com.pritelix.app;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account site in tests: a local HTTP server at Account.SITE (the build points eclipse.site at
 * 127.0.0.1) answering each path as the test sets it; unset paths get 404.
 */
final class Site implements AutoCloseable {
    static final class Request {
        /**
         * query is null when the URL has none, and hwid is the x-hwid header, null when that
         * header is absent.
         */
        final String path, query, body, hwid;

        Request(String path, String query, String body, String hwid) {
            this.path = path;
            this.query = query;
            this.body = body;
            this.hwid = hwid;
        }
    }

    /**
     * Server threads write to this list while tests read it, hence the copy-on-write list.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {status code, body}; setting a path again replaces its earlier answer.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    Site() throws IOException {
        URI site = URI.create(Account.SITE);
        // A backlog of 0 uses the system default. Binding fails while the port is still held, so
        // each Site must be closed before the next one starts.
        server = HttpServer.create(new InetSocketAddress(site.getHost(), site.getPort()), 0);
        server.createContext("/", x -> {
            // Only the path selects an answer. The query is recorded but plays no part in
            // matching.
            String path = x.getRequestURI().getPath();
            requests.add(new Request(path, x.getRequestURI().getQuery(),
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    x.getRequestHeaders().getFirst("x-hwid")));
            Object[] a = answers.getOrDefault(path, new Object[] {404, "{}"});
            byte[] body = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            // Tells the client not to keep the connection open for reuse.
            x.getResponseHeaders().set("Connection", "close");
            x.sendResponseHeaders((Integer) a[0], body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    Site answer(String path, int code, String body) {
        answers.put(path, new Object[] {code, body});
        return this;
    }

    Site ok(String path, String body) {
        return answer(path, 200, body);
    }

    long count(String path) {
        return requests.stream().filter(r -> r.path.equals(path)).count();
    }

    Request last(String path) {
        Request found = null;
        // Scans the whole list so the most recent match wins; the result is null if the path was
        // never requested.
        for (Request r : requests) if (r.path.equals(path)) found = r;
        return found;
    }

    /** A signed-in account with two keys; the later one serves the subscription at /sub. */
    Site account(String subscription) {
        // The site_session cookie is what lets Account send authenticated requests as a signed-in
        // user.
        CookieManager.getInstance().setCookie(Account.SITE, "site_session=abc");
        return ok("/api/public/account/session", "{\"logged_in\":true,\"balance_human\":\"5 ₽\","
                + "\"phone\":\"79001234567\",\"email\":\"a@b.c\"}")
                .ok("/api/keys", "{\"keys\":["
                        + "{\"id\":1,\"name\":\"Старый\",\"expiry\":{\"date\":\"01.01.2098\",\"time\":\"10:00\"}},"
                        + "{\"id\":2,\"name\":\"Основной\",\"sub_url\":\"" + Account.SITE + "/sub\","
                        + "\"expiry\":{\"date\":\"01.01.2099\",\"time\":\"10:00\"}}]}")
                .ok("/api/referral", "{\"balance_human\":\"150 ₽\"}")
                .ok("/api/tariffs", "{\"tariffs\":[{\"id\":1}]}")
                .ok("/api/public/account/key/devices", "{\"current_count\":2,\"max_devices\":5}")
                .ok("/sub", subscription);
    }

    @Override
    public void close() {
        // stop(0) closes at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** A VPN server stand-in on 127.0.0.1: answers every connection with one reply and closes. */
    static ServerSocket answering() throws IOException {
        // Port 0 picks a free port; callers read it with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Serves one connection at a time until the socket is closed. accept then throws, the
            // exception is swallowed, and the loop ends.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // Reads the request up to its blank line; a TCP ping sends none.
                    StringBuilder got = new StringBuilder();
                    for (int c; got.indexOf("\r\n\r\n") < 0 && (c = s.getInputStream().read()) >= 0; ) {
                        got.append((char) c);
                    }
                    // A bare connect that closes sends nothing, so read returns -1 at once and no
                    // reply is written.
                    if (got.length() > 0) s.getOutputStream().write(REPLY.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {}
            }
        });
        // A daemon thread, so a server that is never closed does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return server;
    }

    static final String REPLY = "HTTP/1.1 204 No Content\r\n\r\n";

    /** A port where nothing listens. */
    static int closedPort() throws IOException {
        // The socket closes on return, leaving the port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String vless(String name, int port) {
        return "vless://uuid-1@127.0.0.1:" + port + "?security=reality&sni=example.com&pbk=KEY#" + name;
    }
}
