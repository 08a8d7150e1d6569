/*
 * Turns subscription text into Server records, builds proxy configuration JSON from them, and
 * ranks servers by measured delay. parseSubscription base64-decodes a body that holds no "://",
 * splits it into lines and passes each line to parseLink, which keeps only vless and trojan links.
 * outbound turns one Server into the outbound tagged "proxy". forTunnel wraps that outbound with
 * direct and block outbounds and traffic counters, and forDelayTest uses it on its own.
 * withServerAddress later rewrites the proxy outbound's address to an IP. tcpPing and rankByDelay
 * measure servers at the same time through a delay function passed in by the caller, and keep only
 * servers with a positive result, fastest first.
 */
package com.pritelix.app;

import android.net.Uri;
import android.util.Base64;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

// Ссылки подписки (vless://, trojan://) → JSON-конфиги Xray; ранжирование серверов.
final class XrayConfig {

    /**
     * The class holds only static helpers, so the constructor is private and the class is never
     * instantiated.
     */
    private XrayConfig() {}

    /** One share link: protocol://user@host:port?params#name. */
    static final class Server {
        /**
         * Display name: the decoded #fragment, or host:port when the fragment is blank, as set by
         * parseLink.
         */
        final String name;
        private final String protocol, user, host;
        private final int port;
        /**
         * Query parameters with URL-decoded values. Keys stay as written, and a later duplicate
         * key overwrites an earlier one.
         */
        private final Map<String, String> params;

        Server(String name, String protocol, String user, String host, int port,
                Map<String, String> params) {
            this.name = name;
            this.protocol = protocol;
            this.user = user;
            this.host = host;
            this.port = port;
            this.params = params;
        }

        String host() {
            return host;
        }

        int port() {
            return port;
        }

        /**
         * An absent value and an empty value both fall back, so "?sni=" behaves the same as a link
         * with no sni.
         */
        private String param(String key, String fallback) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        private String security() {
            // When security is missing, trojan defaults to tls and VLESS defaults to none. An
            // explicit value wins for both, so trojan with security=none gives none.
            return param("security", "trojan".equals(protocol) ? "tls" : "none");
        }

        // Например «VLESS Reality» или «Trojan TLS».
        String protocolLabel() {
            // Every protocol other than trojan is labelled VLESS, which matches parseLink creating
            // only vless and trojan servers.
            String label = "trojan".equals(protocol) ? "Trojan" : "VLESS";
            // Any other security value, none included, adds no suffix: a plain VLESS link gives
            // "VLESS".
            switch (security()) {
                case "reality": return label + " Reality";
                case "tls": return label + " TLS";
                default: return label;
            }
        }
    }

    // Подписка — ссылки по одной в строке, открытым текстом или целиком в base64.
    static List<Server> parseSubscription(String body) {
        List<Server> out = new ArrayList<>();
        // Null or blank input returns an empty list that can still be added to, never null.
        if (body == null || body.trim().isEmpty()) return out;
        String text = body.trim();
        // Text with no "://" anywhere is treated as base64. If decoding throws, the trimmed text
        // is kept, every line then fails parseLink, and the result is empty.
        if (!text.contains("://")) {
            try {
                text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {}
        }
        // Splits on LF or CRLF. Blank lines and unknown schemes come back null and are skipped, so
        // one bad line does not drop the others.
        for (String line : text.split("\\r?\\n")) {
            Server s = parseLink(line.trim());
            if (s != null) out.add(s);
        }
        return out;
    }

    private static Server parseLink(String link) {
        int scheme = link.indexOf("://");
        if (scheme < 0) return null;
        String protocol = link.substring(0, scheme).toLowerCase();
        if (!protocol.equals("vless") && !protocol.equals("trojan")) return null;
        String rest = link.substring(scheme + 3), name = "";
        // The fragment is cut off first, so a '?', '@' or ':' inside the name cannot be read as a
        // query, user or port separator.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            name = Uri.decode(rest.substring(hash + 1));
            rest = rest.substring(0, hash);
        }
        Map<String, String> params = new HashMap<>();
        int query = rest.indexOf('?');
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty key are dropped. Only values are URL-decoded.
                if (eq > 0) params.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
            }
            rest = rest.substring(0, query);
        }
        // Both searches run from the right. The host follows the last '@', and the last ':'
        // separates the port, so a bracketed IPv6 host survives: "u@[::1]:443" gives host "::1"
        // and port 443.
        int at = rest.lastIndexOf('@');
        int colon = rest.lastIndexOf(':');
        // Rejects an empty user part (at <= 0) and a link with no ':' after the '@', so
        // "user@host" with no port returns null.
        if (at <= 0 || colon < at) return null;
        String host = rest.substring(at + 1, colon).replace("[", "").replace("]", "");
        int port;
        try {
            // Slashes are removed, so a trailing "443/" parses as 443. Any other non-digit text
            // makes the link invalid.
            port = Integer.parseInt(rest.substring(colon + 1).replace("/", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        // An empty host, as in "u@:443", rejects the link even though its port is valid.
        if (host.isEmpty()) return null;
        if (name.trim().isEmpty()) name = host + ":" + port;
        // The user part, which is the VLESS id or the Trojan password, is URL-decoded; the host is
        // not.
        return new Server(name, protocol, Uri.decode(rest.substring(0, at)), host, port, params);
    }

    // Исходящее «proxy» по ссылке сервера.
    private static JSONObject outbound(Server s) throws Exception {
        // Both protocols share this address/port object. Trojan adds the password to it directly,
        // while VLESS nests a users array inside it under vnext.
        JSONObject server = new JSONObject().put("address", s.host()).put("port", s.port());
        JSONObject settings = new JSONObject();
        if ("trojan".equals(s.protocol)) {
            server.put("password", s.user);
            settings.put("servers", new JSONArray().put(server));
        } else {
            JSONObject user = new JSONObject().put("id", s.user).put("encryption", "none");
            // flow is written only when the link carries a non-empty value.
            if (!s.param("flow", "").isEmpty()) user.put("flow", s.param("flow", ""));
            settings.put("vnext", new JSONArray().put(server.put("users", new JSONArray().put(user))));
        }
        // With no type parameter the network is tcp.
        String network = s.param("type", "tcp"), security = s.security();
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        // The TLS/Reality name stays the host even after the address is pinned to an IP.
        if ("tls".equals(security)) {
            stream.put("tlsSettings", new JSONObject()
                    .put("serverName", s.param("sni", s.host()))
                    .put("fingerprint", s.param("fp", "chrome")));
        } else if ("reality".equals(security)) {
            // Reality copies pbk and sid into publicKey and shortId, and each is empty when the
            // link lacks it. sni and fp fall back to the host and to chrome, the same as for TLS.
            stream.put("realitySettings", new JSONObject()
                    .put("serverName", s.param("sni", s.host()))
                    .put("fingerprint", s.param("fp", "chrome"))
                    .put("publicKey", s.param("pbk", ""))
                    .put("shortId", s.param("sid", "")));
        }
        // ws uses path "/" and the server host as the Host value unless the link overrides them.
        // grpc takes serviceName. Other networks get no transport settings.
        if ("ws".equals(network)) {
            stream.put("wsSettings", new JSONObject().put("path", s.param("path", "/"))
                    .put("host", s.param("host", s.host())));
        } else if ("grpc".equals(network)) {
            stream.put("grpcSettings", new JSONObject().put("serviceName", s.param("serviceName", "")));
        }
        // withServerAddress finds this outbound by its "proxy" tag.
        return new JSONObject().put("tag", "proxy").put("protocol", s.protocol)
                .put("settings", settings).put("streamSettings", stream);
    }

    /**
     * Three outbounds in this order: proxy, "direct" (freedom) and "block" (blackhole), which a
     * routing section can name as targets. The empty stats object and the policy flags ask for
     * uplink and downlink counters per outbound.
     */
    static String forTunnel(Server s, JSONObject routing) throws Exception {
        JSONObject config = new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("outbounds", new JSONArray().put(outbound(s))
                        .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                        .put(new JSONObject().put("tag", "block").put("protocol", "blackhole")))
                .put("stats", new JSONObject())
                .put("policy", new JSONObject().put("system", new JSONObject()
                        .put("statsOutboundUplink", true).put("statsOutboundDownlink", true)));
        // A null routing object leaves the key out of the config entirely.
        if (routing != null) config.put("routing", routing);
        return config.toString();
    }

    static String forTunnel(Server s) throws Exception {
        return forTunnel(s, null);
    }

    /**
     * A minimal config that holds only the proxy outbound, with no log, stats, policy or routing.
     */
    static String forDelayTest(Server s) throws Exception {
        return new JSONObject().put("outbounds", new JSONArray().put(outbound(s))).toString();
    }

    // Адрес сервера в «proxy» заменяется на IP; имя для TLS/Reality остаётся прежним.
    static String withServerAddress(String config, String host, String ip) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONArray outbounds = root.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.getJSONObject(i);
            // Only outbounds tagged proxy are touched. Inside them, every server whose address
            // equals host exactly is rewritten; if none match, the config comes back unchanged
            // apart from being serialised again.
            if (!"proxy".equals(o.optString("tag"))) continue;
            JSONObject settings = o.getJSONObject("settings");
            // VLESS keeps its servers under vnext and trojan under servers, as outbound() writes
            // them. A proxy outbound with neither key makes getJSONArray throw JSONException.
            JSONArray servers = settings.has("vnext") ? settings.getJSONArray("vnext")
                    : settings.getJSONArray("servers");
            for (int j = 0; j < servers.length(); j++) {
                JSONObject server = servers.getJSONObject(j);
                if (host.equals(server.optString("address"))) server.put("address", ip);
            }
        }
        return root.toString();
    }

    /** TCP connect time in ms, at least 1; -1 when the connect fails. */
    static long tcpPing(String host, int port, int timeoutMs) {
        // try-with-resources closes the socket on success, failure and timeout alike.
        try (Socket socket = new Socket()) {
            long t0 = System.nanoTime();
            // The InetSocketAddress is built after t0, so a host-name lookup counts toward the
            // measured time. Lookup failure, refusal and timeout all throw and give -1.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Connects under a millisecond round up to 1, so 0.4 ms gives 1 and every success
            // stays positive and distinct from -1.
            return Math.max(1, (System.nanoTime() - t0) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Measures every server at once. Waits at most limitMs, and no more than graceMs after the
     * first answer; returns the servers that answered, fastest first.
     */
    static List<Server> rankByDelay(List<Server> servers, ToLongFunction<Server> delay,
            long graceMs, long limitMs) throws InterruptedException {
        // done holds the results and also serves as the monitor that the worker threads and the
        // waiting caller synchronize on.
        Map<Server, Long> done = new HashMap<>();
        for (Server s : servers) {
            // One thread per server. The delay function runs outside the lock, so the measurements
            // overlap.
            Thread t = new Thread(() -> {
                long ms = delay.applyAsLong(s);
                synchronized (done) {
                    done.put(s, ms);
                    done.notifyAll();
                }
            }, "delay-test");
            // Daemon threads do not keep the JVM alive when they are still running after the
            // deadline. Their late results still go into done, but after out has been built.
            t.setDaemon(true);
            t.start();
        }
        long end = System.currentTimeMillis() + limitMs;
        boolean answered = false;
        List<Server> out = new ArrayList<>();
        synchronized (done) {
            // Waits until every server has reported or the deadline passes. Looping on the count
            // also absorbs spurious wakeups.
            while (done.size() < servers.size()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                done.wait(left);
                // The first positive delay pulls the deadline in to graceMs from now but never
                // pushes it later. With limit 5000 and grace 500, a first answer at 1200 ms ends
                // the wait at about 1700 ms. Results of -1 do not count as answers.
                if (!answered && done.values().stream().anyMatch(ms -> ms > 0)) {
                    answered = true;
                    end = Math.min(end, System.currentTimeMillis() + graceMs);
                }
            }
            // Servers missing from done, or with a result <= 0, are dropped. out keeps the input
            // order until the sort.
            for (Server s : servers) if (done.getOrDefault(s, -1L) > 0) out.add(s);
            // The sort is stable, so equal delays keep the input order. done::get cannot return
            // null for kept servers, and holding the lock keeps workers from writing to the map
            // during the sort.
            out.sort(Comparator.comparingLong(done::get));
        }
        return out;
    }
}
