/*
 * Runs the VPN service under Robolectric against local sockets: a listening socket plays a
 * reachable server and a closed port an unreachable one. This lets the tests check connect,
 * failover, the kill switch and stop through the service's static status fields and its
 * notifications. A shadow of VpnService.Builder lets establish succeed and records excluded apps.
 * Other tests cover subscription parsing and config building, delay ranking, the per-network
 * server cache, split tunnelling and the routing cache. Because the service state is static, setUp
 * resets it and tearDown stops the service.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnServiceTest.ShadowBuilder.class)
public class VpnServiceTest {

    /** Robolectric's Builder can't open a tunnel: a pipe stands in for the interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * The list is static so tests can read what any builder recorded, and a copy-on-write list
         * tolerates adds and reads from different threads. Nothing resets it between tests, so a
         * test that checks exact contents clears it first.
         */
        static final List<String> disallowed = new CopyOnWriteArrayList<>();
        @RealObject private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            // Each string form is resolved with InetAddress.getByName and passed to the real
            // builder's InetAddress overload.
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return real.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) {
            disallowed.add(pkg);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // With the write end closed, reads from the returned descriptor reach end of stream at
            // once.
            pipe[1].close();
            return pipe[0];
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<EclipseVpnService> service =
            Robolectric.buildService(EclipseVpnService.class).create();
    /**
     * live accepts connections, while dead is the port from Site.closedPort, used for servers
     * expected to fail.
     */
    private ServerSocket live;
    private int dead;

    @Before
    public void setUp() throws Exception {
        // status and lastError are static and outlive a test, so each test starts from STOPPED
        // with no error.
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        EclipseVpnService.lastError = null;
        live = Site.answering();
        dead = Site.closedPort();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping first ends any connection the test left open, before its server socket closes.
        send(EclipseVpnService.ACTION_STOP);
        live.close();
    }

    private void send(String action) {
        // Delivers the action through onStartCommand with flags 0 and start id 1.
        service.withIntent(new Intent(app, EclipseVpnService.class).setAction(action)).startCommand(0, 1);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for up to 200 tries, about 20 seconds, then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    private Notification foreground() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void quickConnect() throws Exception {
        // The unreachable server comes first, so reaching CONNECTED shows that the quick path
        // moved past it to the live one.
        Account.saveSubscription(app, Site.vless("Dead", dead) + "\n" + Site.vless("%F0%9F%87%A9%F0%9F%87%AA Live", live.getLocalPort()));
        send(EclipseVpnService.ACTION_QUICK);
        await(() -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
    }

    @Test
    public void quickConnectsCountsTrafficAndStops() throws Exception {
        quickConnect();
        // The notification shows only the part of the name after its leading prefix, while the
        // cache keeps the full subscription name.
        assertEquals("Сервер: Live", foreground().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("🇩🇪 Live", ConnectCache.lastServer(app));
        assertTrue(ShadowBuilder.disallowed.contains(app.getPackageName()));
        // The tunnel check's bytes reach the totals through the stats poll.
        await(() -> EclipseVpnService.downTotal > 0);
        // The delay test's single request line, sent through the live socket, makes up the whole
        // upload.
        assertEquals("GET https://cp.cloudflare.com/generate_204 HTTP/1.1\r\n\r\n".length(),
                EclipseVpnService.upTotal);
        assertEquals(Site.REPLY.length(), EclipseVpnService.downTotal);

        send(EclipseVpnService.ACTION_STOP);
        assertEquals(EclipseVpnService.Status.STOPPED, EclipseVpnService.status);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void iconActionSwapsTheIcon() throws Exception {
        quickConnect();
        // The preference takes effect through the ICON action, which re-posts the foreground
        // notification.
        EclipseVpnService.setHideIcon(app, true);
        send(EclipseVpnService.ACTION_ICON);
        assertEquals(R.drawable.ic_blank, foreground().getSmallIcon().getResId());
    }

    @Test
    public void startFailsOverToTheNextTarget() throws Exception {
        // Setting targets directly bypasses the saved subscription; with Dead listed first, ending
        // on Live shows that START moves on after a failure.
        EclipseVpnService.targets = EclipseVpnService.targetsFor(XrayConfig.parseSubscription(
                Site.vless("Dead", dead) + "\n" + Site.vless("Live", live.getLocalPort())), null);
        send(EclipseVpnService.ACTION_START);
        await(() -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertEquals("Live", EclipseVpnService.serverName);
    }

    @Test
    public void allDeadFailsOrBlocks() throws Exception {
        Account.saveSubscription(app, Site.vless("Dead", dead));
        send(EclipseVpnService.ACTION_QUICK);
        await(() -> EclipseVpnService.status == EclipseVpnService.Status.FAILED);
        assertNotNull(EclipseVpnService.lastError);

        // With the kill switch on, the same dead subscription ends in BLOCKED instead of FAILED,
        // and the foreground notification stays up to say that the internet is blocked.
        KillSwitch.setEnabled(app, true);
        send(EclipseVpnService.ACTION_QUICK);
        await(() -> EclipseVpnService.status == EclipseVpnService.Status.BLOCKED);
        assertEquals("Kill Switch: интернет заблокирован", foreground().extras.getString(Notification.EXTRA_TEXT));
        send(EclipseVpnService.ACTION_STOP);
        assertEquals(EclipseVpnService.Status.STOPPED, EclipseVpnService.status);
    }

    @Test
    public void emptySubscriptionFails() throws Exception {
        // An empty subscription gives the same error as all servers being dead, plus notification
        // 2 asking the user to open the app.
        Account.saveSubscription(app, "");
        send(EclipseVpnService.ACTION_QUICK);
        await(() -> EclipseVpnService.status == EclipseVpnService.Status.FAILED);
        assertEquals("Ни один сервер сейчас не отвечает", EclipseVpnService.lastError);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("VPN не включился: откройте приложение", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void subscriptionRules() throws Exception {
        // Of the four lines, the ss line and the plain text are dropped, which leaves vless and
        // then trojan.
        String body = "vless://id@h.example:443?type=ws&path=%2Fws&security=tls&flow=xtls#%D0%A1%D0%B5%D1%80%D0%B2%D0%B5%D1%80\n"
                + "ss://junk\nnot a link\n"
                + "trojan://pass@t.example:8443?type=grpc&serviceName=svc#T";
        List<XrayConfig.Server> servers = XrayConfig.parseSubscription(
                android.util.Base64.encodeToString(body.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        assertEquals(2, servers.size());
        XrayConfig.Server vless = servers.get(0), trojan = servers.get(1);
        // The #fragment becomes the name after percent-decoding.
        assertEquals("Сервер", vless.name);
        assertEquals("h.example", vless.host());
        assertEquals(8443, trojan.port());
        assertEquals("VLESS TLS", vless.protocolLabel());
        assertEquals("Trojan TLS", trojan.protocolLabel());
        assertEquals("VLESS Reality", XrayConfig.parseSubscription(Site.vless("R", 1)).get(0).protocolLabel());
        assertTrue(XrayConfig.parseSubscription(null).isEmpty());

        // withServerAddress swaps the vnext address for the IP but keeps the host as the TLS
        // server name; the routing object passed to forTunnel ends up under routing.
        JSONObject config = new JSONObject(XrayConfig.withServerAddress(
                XrayConfig.forTunnel(vless, new JSONObject().put("domainStrategy", "AsIs")), "h.example", "10.0.0.9"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("10.0.0.9", proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("h.example", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"));
        assertEquals("AsIs", config.getJSONObject("routing").getString("domainStrategy"));
        assertFalse(new JSONObject(XrayConfig.forTunnel(trojan)).has("routing"));
        assertEquals("svc", new JSONObject(XrayConfig.forDelayTest(trojan)).getJSONArray("outbounds")
                .getJSONObject(0).getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"));
    }

    @Test
    public void rankByDelayOrdersAndCuts() throws Exception {
        List<XrayConfig.Server> s = XrayConfig.parseSubscription(
                Site.vless("A", 1) + "\n" + Site.vless("B", 2) + "\n" + Site.vless("C", 3) + "\n" + Site.vless("D", 4));
        // B answers first, A later within the grace time, C after it, D fails.
        List<XrayConfig.Server> ranked = XrayConfig.rankByDelay(s, x -> {
            // Delays by index are B 100 ms, A 200 ms and C 3000 ms, while D sleeps 1 ms and
            // returns -1 as a failure.
            long ms = new long[] {200, 100, 3000, -1}[s.indexOf(x)];
            try { Thread.sleep(Math.abs(ms)); } catch (InterruptedException e) { return -1; }
            return ms;
        }, 800, 5000);
        // With an 800 ms grace time and a 5000 ms limit, B and then A are kept; C at 3000 ms falls
        // outside the grace time, and D failed.
        assertEquals(Arrays.asList(s.get(1), s.get(0)), ranked);
        // The limit cuts a server that never answers.
        long t0 = System.currentTimeMillis();
        // The probe sleeps 5000 ms against a 300 ms limit, so an empty result in under 2000 ms
        // shows that rankByDelay returns without waiting for it.
        assertTrue(XrayConfig.rankByDelay(s.subList(0, 1), x -> {
            try { Thread.sleep(5000); } catch (InterruptedException e) { }
            return 1;
        }, 100, 300).isEmpty());
        assertTrue(System.currentTimeMillis() - t0 < 2000);
    }

    @Test
    public void lastServerPerNetwork() throws Exception {
        List<XrayConfig.Server> s = XrayConfig.parseSubscription(
                Site.vless("A", 1) + "\n" + Site.vless("B", 2) + "\n" + Site.vless("C", 3));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        ConnectCache.rememberServer(app, "C");
        // prioritize moves the server remembered on cellular to the front and keeps the rest in
        // their order.
        assertEquals(Arrays.asList(s.get(2), s.get(0), s.get(1)), ConnectCache.prioritize(app, s));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", ConnectCache.networkKey(app));
        // Wi-Fi has its own key with nothing remembered, so the order is left as given.
        assertNull(ConnectCache.lastServer(app));
        assertEquals(s, ConnectCache.prioritize(app, s));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Back on cellular, the earlier choice is still there, because memory is kept per network
        // key.
        assertEquals("C", ConnectCache.lastServer(app));
    }

    /**
     * Gives every network that Robolectric reports a fresh capability set holding only this
     * transport, so networkKey sees that transport whichever network it reads.
     */
    private void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(n, caps);
        }
    }

    @Test
    public void splitTunnelSkipsMissingApps() {
        app.getSharedPreferences("settings", 0).edit()
                .putStringSet("split_apps", new java.util.HashSet<>(Arrays.asList(app.getPackageName(), "no.such.app"))).apply();
        ShadowBuilder.disallowed.clear();
        SplitTunnel.apply(new VpnService().new Builder(), app);
        // Only the installed package reaches addDisallowedApplication.
        assertEquals(Collections.singletonList(app.getPackageName()), ShadowBuilder.disallowed);
    }

    @Test
    public void routingFallsBackToItsCache() throws Exception {
        try (Site site = new Site()) {
            site.ok("/api/public/routing/default", "{\"rules\":[]}");
            assertEquals("default", Routing.current(app));
            assertTrue(Routing.load(app, "default", true).has("rules"));
            // A 500 answer leaves the rules fetched earlier in use.
            site.answer("/api/public/routing/default", 500, "");
            assertTrue(Routing.load(app, "default", true).has("rules"));
        }
        // After the site closes, the false flag still gives rules from routing-default.json; once
        // that file is gone, load throws IOException.
        assertTrue(Routing.load(app, "default", false).has("rules"));
        Files.delete(app.getFilesDir().toPath().resolve("routing-default.json"));
        assertThrows(IOException.class, () -> Routing.load(app, "default", false));
    }
}
