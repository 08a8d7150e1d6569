/*
 * Tracks an app-update install in shared preferences and turns installer failure codes into user
 * messages. started stamps the start time, running counts an install as in progress for 30 minutes
 * after that, and finish clears the stamp. requestRetryOnReturn sets a separate retry flag, which
 * consumePending reads only once. The silent-failure flag stays set until a successful finish
 * clears it.
 */
package com.pritelix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

// Состояние установки обновления в настройках и тексты её ошибок.
final class InstallFlow {

    // An install that gave no answer for this long no longer blocks the next one.
    private static final long RUNNING_MS = 30 * 60_000;

    /**
     * The failure kinds that get their own message; every other status maps to OTHER.
     */
    enum Problem { BLOCKED, STORAGE, INCOMPATIBLE, OTHER }

    private InstallFlow() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static void started(Context c) {
        prefs(c).edit().putLong("install_started_at", System.currentTimeMillis()).apply();
    }

    static boolean running(Context c) {
        long at = prefs(c).getLong("install_started_at", 0);
        // With no stamp stored, at is 0 and the difference is huge, so the result is false. A
        // start 10 minutes ago gives 600000 < 1800000, so the result is true.
        return System.currentTimeMillis() - at < RUNNING_MS;
    }

    static void finish(Context c, boolean ok) {
        SharedPreferences.Editor e = prefs(c).edit().remove("install_started_at");
        // Only a successful install clears the silent-failure flag. After a failure it stays, so
        // Updater's interactive runs keep opening the system installer.
        if (ok) e.remove("install_silent_failed");
        e.apply();
    }

    static void requestRetryOnReturn(Context c) {
        prefs(c).edit().putBoolean("install_retry", true).apply();
    }

    // Была ли просьба повторить при возвращении; просьба снимается.
    static boolean consumePending(Context c) {
        boolean pending = prefs(c).getBoolean("install_retry", false);
        // Reading the flag also removes it, so one request causes at most one retry.
        if (pending) prefs(c).edit().remove("install_retry").apply();
        return pending;
    }

    static void markSilentFailed(Context c) {
        prefs(c).edit().putBoolean("install_silent_failed", true).apply();
    }

    static boolean silentFailed(Context c) {
        return prefs(c).getBoolean("install_silent_failed", false);
    }

    /**
     * The kind depends on status alone. CONFLICT and INCOMPATIBLE share one message.
     */
    static Problem problemForFailure(int status, String message) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return Problem.BLOCKED;
            case PackageInstaller.STATUS_FAILURE_STORAGE: return Problem.STORAGE;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return Problem.INCOMPATIBLE;
            default: return Problem.OTHER;
        }
    }

    static String describeFailure(int status, String message) {
        String text;
        switch (problemForFailure(status, message)) {
            case BLOCKED:
                text = "Установку остановила защита устройства. Разрешите её или установите вручную.";
                break;
            case STORAGE:
                text = "Не хватает места для установки.";
                break;
            case INCOMPATIBLE:
                text = "Обновление не подходит к установленной версии. Удалите приложение и поставьте заново.";
                break;
            default:
                text = "Установка не удалась.";
        }
        // When the installer supplies its own message, it is appended to the chosen text in
        // parentheses. A null or empty message leaves the text bare.
        return message == null || message.isEmpty() ? text : text + " (" + message + ")";
    }
}
