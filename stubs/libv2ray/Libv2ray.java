// Stand-in for the Xray core library (libv2ray, native code built with gomobile, served by no
// registry). It moves no packets: a delay test connects to the proxy outbound's own server, sends one
// request line for the URL and reads the answer.
package libv2ray;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Libv2ray {
    private static final int TIMEOUT_MS = 3000;
    private static volatile String envPath;

    private Libv2ray() {}

    public static void initCoreEnv(String path, String key) {
        envPath = path;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        return probe(proxy(config), url, new AtomicLong(), new AtomicLong());
    }

    /** The outbound tagged "proxy"; the core refuses a config without one. */
    static JSONObject proxy(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject o = outbounds.getJSONObject(i);
            if ("proxy".equals(o.optString("tag"))) return o;
        }
        throw new Exception("no outbound tagged proxy");
    }

    /** Connect time to the outbound's server in ms; the bytes sent and read go to up and down. */
    static long probe(JSONObject proxy, String url, AtomicLong up, AtomicLong down) throws Exception {
        JSONObject settings = proxy.getJSONObject("settings");
        JSONArray servers = settings.has("vnext") ? settings.getJSONArray("vnext")
                : settings.getJSONArray("servers");
        JSONObject server = servers.getJSONObject(0);
        try (Socket socket = new Socket()) {
            long t0 = System.nanoTime();
            socket.connect(new InetSocketAddress(server.getString("address"),
                    server.getInt("port")), TIMEOUT_MS);
            long ms = Math.max(1, (System.nanoTime() - t0) / 1_000_000);
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] request = ("GET " + url + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            up.addAndGet(request.length);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) down.addAndGet(n);
            } catch (java.net.SocketTimeoutException ignored) {
                // An answer that stays open ends with the timeout.
            }
            return ms;
        }
    }
}
