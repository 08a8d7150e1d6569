/*
 * Remembers, for each underlying network type, the name of the last server that worked, and ranks
 * servers by TCP connect time. networkKey classifies the current non-VPN network. rememberServer
 * and lastServer store and read under a key built from that class, so a server saved on wifi is
 * not put first on cellular. prioritize moves the remembered server to the front, and tcpRank
 * orders the servers by measured delay.
 */
package com.pritelix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

// Последний удачный сервер для каждой сети и быстрый TCP-рейтинг.
final class ConnectCache {

    /**
     * The one 1.5-second value is passed as the per-server ping timeout and also as both further
     * limits of rankByDelay.
     */
    private static final int TCP_RANK_MS = 1500;

    private ConnectCache() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Текущая сеть без учёта самой VPN: wifi, cellular, ethernet или none.
    static String networkKey(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities cap = cm.getNetworkCapabilities(n);
            // VPN networks are skipped so the app's own tunnel never decides the key. The first
            // remaining network with wifi, cellular or ethernet transport wins, in the order
            // getAllNetworks returns them.
            if (cap == null || cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        }
        return "none";
    }

    static void rememberServer(Context c, String name) {
        prefs(c).edit().putString("last_server_" + networkKey(c), name).apply();
    }

    static String lastServer(Context c) {
        return prefs(c).getString("last_server_" + networkKey(c), null);
    }

    // Запомненный сервер — первым, остальные в прежнем порядке.
    static List<XrayConfig.Server> prioritize(Context c, List<XrayConfig.Server> servers) {
        String last = lastServer(c);
        List<XrayConfig.Server> out = new ArrayList<>();
        // Two passes keep the original order. With last = "B" and servers A, B, C, the result is
        // B, A, C. If last is null or matches no name, the list comes back copied unchanged.
        for (XrayConfig.Server s : servers) if (s.name.equals(last)) out.add(s);
        for (XrayConfig.Server s : servers) if (!s.name.equals(last)) out.add(s);
        return out;
    }

    // TCP-пинг всех сразу; ответившие — по возрастанию времени.
    static List<XrayConfig.Server> tcpRank(List<XrayConfig.Server> servers) throws Exception {
        return XrayConfig.rankByDelay(servers,
                s -> XrayConfig.tcpPing(s.host(), s.port(), TCP_RANK_MS), TCP_RANK_MS, TCP_RANK_MS);
    }
}
