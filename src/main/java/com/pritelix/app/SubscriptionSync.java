/*
 * Refreshes the saved subscription text from the account's subscription URL, sending the device's
 * ANDROID_ID as the HWID, and stamps the time of each successful save. The six-hour limit applies
 * only when a copy is already saved. forget clears the stamp, so the next call fetches at once.
 */
package com.pritelix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

// Держит офлайн-копию подписки свежей: не реже раза в 6 часов.
final class SubscriptionSync {

    private static final long EVERY_MS = 6 * 60 * 60_000L;

    private SubscriptionSync() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Runs on the caller's background thread; a failure is only logged.
    static void refreshIfDue(Context c) {
        long last = prefs(c).getLong("sub_synced_at", 0);
        // Synced 2 hours ago with a saved copy: 7200000 < 21600000, so it returns. With no saved
        // copy, the fetch runs regardless of the stamp.
        if (Account.hasSavedSubscription(c) && System.currentTimeMillis() - last < EVERY_MS) return;
        try {
            Account account = Account.load(null);
            // An account without a subscription URL leaves both the copy and the stamp as they
            // were.
            if (account.subUrl == null) return;
            String hwid = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String body = Account.fetchSubscription(account.subUrl, hwid);
            // A null or blank body is never saved, so such a reply cannot wipe a working copy.
            if (body == null || body.trim().isEmpty()) return;
            Account.saveSubscription(c, body);
            // The stamp moves only after a save, so a failed refresh is retried on the next call.
            prefs(c).edit().putLong("sub_synced_at", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.w("Eclipse", "subscription refresh failed", e);
        }
    }

    // Следующее обновление пойдёт сразу.
    static void forget(Context c) {
        prefs(c).edit().remove("sub_synced_at").apply();
    }
}
