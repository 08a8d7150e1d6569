package com.pritelix.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Phone side of QR setup: the TV shows a code, we scan it, and the active
 * subscription goes to /api/public/tv-pair/put for the TV to pick up.
 *
 * The saved subscription is used when present; otherwise it is fetched
 * inside the worker thread from the account's subscription URL.
 */
final class TvPairTransfer {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private TvPairTransfer() {}

    /** @return true when the text looked like a TV pairing QR and we took it over. */
    static boolean maybeSend(Context context, String raw) {
        // Returns false without starting any work when the text holds no code, so the caller can
        // handle the scan some other way.
        String code = extractCode(raw);
        if (code == null) return false;
        // The worker thread can outlive the calling screen, so it keeps only the application
        // context.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            String body = Account.savedSubscription(app);
            if (body == null || body.trim().isEmpty()) {
                // Any failure while loading or fetching is swallowed. The body stays null or
                // blank, and the check below reports that no subscription is available.
                try {
                    Account account = Account.load(null);
                    if (account != null && account.subUrl != null) {
                        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                        body = Account.fetchSubscription(account.subUrl, androidId);
                    }
                } catch (Exception ignored) {}
            }
            // Reached when both the saved and the fetched subscription are empty; in that case no
            // request is sent.
            if (body == null || body.trim().isEmpty()) {
                toast(app, "В приложении нет подписки для отправки на TV");
                return;
            }
            try {
                JSONObject data = Http.post("/api/public/tv-pair/put",
                        new JSONObject().put("code", code).put("body", body), 20000);
                // A reply without ok=true is shown as an expired code on the TV.
                toast(app, data.optBoolean("ok")
                        ? "Подписка отправлена на TV"
                        : "Код на TV устарел — покажите новый QR");
            } catch (Exception e) {
                toast(app, "Нет связи с сервером");
            }
        }, "tv-pair-send").start();
        return true;
    }

    /**
     * A "tv-pair" URL gives its trimmed, upper-cased code query parameter. Otherwise the first
     * alphanumeric run after "?code=" or "&code=" is used, so "x?code=ab-12" gives "AB". Returns
     * null when neither form matches.
     */
    static String extractCode(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        try {
            if (value.contains("tv-pair")) {
                String code = Uri.parse(value).getQueryParameter("code");
                if (code != null && !code.isEmpty()) return code.trim().toUpperCase();
            }
        } catch (Exception ignored) {}
        Matcher matcher = Pattern.compile("[?&]code=([A-Za-z0-9]+)").matcher(value);
        return matcher.find() ? matcher.group(1).toUpperCase() : null;
    }

    private static void toast(Context app, String text) {
        // Toasts must be shown on the main looper, and this is called from the worker thread.
        UI.post(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
    }
}
