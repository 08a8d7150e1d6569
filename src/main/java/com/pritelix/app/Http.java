package com.pritelix.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// HTTP-клиент сайта: куки сессии из WebView, JSON в теле POST.
final class Http {

    private Http() {}

    static final class Reply {
        final int code;
        final String text;

        Reply(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    // Куки сайта, которые ставит его страница входа (site_session=…); null, если их нет.
    static String sessionCookie() {
        String cookie = CookieManager.getInstance().getCookie(Account.SITE);
        return cookie == null || cookie.isEmpty() ? null : cookie;
    }

    static Reply send(String url, String body, int timeoutMs, String cookie, String hwid)
            throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            if (cookie != null) con.setRequestProperty("Cookie", cookie);
            // Only the subscription request carries the device's HWID.
            if (hwid != null) con.setRequestProperty("x-hwid", hwid);
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // Error statuses keep their text too: the site explains refusals in it.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = s.read(buf)) > 0; ) text.write(buf, 0, n);
                }
            }
            return new Reply(code, text.toString("UTF-8"));
        } finally {
            con.disconnect();
        }
    }

    // Ответ сайта как JSON при любом статусе; бросает, если это не JSON или сайт недоступен.
    static JSONObject post(String path, JSONObject data, int timeoutMs) throws Exception {
        return new JSONObject(send(Account.SITE + path, data.toString(), timeoutMs,
                sessionCookie(), null).text);
    }
}
