package com.pritelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.util.Log;

import go.Seq;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONObject;

public class EclipseVpnService extends VpnService {
  public static final String ACTION_START = "start";
  public static final String ACTION_STOP = "stop";
  public static final String ACTION_ICON = "icon";
  public static final String ACTION_QUICK = "quick";
  private static final String TAG = "EclipseVPN";
  private static final int MAX_RESTARTS = 2;
  private static final long RANK_LIMIT_MS = 8_000;
  private static final long RANK_GRACE_MS = 400;
  // Keep the fastest 5 servers in the failover queue.
  private static final int MAX_SERVERS = 5;
  private static final boolean FAST_START = true;

  /**
   * BLOCKED is the kill-switch state: an interface with no core holds all traffic while
   * reconnecting.
   */
  public enum Status { STOPPED, CONNECTING, CONNECTED, FAILED, BLOCKED }

  private static volatile Thread blockadeThread;
  private static final Object POLL_SIGNAL = new Object();
  public static volatile String serverName;
  /** User-visible active proxy protocol, if a connection has been created. */
  public static volatile String protocolLabel;
  public static volatile long connectedAt;
  /** Time at which the user asked to connect; 0 once the connect was logged. */
  public static volatile long requestedAt;
  /** TCP connect latency to the proxy endpoint, in milliseconds. */
  public static volatile long pingMs;
  public static volatile long upTotal, downTotal;
  /** Current upload/download traffic rates in bytes per second. */
  public static volatile long upBps, downBps;
  public static volatile String lastError;
  public static volatile List<Target> targets = Collections.emptyList();
  public static volatile Status status = Status.STOPPED;

  // hideIcon: the foreground notification icon can be swapped for a blank one.
  private static final String PREF_HIDE_ICON = "hide_icon";

  // True while the app UI is on screen; polling is faster then.
  static volatile boolean uiVisible;

  static void requestPing() {
    // The flag is set before the notify, so the woken poller sees it on this pass instead of after
    // a wait of up to 5 minutes.
    pingRequested = true;
    synchronized (POLL_SIGNAL) { POLL_SIGNAL.notifyAll(); }
  }

  // Asks the traffic poller to re-check the tunnel on its next pass.
  static void requestHealthCheck() {
    healthCheckRequested = true;
    synchronized (POLL_SIGNAL) { POLL_SIGNAL.notifyAll(); }
  }

  // Wakes the kill-switch retry loop so it retries right away.
  static void requestRetryNow() {
    // The interrupt ends the backoff sleep, and blockadeRetry then retries at once if the status
    // is still BLOCKED.
    Thread t = blockadeThread;
    if (t != null) t.interrupt();
  }

  private static volatile boolean healthCheckRequested, pingRequested;

  private volatile CoreController core;
  /**
   * Bumped by every start, stop and failover. A worker thread keeps the value it started with and
   * gives up once it no longer matches, so a superseded connect never touches the status, queue or
   * tunnel.
   */
  private volatile int generation;
  private ParcelFileDescriptor tun;
  private boolean wasConnected;
  private final ArrayDeque<Target> queue = new ArrayDeque<>();
  private String config;
  // Plain config without routing, used if the core refuses the routed one.
  private String plainConfig, host;
  private volatile String hostIp;
  private int port;
  private int restarts;
  private int blockadeAttempts;

  /**
   * One failover candidate. config carries routing, and plainConfig is used if the core rejects
   * it.
   */
  public static final class Target {
    final String name, host;
    final int port;
    final String config, plainConfig;
    final String protocol;

    public Target(String name, String host, int port, String config, String plainConfig, String protocol) {
      this.name = name;
      this.host = host;
      this.port = port;
      this.config = config;
      this.plainConfig = plainConfig;
      this.protocol = protocol;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is handled like a stop.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      AutoConnect.userStop(this);
      stopVpn();
      return START_NOT_STICKY;
    }
    if (ACTION_ICON.equals(intent.getAction())) {
      // Only refresh the foreground notification icon; no reconnect and no
      // queue touch.
      if (status == Status.CONNECTED) startForegroundCompat();
      return START_NOT_STICKY;
    }
    if (ACTION_QUICK.equals(intent.getAction())) {
      // Quick connect from widget/tile: server list and ranking are worked
      // out in the background.
      synchronized (this) {
        // Stamp the request so the connect latency can be logged.
        requestedAt = System.currentTimeMillis();
        // Invalidates any connect still running. The ranking thread compares this value before
        // touching the queue.
        int gen = ++generation;
        status = Status.CONNECTING;
        serverName = null;
        startForegroundCompat();
        updateTile();
        new Thread(() -> quickConnect(gen), "vpn-quick").start();
      }
      return START_NOT_STICKY;
    }
    synchronized (this) {
      // A plain start uses the current targets as the failover queue. An empty list stops the
      // service.
      queue.clear();
      queue.addAll(targets);
      wasConnected = false;
      if (!queue.isEmpty()) {
        use(queue.poll());
        startForegroundCompat();
        start(config);
        return START_NOT_STICKY;
      }
      stopVpn();
    }
    return START_NOT_STICKY;
  }

  /** Connects using the saved server order when there is one, otherwise after
   *  ranking the servers; a full race is the fallback. */
  private void quickConnect(int gen) {
    try {
      List<XrayConfig.Server> ranked = null;
      JSONObject rt = null;
      try {
        List<XrayConfig.Server> servers =
            XrayConfig.parseSubscription(Account.savedSubscription(this));
        if (!servers.isEmpty()) {
          try {
            rt = Routing.load(this, Routing.current(this), false);
          } catch (Exception e) {
            Log.w("Eclipse", "routing cache unavailable for quick connect", e);
          }
          if (ConnectCache.lastServer(this) != null) {
            // A server was remembered: use the saved order.
            ranked = ConnectCache.prioritize(this, servers);
          } else {
            // Nothing remembered: re-measure only the best TCP candidates.
            ranked = fastRank(this, servers);
          }
          if (ranked.isEmpty()) ranked = ConnectCache.prioritize(this, servers);
          Log.i("Eclipse", "quick: cached plan, " + ranked.size() + " servers, network="
              + ConnectCache.networkKey(this));
        }
      } catch (Exception e) {
        Log.w("Eclipse", "quick: cached plan failed", e);
      }
      // Still null when the subscription was empty or the cached plan threw, so the full delay
      // race runs. Another parse failure here goes to the outer catch.
      if (ranked == null) {
        ranked = rank(this, XrayConfig.parseSubscription(Account.savedSubscription(this)));
        try { rt = Routing.load(this, Routing.current(this), hasNetwork()); }
        catch (Exception e) {
          Log.w("Eclipse", "routing unavailable, sending everything through VPN", e);
        }
      }
      List<Target> fresh = targetsFor(ranked, rt);
      synchronized (this) {
        // A stop or a newer connect since ranking began bumps generation, and this result is then
        // dropped.
        if (gen != generation) return;
        if (fresh.isEmpty()) throw new IllegalStateException("Ни один сервер сейчас не отвечает");
        queue.clear();
        queue.addAll(fresh);
        wasConnected = false;
        use(queue.poll());
        startForegroundCompat();
        start(config);
      }
    } catch (Exception e) {
      boolean retry;
      synchronized (this) {
        if (gen != generation) return;  // user disconnected meanwhile — stay out
        lastError = e.getMessage();
        retry = KillSwitch.enabled(this);
        if (!retry) { status = Status.FAILED; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
      }
      if (retry) startBlockade();
      else {
        updateTile();
        getSystemService(NotificationManager.class).notify(2, notification("VPN не включился: откройте приложение"));
        AutoConnect.scheduleRetry(this);
      }
    }
  }

  /** Orders servers by the delay measured through each of them. */
  static List<XrayConfig.Server> rank(Context context, List<XrayConfig.Server> servers) throws Exception {
    initCore(context);
    return XrayConfig.rankByDelay(servers,
        s -> {
          try {
            // A server whose exit fails the second check is pushed back by a minute.
            String testConfig = XrayConfig.forDelayTest(s);
            long ms = Libv2ray.measureOutboundDelay(
                testConfig,
                "https://cp.cloudflare.com/generate_204");
            Log.i("Eclipse", "delay " + s.name + ": " + ms + " ms");
            // A failed second check adds 60 s, so the server sorts behind any server whose exit
            // works but is not dropped.
            if (ms > 0 && !exitWorks(testConfig)) ms += 60_000;
            return ms;
          }
          catch (Exception e) {
            Log.w("Eclipse", "delay " + s.name + " failed: " + e);
            return -1L;
          }
        }, RANK_GRACE_MS, RANK_LIMIT_MS);
  }

  /** Rank live TCP candidates without waiting for every dead server. The
   *  timed ranker decides the order of the best few. */
  static List<XrayConfig.Server> fastRank(Context context,
      List<XrayConfig.Server> servers) throws Exception {
    List<XrayConfig.Server> tcp = ConnectCache.tcpRank(servers);
    // No TCP candidate: return the input unchanged so the caller still has servers to try.
    if (tcp.isEmpty()) return servers;
    // Only the top five TCP candidates get the slower delay test. The rest keep their TCP order
    // behind them.
    int elite = Math.min(MAX_SERVERS, tcp.size());
    List<XrayConfig.Server> probed = rank(context, tcp.subList(0, elite));
    if (probed.isEmpty()) return tcp;
    // Merge keyed by name: probed servers first in delay order, then the remaining TCP candidates.
    // A repeated name keeps its first position.
    LinkedHashSet<String> seen = new LinkedHashSet<>();
    List<XrayConfig.Server> ranked = new ArrayList<>();
    for (XrayConfig.Server server : probed) if (seen.add(server.name)) ranked.add(server);
    for (XrayConfig.Server server : tcp) if (seen.add(server.name)) ranked.add(server);
    return ranked;
  }

  /** Builds connect targets for the best servers, with routing applied. */
  static List<Target> targetsFor(List<XrayConfig.Server> ranked, JSONObject rt) throws Exception {
    List<Target> out = new ArrayList<>();
    // At most MAX_SERVERS targets. Each carries a routed config and a plain one for the fallback
    // in startVpn.
    for (XrayConfig.Server s : ranked.subList(0, Math.min(ranked.size(), MAX_SERVERS)))
      out.add(new Target(s.name, s.host(), s.port(),
          XrayConfig.forTunnel(s, rt), XrayConfig.forTunnel(s), s.protocolLabel()));
    return out;
  }

  private void updateTile() {
    TileService.requestListeningState(this, new ComponentName(this, VpnTile.class));
    // Home-screen widget mirrors the tunnel state (status fields are already
    // updated by every caller before this runs).
    EclipseWidget.updateAll(this);
  }

  private void use(Target s) {
    serverName = s.name;
    protocolLabel = s.protocol;
    host = s.host;
    hostIp = null;
    port = s.port;
    config = s.config;
    plainConfig = s.plainConfig;
    restarts = 0;
    status = Status.CONNECTING;
  }

  private boolean nextServer() {
    synchronized (this) {
      Target next = queue.poll();
      if (next == null) return false;
      use(next);
      startForegroundCompat();
      start(config);
      return true;
    }
  }

  private void start(String config) {
    int gen = ++generation;
    new Thread(() -> startVpn(config, gen), "vpn-start").start();
  }

  private void startVpn(String config, int gen) {
    long t0 = System.currentTimeMillis();
    try {
      // Pin the server endpoint to its resolved address before opening the tunnel.
      String pinned = pinServerAddress(config);
      CoreController c = null;
      try {
        c = openTunnel(pinned, gen);
      } catch (Exception malformed) {
        // The core refused the routed config: retry with the plain one.
        Log.w("Eclipse", "core refused the config, starting without routing", malformed);
        // The fallback uses the current target's plain config, pinned again.
        c = openTunnel(pinServerAddress(plainConfig), gen);
      }
      // Null means a newer generation took over before the tunnel opened.
      if (c == null) return; // superseded
      long tOpen = System.currentTimeMillis();
      Log.i("Eclipse", "connect: core opened in " + (tOpen - t0) + " ms");
      long ms = checkTunnel(c);
      long tCheck = System.currentTimeMillis();
      Log.i("Eclipse", "connect: tunnel checked in " + (tCheck - tOpen) + " ms");
      if (ms <= 0) throw new IllegalStateException("Сервер не отвечает");
      // Log which transport the live outbound uses.
      JSONObject out0 = new JSONObject(config)
          .getJSONArray("outbounds").getJSONObject(0);
      JSONObject ss = out0.getJSONObject("streamSettings");
      Log.i("Eclipse", "connected outbound: security=" + ss.optString("security")
          + ", network=" + ss.optString("network"));
      String ip = hostIp != null ? hostIp : host;
      long tcpPing = ip == null ? -1 : XrayConfig.tcpPing(ip, port, 1500);
      synchronized (this) {
        if (gen != generation) return;
        // Falls back to the tunnel delay when the TCP ping fails.
        EclipseVpnService.pingMs = tcpPing > 0 ? tcpPing : ms;
        connectedAt = System.currentTimeMillis();
        upTotal = downTotal = 0;
        wasConnected = true;
        lastError = null;
        blockadeAttempts = 0;
        ConnectCache.rememberServer(this, serverName);
        // Log the latency from the connect request.
        if (requestedAt > 0) {
          Log.i("Eclipse", "connected in " + (connectedAt - requestedAt) + " ms from connect request");
          requestedAt = 0; // measure only the first connect of a user action
        }
        // Drops requests made while connecting, so the new poller starts on its normal schedule.
        healthCheckRequested = false;
        pingRequested = false;
        status = Status.CONNECTED;
      }
      AutoConnect.connected(this);
      updateTile();
      // Watch the tunnel and keep the traffic stats up to date.
      new Thread(this::pollTraffic, "vpn-stats").start();
    } catch (Throwable e) {
      boolean retry;
      synchronized (this) {
        if (gen != generation) return;
        lastError = e.getMessage();
        Log.w("Eclipse", "vpn start failed", e);
        stopCore();
        // The next queued server is tried before the kill switch is considered.
        if (nextServer()) return;
        retry = KillSwitch.enabled(this);
        if (!retry) {
          status = Status.FAILED;
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelf();
          updateTile();
        }
      }
      // No servers left: block traffic if the kill switch is on, otherwise
      // report the lost connection.
      if (retry) startBlockade();
      else if (wasConnected) {
        notifyDisconnected();
      }
    }
  }

  /** Replaces the server host name in the config with its resolved address. */
  private String pinServerAddress(String config) {
    if (host == null) return config;
    try {
      // Side effect: hostIp is kept for TCP pings. If resolving fails it stays null, as set by
      // use(), and pings go to the host name.
      hostIp = InetAddress.getByName(host).getHostAddress();
      return XrayConfig.withServerAddress(config, host, hostIp);
    } catch (Exception e) {
      // Unresolvable: keep the config as it is.
      return config;
    }
  }

  private CoreController openTunnel(String config, int gen) throws Exception {
    synchronized (this) {
      if (gen != generation) return null;
      // The previous core and interface go first, so only one tunnel descriptor is live.
      stopCore();
      initCore(this);
      Builder builder = new Builder()
          .setSession("ECLIPSE Unlimited")
          .setMtu(1500)
          .addAddress("10.10.14.1", 30)
          .addRoute("0.0.0.0", 0)
          .addAddress("fd00:ec11:9e::1", 126)
          .addRoute("::", 0)
          .addDnsServer("1.1.1.1");
      // Keep transport of the proxy out of its own tunnel.
      builder.addDisallowedApplication(getPackageName());
      SplitTunnel.apply(builder, this);
      // establish() returns null when the app does not hold VPN consent.
      tun = builder.establish();
      if (tun == null) throw new IllegalStateException("VPN не разрешён в системе");
      core = Libv2ray.newCoreController(new CoreCallbackHandler() {
        @Override public long onEmitStatus(long status, String message) { return 0; }
        @Override public long shutdown() { return 0; }
        @Override public long startup() { return 0; }
      });
      // The core reads the interface descriptor, but tun still owns it and stopCore closes it.
      core.startLoop(config, tun.getFd());
      if (!core.getIsRunning()) throw new IllegalStateException("Движок не запустился");
      return core;
    }
  }

  private static final long EXIT_CHECK_MS = 2500;

  /** Second URL that must be reachable through a server's exit. */
  private static final String EXIT_CHECK_URL = "https://clients3.google.com/generate_204";

  /** End-to-end delay through the running tunnel, bounded to 10 s; -1 on timeout. */
  private long checkTunnel(CoreController c) throws Exception {
    FutureTask<Long> task = new FutureTask<>(() ->
        c.measureDelay("https://cp.cloudflare.com/generate_204"));
    new Thread(task, "vpn-check").start();
    try {
      // Only a timeout maps to -1. An exception from measureDelay propagates as
      // ExecutionException, which fails the server in startVpn and counts as a health failure in
      // pollTraffic.
      return task.get(10, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      task.cancel(true);
      return -1;
    }
  }

  /** Checks, with a bounded wait, that the server's exit also reaches a
   *  second test URL. */
  private static boolean exitWorks(String testConfig) {
    FutureTask<Long> task = new FutureTask<>(() ->
        Libv2ray.measureOutboundDelay(testConfig, EXIT_CHECK_URL));
    new Thread(task, "vpn-exit-check").start();
    try {
      return task.get(EXIT_CHECK_MS, TimeUnit.MILLISECONDS) > 0;
    } catch (Exception e) {
      task.cancel(true);
      return false;
    }
  }

  /** Connectivity is an OS capability flag, not a socket probe. */
  private boolean hasNetwork() {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    for (Network n : cm.getAllNetworks()) {
      NetworkCapabilities cap = cm.getNetworkCapabilities(n);
      // A VPN network does not count as connectivity.
      if (cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && !cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
    }
    return false;
  }

  /** The tunnel stopped working: restart it a few times, then fail over to
   *  the next server. */
  private void onTunnelDead() {
    boolean retry;
    synchronized (this) {
      if (status != Status.CONNECTED) return;
      // Only use() resets restarts, so each server gets two in-place restarts over its whole time
      // as the active target. The third death fails over.
      if (restarts++ < MAX_RESTARTS) { status = Status.CONNECTING; start(config); return; }
      // Restarts exhausted: move on to the next server.
      generation++;
      stopCore();
      if (nextServer()) return;
      lastError = "Сервер перестал отвечать";
      retry = KillSwitch.enabled(this);
      if (!retry) {
        status = Status.FAILED;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    }
    if (retry) startBlockade();
    else {
      updateTile();
      notifyDisconnected();
    }
  }

  /** Kill switch: a VPN interface without a core blocks all traffic while
   *  reconnecting is retried in the background. */
  private synchronized void startBlockade() {
    // Idempotent: a second failure path while already blocked keeps the current interface and
    // retry thread.
    if (status == Status.BLOCKED) return;
    try {
      stopCore();
      Builder builder = new Builder()
          .setSession("ECLIPSE Unlimited")
          .setMtu(1500)
          .addAddress("10.10.14.1", 30)
          .addRoute("0.0.0.0", 0)
          .addAddress("fd00:ec11:9e::1", 126)
          .addRoute("::", 0)
          .addDnsServer("1.1.1.1");
      // Only this package bypasses the interface, so the background reconnect can still reach
      // servers while other traffic is held.
      builder.addDisallowedApplication(getPackageName());
      tun = builder.establish();
      if (tun == null) throw new IllegalStateException("VPN не разрешён в системе");
      status = Status.BLOCKED;
      startForegroundCompat();
      updateTile();
      Log.w("Eclipse", "kill switch: traffic blocked, retrying in background");
      blockadeThread = new Thread(this::blockadeRetry, "vpn-blockade");
      blockadeThread.start();
    } catch (Throwable e) {
      Log.w("Eclipse", "kill switch blockade failed", e);
      status = Status.FAILED;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      updateTile();
      notifyDisconnected();
    }
  }

  private static final int BLOCKADE_BACKOFF_STEPS = 5;

  private static final long BLOCKADE_RETRY_MS = 45_000;          // first retry
  private static final long BLOCKADE_RETRY_MAX_MS = 15 * 60_000; // ceiling
  private void blockadeRetry() {
    while (true) {
      long wait;
      synchronized (this) {
        int shift = Math.min(blockadeAttempts, BLOCKADE_BACKOFF_STEPS);
        // Backoff doubles from 45 s with the shift capped at 5, so the waits run 45, 90, 180, 360
        // and 720 s, then stay at the 900 s ceiling (45 s << 5 would be 1440 s). Because of the
        // cap, blockadeAttempts never exceeds 6 and the shift never overflows.
        wait = Math.min(BLOCKADE_RETRY_MAX_MS, BLOCKADE_RETRY_MS << shift);
        blockadeAttempts = shift + 1;
      }
      // After an interrupt that leaves the status BLOCKED, the loop falls through and retries at
      // once.
      try { Thread.sleep(wait); }
      catch (InterruptedException e) {
        // Interrupted either by stopVpn() or by a request to retry now.
        if (status != Status.BLOCKED) return;
      }
      int gen;
      synchronized (this) {
        if (status != Status.BLOCKED) return; // user disconnected
        // Without a network the loop sleeps again, and the wait grows because blockadeAttempts has
        // already advanced.
        if (!hasNetwork()) continue;          // nothing to retry until the OS has a network
        gen = ++generation;
        status = Status.CONNECTING;
      }
      updateTile();
      // Runs on this thread. The blocking interface stays up until openTunnel replaces it, so
      // traffic stays blocked while servers are ranked.
      quickConnect(gen);
      return;
    }
  }

  private void notifyDisconnected() {
    getSystemService(NotificationManager.class).notify(2, notification(
        "VPN отключён: сервер перестал отвечать"));
    AutoConnect.scheduleRetry(this);
  }

  private static final long MAINTENANCE_FIRST_MS = 30_000;
  private static final long MAINTENANCE_EVERY_MS = 10 * 60_000;

  private static final long WIDGET_REFRESH_MS = 30 * 60_000;

  private static final long STATS_VISIBLE_MS = 1_000;
  private static final long STATS_INTERACTIVE_MS = 15_000;
  private static final long STATS_SCREEN_OFF_MS = 15_000;
  private static final long STATS_IDLE_MS = 5 * 60_000;
  private static final long HEALTH_VISIBLE_MS = 60_000;
  private static final long HEALTH_INTERACTIVE_MS = 3 * 60_000;
  private static final long HEALTH_SCREEN_OFF_MS = 10 * 60_000;

  /** While connected: reads the traffic counters, checks the tunnel's health,
   *  runs periodic upkeep, and restarts a dead or frozen tunnel. */
  private void pollTraffic() {
    CoreController poller = core;
    if (poller == null) return;
    final PowerManager powerManager = getSystemService(PowerManager.class);
    long lastTrafficAt = SystemClock.elapsedRealtime(), lastHealth = lastTrafficAt,
        nextHousekeepingAt = lastTrafficAt + MAINTENANCE_FIRST_MS, lastWidgetRefresh = 0,
        lastPingAt = 0;
    int dryPolls = 0, healthFailures = 0;
    long lastSampleAt = lastTrafficAt;
    // Each poller watches only the core it started with. It stops once another core replaces it or
    // the status leaves CONNECTED.
    while (status == Status.CONNECTED && poller == core) {
      long now = SystemClock.elapsedRealtime();
      boolean interactive = powerManager == null || powerManager.isInteractive();
      boolean deviceIdle = powerManager != null && powerManager.isDeviceIdleMode();
      boolean visible = uiVisible && interactive;
      // A requested check or ping zeroes its timestamp so that it runs on this pass.
      if (healthCheckRequested) {
        healthCheckRequested = false;
        lastHealth = 0;
      }
      if (pingRequested) { pingRequested = false; lastPingAt = 0; }
      // Health checks run while interactive, or for two minutes after traffic last moved. They
      // never run in device idle mode.
      boolean active = interactive || now - lastTrafficAt < 120_000;
      if (!deviceIdle && active && now - lastHealth >= (visible ? HEALTH_VISIBLE_MS
          : interactive ? HEALTH_INTERACTIVE_MS : HEALTH_SCREEN_OFF_MS)) {
        if (hasNetwork()) {
          long exitCheck = -1;
          try {
            exitCheck = checkTunnel(poller);
          } catch (Exception ignored) {
          }
          if (poller != core) break; // superseded
          if (exitCheck > 0) {
            lastHealth = now;
            healthFailures = 0;
          } else if (++healthFailures >= (visible ? 2 : 3)) {
            // Two visible or three hidden consecutive failures count as a
            // dead tunnel.
            onTunnelDead();
            break;
          } else {
            lastHealth = now;
          }
        } else {
          lastHealth = now;
        }
      }
      if (visible && host != null && now - lastPingAt >= 30_000) {
        long rtt = XrayConfig.tcpPing(hostIp != null ? hostIp : host, port, 1500);
        if (rtt > 0) pingMs = rtt;
        lastPingAt = now;
      }
      if (now >= nextHousekeepingAt) {
        SubscriptionSync.refreshIfDue(this);
        Updater.run(this, true);
        nextHousekeepingAt = now + MAINTENANCE_EVERY_MS;
      }
      if (now - lastWidgetRefresh >= WIDGET_REFRESH_MS) {
        EclipseWidget.updateAll(this);
        lastWidgetRefresh = now;
      }
      long up = 0, down = 0;
      boolean fresh = false;
      try {
        if (poller.getIsRunning()) {
          String all = poller.queryAllOutboundTrafficStats();
          // Entries are ';'-separated "tag,direction,bytes" triples and only the "proxy" tag
          // counts. A non-numeric value throws, and the whole poll then counts as dry.
          for (String entry : all.split(";")) {
            String[] fields = entry.split(",", 3);
            if (fields.length != 3 || !"proxy".equals(fields[0].trim())) continue;
            long value = Long.parseLong(fields[2].trim());
            if ("uplink".equals(fields[1].trim())) up += value;
            else if ("downlink".equals(fields[1].trim())) down += value;
          }
          fresh = true;
        }
      } catch (Exception e) {
        Log.w(TAG, "traffic stats: query failed: " + e);
      }
      if (poller != core || status != Status.CONNECTED) break; // superseded
      // Fifteen polls without fresh stats is about 15 s while visible, 3.75 min while interactive
      // or with the screen off, and 75 min in device idle mode.
      if (fresh) dryPolls = 0; else if (++dryPolls >= 15) {
        // Stats unavailable for too long: treat the tunnel as frozen and
        // restart it.
        Log.w(TAG, "traffic stats: unavailable for " + dryPolls + " polls, restarting the tunnel");
        break;
      }
      long sampledAt = SystemClock.elapsedRealtime();
      // At least 1 ms, so the rate division never divides by zero.
      long elapsedMs = Math.max(1, sampledAt - lastSampleAt);
      if (fresh) {
        // Rates are bytes per second over the real gap between samples, e.g. 300_000 bytes in
        // 1_500 ms gives 200_000 B/s. Each query's figures are added to the totals, so they are
        // taken as traffic since the previous query.
        if (up + down > 0) lastTrafficAt = sampledAt;
        upBps = up * 1_000 / elapsedMs;
        downBps = down * 1_000 / elapsedMs;
        upTotal += up;
        downTotal += down;
      }
      lastSampleAt = sampledAt;
      try {
        // Poll often only while the UI is visible.
        long waitMs = deviceIdle ? STATS_IDLE_MS : visible ? STATS_VISIBLE_MS
            : interactive ? STATS_INTERACTIVE_MS : STATS_SCREEN_OFF_MS;
        synchronized (POLL_SIGNAL) { POLL_SIGNAL.wait(waitMs); }
      } catch (InterruptedException e) {
        break;
      }
    }
    // Reached after the dry-stats break or an interrupt while this core is still the connected
    // one. Both count as a dead tunnel.
    if (status == Status.CONNECTED && poller == core) onTunnelDead();
    upBps = downBps = 0;
  }

  static synchronized void initCore(Context context) {
    // The core environment is set up once per process.
    if (coreReady) return;
    Seq.setContext(context.getApplicationContext());
    Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(),
        "");
    coreReady = true;
  }
  private static boolean coreReady;

  private synchronized void stopCore() {
    // The loop is stopped before the descriptor it reads from is closed.
    try { if (core != null && core.getIsRunning()) core.stopLoop(); } catch (Exception ignored) {}
    core = null;
    try { if (tun != null) tun.close(); } catch (Exception ignored) {}
    tun = null;
  }

  private synchronized void stopVpn() {
    generation++;
    stopCore();
    status = Status.STOPPED;
    connectedAt = 0;
    upTotal = downTotal = 0;
    blockadeAttempts = 0;
    Thread t = blockadeThread;
    if (t != null) { blockadeThread = null; t.interrupt(); }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    updateTile();
  }

  @Override public void onRevoke() { AutoConnect.userStop(this); stopVpn(); }

  @Override
  public void onDestroy() {
    stopCore();
    // FAILED survives destruction so the UI can still show the failure.
    if (status != Status.FAILED) status = Status.STOPPED;
    super.onDestroy();
  }

  static boolean hideIcon(Context context) {
    return context.getSharedPreferences("settings", MODE_PRIVATE)
        .getBoolean(PREF_HIDE_ICON, false);
  }

  static void setHideIcon(Context context, boolean hide) {
    context.getSharedPreferences("settings", MODE_PRIVATE)
        .edit().putBoolean(PREF_HIDE_ICON, hide).apply();
  }

  private Notification notification(String text) {
    return notification(text, android.R.drawable.ic_lock_lock);
  }

  private Notification notification(String text, int icon) {
    // Creating a channel that already exists does not add a second one, so this can run for every
    // notification.
    getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
    PendingIntent activity = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, "vpn")
        .setSmallIcon(icon)
        .setContentTitle("ECLIPSE Unlimited")
        .setContentText(text)
        .setContentIntent(activity)
        .setOnlyAlertOnce(true);
    // The stop action appears only while the service holds the tunnel or is trying to.
    if (status == Status.CONNECTED || status == Status.CONNECTING || status == Status.BLOCKED) {
      Intent stop = new Intent(this, EclipseVpnService.class).setAction(ACTION_STOP);
      PendingIntent stopIntent = PendingIntent.getService(this, 1, stop,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(new Notification.Action.Builder(0, "Отключить", stopIntent).build());
    }
    return builder.build();
  }

  private void startForegroundCompat() {
    // Clear a previous disconnect notice.
    getSystemService(NotificationManager.class).cancel(2);
    String text;
    if (status == Status.BLOCKED) text = "Kill Switch: интернет заблокирован";
    else text = serverName == null ? "VPN" : "Сервер: " + MainActivity.prettyServer(serverName);
    int icon = hideIcon(this) ? R.drawable.ic_blank : android.R.drawable.ic_lock_lock;
    Notification notification = notification(text, icon);
    // From API 34 a foreground service must name its type when started.
    if (Build.VERSION.SDK_INT >= 34) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(1, notification);
  }
}
