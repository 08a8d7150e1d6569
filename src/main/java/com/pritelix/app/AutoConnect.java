/*
 * Decides when to start the VPN service without the user. auto_connect is the user's setting.
 * auto_armed is set by a connection or by enabling with a saved subscription, and cleared by
 * userStop. auto_fail and auto_last drive a growing delay between attempts. tryStart checks all of
 * these and starts the service with the "quick" action. On failure it raises the count and
 * schedules a reconnect through MaintenanceJob.
 */
package com.pritelix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

final class AutoConnect {

    /**
     * The shortest gap between attempts, with the 15-minute cap below and the five-failure limit
     * for scheduling.
     */
    private static final long MIN_INTERVAL_MS = 60_000;
    private static final long MAX_RETRY_MS = 15 * 60_000;
    private static final int MAX_FAILS = 5;
    private static final String TAG = "Eclipse";

    private AutoConnect() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("auto_connect", false);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit()
                .putBoolean("auto_connect", on)
                // Есть сохранённая подписка — «взведён» сразу.
                .putBoolean("auto_armed", on && Account.hasSavedSubscription(c))
                .putInt("auto_fail", 0)
                .apply();
    }

    // Взводит сам факт подключения.
    static void connected(Context c) {
        if (!enabled(c)) return;
        prefs(c).edit().putBoolean("auto_armed", true).putInt("auto_fail", 0).apply();
    }

    // Пользователь нажал «Отключить» — автоподключение не помешает.
    static void userStop(Context c) {
        prefs(c).edit().putBoolean("auto_armed", false).putInt("auto_fail", 0).apply();
    }

    static void tryStart(Context c) {
        try {
            if (!wantsRetry(c)) return;

            long now = System.currentTimeMillis();
            SharedPreferences p = prefs(c);
            // The required gap grows with the failure count, from 1 to 15 minutes.
            long interval = retryDelay(p.getInt("auto_fail", 0));

            long last = p.getLong("auto_last", 0);
            if (last > now) last = 0; // часы перевелись назад — не застреваем навсегда
            // For example, with 2 failures the gap is 4 minutes, so a start 3 minutes ago returns
            // here.
            if (now - last < interval) return;
            if (VpnService.prepare(c) != null) return; // разрешение спросить нечем
            // Without a cached subscription there is nothing to connect with.
            if (!Account.hasSavedSubscription(c)) return;

            // A failed start lands in the catch block and counts as a failure.
            c.startForegroundService(new Intent(c, EclipseVpnService.class).setAction("quick"));
            // The failure count stays until connected() resets it, so the backoff keeps growing.
            p.edit().putLong("auto_last", now).apply();
            Log.i(TAG, "auto-connect started");
        } catch (Exception e) {
            SharedPreferences p = prefs(c);
            int fails = p.getInt("auto_fail", 0) + 1;
            long wait = retryDelay(fails);
            p.edit().putInt("auto_fail", fails)
                    .putLong("auto_last", System.currentTimeMillis()).apply();
            Log.w(TAG, "auto-connect failed (" + e.getClass().getSimpleName()
                    + ") after " + fails + " tries, next retry in " + wait / 1000 + " s", e);
            // Past five failures the count and time are still stored but no reconnect is
            // scheduled; a later network event can still try once the capped delay has passed.
            if (fails <= MAX_FAILS) MaintenanceJob.scheduleReconnect(c, wait);
        }
    }

    // Нужно ли вообще пытаться подключиться: только prefs и статус сервиса.
    static boolean wantsRetry(Context c) {
        if (!enabled(c) || !prefs(c).getBoolean("auto_armed", false)) return false;
        EclipseVpnService.Status st = EclipseVpnService.status;
        // BLOCKED is left to App's network callback, which calls requestRetryNow.
        return st != EclipseVpnService.Status.CONNECTED
                && st != EclipseVpnService.Status.CONNECTING
                && st != EclipseVpnService.Status.BLOCKED;
    }

    // Планирует следующую попытку с растущей задержкой.
    static void scheduleRetry(Context c) {
        if (!wantsRetry(c)) return; // не взводим повторы, которые некому выполнить
        SharedPreferences p = prefs(c);
        // Raises the count without touching auto_last.
        int fails = p.getInt("auto_fail", 0) + 1;
        p.edit().putInt("auto_fail", fails).apply();
        MaintenanceJob.scheduleReconnect(c, retryDelay(fails));
    }

    private static long retryDelay(int fails) {
        // Shift by the failure count: 0 gives 1 minute, 1 gives 2, 2 gives 4, 3 gives 8, and 4 or
        // more gives 16, capped to 15. Clamping at 4 keeps large counts from overflowing the
        // shift.
        long d = MIN_INTERVAL_MS << Math.min(fails, 4); // 1,2,4,8,15 мин
        return Math.min(d, MAX_RETRY_MS);
    }
}
