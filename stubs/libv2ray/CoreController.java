// Stand-in for the Xray core library (libv2ray, native code built with gomobile): one core loop. It
// checks the config as the core would, counts the bytes of its delay tests as the proxy's traffic
// and reports them as the core's stats do.
package libv2ray;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final AtomicLong up = new AtomicLong(), down = new AtomicLong();
    private volatile JSONObject proxy;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int fd) throws Exception {
        proxy = Libv2ray.proxy(config);
        running = true;
        handler.startup();
    }

    public boolean getIsRunning() {
        return running;
    }

    public void stopLoop() throws Exception {
        running = false;
        handler.shutdown();
    }

    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core is not running");
        return Libv2ray.probe(proxy, url, up, down);
    }

    /** "tag,direction,bytes" entries, counted since the previous call. */
    public String queryAllOutboundTrafficStats() {
        return "proxy,uplink," + up.getAndSet(0) + ";proxy,downlink," + down.getAndSet(0);
    }
}
