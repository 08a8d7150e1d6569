/*
 * Builds a snapshot of the signed-in user's account from the site's JSON endpoints and offers
 * static helpers for the account screens. load checks the WebView session cookie and reads the
 * session. It then fetches referral data and keys at the same time on a shared two-thread pool. It
 * picks one key, derives state, expiry, subscription URL and device counts from it, and loads
 * tariffs. load, loadTariffs, logout and fetchSubscription send requests through http, which turns
 * any status other than 200 into an exception; phone and email binding use Http.post directly. A
 * subscription body can also be cached in a file in app storage for offline use.
 */
package com.pritelix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// site: /api/public/account/session + /api/keys.
public final class Account {

    /**
     * Base for every account request; subscription URLs come from the keys instead. The system
     * property eclipse.site points it elsewhere (tests and tries use a server on 127.0.0.1).
     */
    public static final String SITE = System.getProperty("eclipse.site", "https://vpn-portal.example");

    /**
     * Static pool shared by every load call, so two requests can overlap. Its daemon threads do
     * not hold the process open.
     */
    private static final ExecutorService PARALLEL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "account-api");
        t.setDaemon(true);
        return t;
    });

    /**
     * load starts at LOGGED_OUT and keeps it when there is no session cookie or the session is not
     * logged in. NO_SUBSCRIPTION means no keys came back; EXPIRED and ACTIVE come from isAlive on
     * the chosen key.
     */
    public enum State { LOGGED_OUT, NO_SUBSCRIPTION, EXPIRED, ACTIVE }

    /**
     * These fields are filled by load; any request that fails leaves the defaults set here.
     */
    public State state = State.LOGGED_OUT;
    public String tariff;
    public String email;
    public String tariffName;
    public String subUrl;
    public Integer keyId;
    public boolean adminGranted;
    public boolean premium;
    public JSONArray deviceList = new JSONArray();
    public JSONArray tariffs = new JSONArray();
    public JSONArray keys = new JSONArray();
    /**
     * devicesUsed, devicesMax and devices are always written together by setDevices.
     */
    public int devicesUsed;
    public int devicesMax;
    public boolean trialAvailable;
    public boolean referralEnabled;
    public String devices;
    public String referralCode;
    public String referralLink;
    public String balance;
    /**
     * Stays -1 when the chosen key has no traffic_percent, which fromApiKeys leaves out for
     * unlimited traffic.
     */
    public double trafficPercent = -1;
    public String phone;
    public String phoneUnlinkBlocked;
    public boolean emailChangeEnabled;
    public String emailUnlinkBlocked;
    public Date expires;
    public Bitmap avatar;

    // Выбранный ключ, если он есть в списке; иначе действующий с самым поздним сроком.
    static int pickKey(JSONArray keys, Integer preferredId, Date now) {
        Date chosenExp = null;
        int chosen = -1;
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.optJSONObject(i);
            // A preferred id match returns at once, before the active and expiry checks, so an
            // expired or inactive key can still be chosen when asked for.
            if (preferredId != null && k.optInt("key_id", -1) == preferredId) return i;
            Date exp = parseDate(k.optString("expires_at", ""));
            if (!k.optBoolean("is_active", true)) continue;
            // An expiry equal to now counts as past, because after is strict.
            if (exp != null && !exp.after(now)) continue;
            // The first live key is taken even without an expiry, but any later live key with an
            // expiry replaces it. So with a dateless key and a dated one, the dated one wins;
            // between two dated keys the later expiry wins.
            if (chosen < 0 || (exp != null && (chosenExp == null || exp.after(chosenExp)))) {
                chosen = i;
                chosenExp = exp;
            }
        }
        // With no live key it returns index 0; -1 comes back only for an empty array.
        if (chosen >= 0) return chosen;
        // Действующих ключей нет — берём первый.
        return keys.length() > 0 ? 0 : -1;
    }

    // Приводит /api/keys к форме, которую парсит load(): date+time → expires_at.
    static JSONArray fromApiKeys(JSONArray keys) throws Exception {
        JSONArray out = new JSONArray();
        // A missing keys array gives an empty result, which load treats as no keys from the API.
        if (keys == null) return out;
        for (int i = 0; i < keys.length(); i++) {
            // getJSONObject and getInt("id") throw on a malformed entry; that failure reaches load
            // through the future and triggers the session fallback.
            JSONObject k = keys.getJSONObject(i);
            JSONObject exp = k.optJSONObject("expiry");
            // A key counts as inactive if either the key or its expiry object says so. JSON null
            // for sub_url is kept as JSONObject.NULL so load's isNull check turns it into a Java
            // null.
            JSONObject row = new JSONObject()
                    .put("key_id", k.getInt("id"))
                    .put("display_name", k.optString("name", "Ключ #" + k.getInt("id")))
                    .put("is_active", k.optBoolean("is_active", true)
                            && (exp == null || exp.optBoolean("is_active", true)))
                    .put("is_admin_granted", k.optBoolean("is_admin_granted", false))
                    .put("is_premium", k.optBoolean("is_premium", false))
                    .put("tariff_name", k.optString("tariff_name", ""))
                    .put("sub_url", k.isNull("sub_url") ? JSONObject.NULL
                            : k.optString("sub_url"));
            if (exp != null) {
                // The date is split on dots as day, month, year and reordered: parts [dd, MM,
                // yyyy] with time "HH:mm" become "yyyy-MM-dd HH:mm:00", which parseDate reads with
                // its "yyyy-MM-dd HH:mm:ss" pattern. Any other shape leaves expires_at out, and
                // isAlive then treats the key as not expired.
                String[] d = exp.optString("date").split("\\.");
                if (d.length == 3) {
                    row.put("expires_at", d[2] + "-" + d[1] + "-" + d[0] + " "
                            + exp.optString("time", "00:00") + ":00");
                }
            }
            JSONObject traffic = k.optJSONObject("traffic");
            // Unlimited traffic gets no traffic_percent, so readers fall back to -1.
            if (traffic != null && !traffic.optBoolean("is_unlimited", false)) {
                row.put("traffic_percent", traffic.optDouble("percent", -1));
            }
            out.put(row);
        }
        return out;
    }

    static boolean isAlive(JSONObject k, Date now) {
        // A missing or unparseable expiry counts as not expired.
        Date exp = parseDate(k.optString("expires_at", ""));
        return k.optBoolean("is_active", true) && (exp == null || exp.after(now));
    }

    // Бросает, если ключи не удалось получить ни из /api/keys, ни из сессии.
    public static Account load(Integer preferredId) throws Exception {
        Account a = new Account();
        String cookie = Http.sessionCookie();
        // Without a site_session cookie no request is made and the logged-out account is returned.
        if (cookie == null || !cookie.contains("site_session=")) return a;
        JSONObject s = new JSONObject(http(SITE + "/api/public/account/session", cookie, null));
        if (!s.optBoolean("logged_in")) return a;

        // Реферальные данные и ключи независимы — запрашиваем параллельно.
        Future<JSONObject> referral = PARALLEL.submit(
                () -> new JSONObject(http(SITE + "/api/referral", cookie, null)));
        // The keys JSON is fetched and converted on the pool thread; any failure surfaces later
        // from get.
        Future<JSONArray> keysFut = PARALLEL.submit(() ->
                fromApiKeys(new JSONObject(http(SITE + "/api/keys", cookie, null))
                .optJSONArray("keys")));

        // Баланс: основной путь — /api/referral, запасной — session.balance_human.
        try {
            // Waits at most 20 seconds. Any failure, including a timeout, keeps only the balance
            // from the session; the referral fields stay at their defaults.
            JSONObject r = referral.get(20, TimeUnit.SECONDS);
            a.balance = r.optString("balance_human", null);
            a.referralEnabled = r.optBoolean("enabled", false);
            a.referralCode = r.optString("referral_code", null);
            a.referralLink = r.optString("referral_link", null);
        } catch (Exception ignored) {
            a.balance = s.optString("balance_human", null);
        }

        // The isNull check keeps JSON null from reaching optString, which would otherwise return
        // the text of the null value.
        a.email = s.isNull("email") ? null : s.optString("email", null);
        a.phone = s.isNull("phone") ? null : s.optString("phone", null);
        String pub = s.isNull("phone_unlink_blocked") ? ""
                : s.optString("phone_unlink_blocked", "");
        // A blank or missing reason is stored as null.
        a.phoneUnlinkBlocked = pub.isEmpty() ? null : pub;
        a.emailChangeEnabled = s.optBoolean("email_change_enabled", false);
        String eub = s.isNull("email_unlink_blocked") ? ""
                : s.optString("email_unlink_blocked", "");
        a.emailUnlinkBlocked = eub.isEmpty() ? null : eub;
        a.avatar = decodeAvatar(s);

        // Session keys stay as the fallback when /api/keys fails or returns an empty list.
        JSONArray keys = s.optJSONArray("keys");
        try {
            // A second, separate 20-second wait; the API list replaces the session keys only when
            // it is non-empty.
            JSONArray fromApi = keysFut.get(20, TimeUnit.SECONDS);
            if (fromApi != null && fromApi.length() > 0) keys = fromApi;
        } catch (Exception e) {
            // session.keys — фолбэк на случай проблем с /api/keys.
            if (keys == null || keys.length() == 0) throw e;
        }
        // keyId is still null here, so loadTariffs also asks for the trial flag.
        if (keys == null || keys.length() == 0) {
            a.state = State.NO_SUBSCRIPTION;
            a.loadTariffs(cookie);
            return a;
        }
        a.keys = keys;
        // keys is non-empty here, so pickKey returns a valid index.
        JSONObject key = keys.getJSONObject(pickKey(keys, preferredId, new Date()));
        a.state = isAlive(key, new Date()) ? State.ACTIVE : State.EXPIRED;
        a.tariff = key.optString("display_name", "Ключ #" + key.optInt("key_id"));
        a.adminGranted = key.optBoolean("is_admin_granted", false);
        a.premium = key.optBoolean("is_premium", false);
        a.tariffName = key.optString("tariff_name", "");
        a.expires = parseDate(key.optString("expires_at", ""));
        a.subUrl = key.isNull("sub_url") ? null : key.optString("sub_url", null);
        // Read as key_id, the name fromApiKeys gives the API's id.
        a.keyId = key.has("key_id") ? key.getInt("key_id") : null;
        a.trafficPercent = key.optDouble("traffic_percent", -1);

        // Runs after keyId is set, so the tariff request carries vpn_key_id for the chosen key.
        a.loadTariffs(cookie);

        // Device counts are fetched only for an active key; other states leave the device fields
        // empty.
        if (a.state == State.ACTIVE) {
            // Устройства выбранного ключа: /api/public/account/key/devices.
            try {
                // Sends a JSON body with the chosen key's id.
                JSONObject d = new JSONObject(http(SITE + "/api/public/account/key/devices", cookie,
                        new JSONObject().put("key_id", key.getInt("key_id")).toString()));
                // A missing max_devices gives 0, so setDevices shows only the count.
                a.setDevices(d.optInt("current_count"), d.optInt("max_devices", 0));
                if (d.optJSONArray("devices") != null) a.deviceList = d.getJSONArray("devices");
            } catch (Exception e) {
                // Запасной путь — счётчики по всем ключам из /api/devices.
                try {
                    JSONObject counts = new JSONObject(http(
                            SITE + "/api/devices", cookie, null)).optJSONObject("keys");
                    // The fallback response maps key ids, as strings, to count and max objects; a
                    // missing row leaves the device fields unset.
                    JSONObject row = counts == null ? null
                            : counts.optJSONObject(String.valueOf(a.keyId));
                    if (row != null) a.setDevices(row.optInt("count"), row.optInt("max"));
                } catch (Exception ignored) {}
            }
        }
        return a;
    }

    // ── Аватар из сессии ──────────────────────────────────────────────────────

    // Декод Bitmap может дать OutOfMemory на огромных/повреждённых данных — не роняем фон-поток.
    private static Bitmap decodeAvatar(JSONObject session) {
        // An empty value or the literal text "null" means no avatar.
        String data = session.optString("avatar_base64", "");
        if (data.isEmpty() || "null".equals(data)) return null;
        try {
            // Base64.decode throws IllegalArgumentException on bad input. decodeByteArray returns
            // null when the bytes are not an image, so the avatar then stays null.
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(raw, 0, raw.length);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            return null;
        }
    }

    // ── Устройства: установка значений счётчика ───────────────────────────────

    private void setDevices(int current, int max) {
        devicesUsed = current;
        devicesMax = max;
        // For example, current 2 and max 5 give "2 из 5"; max 0 gives just "2".
        devices = max > 0 ? current + " из " + max : String.valueOf(current);
    }

    // ── Тарифы: /api/tariffs, без ключа — ещё и флаг триала ───────────────────


    private void loadTariffs(String cookie) {
        try {
            // With a key the query becomes "?vpn_key_id=" plus the id; on failure tariffs stays an
            // empty array.
            String q = keyId == null ? "" : "?vpn_key_id=" + keyId;
            JSONObject t = new JSONObject(http(SITE + "/api/tariffs" + q, cookie, null));
            if (t.optJSONArray("tariffs") != null) tariffs = t.getJSONArray("tariffs");
        } catch (Exception ignored) {}
        // The trial flag is asked for only when there is no key, and stays false if that request
        // fails.
        if (keyId == null) {
            try {
                trialAvailable = new JSONObject(http(SITE + "/api/public/tariffs",
                        cookie, null)).optBoolean("trial_available");
            } catch (Exception ignored) {}
        }
    }

    /** Завершает сессию на сервере и стирает WebView-куки. */
    public static void logout() {
        // Without a cookie the server call is skipped. Cookies are cleared whether or not the
        // server logout succeeds.
        String cookie = Http.sessionCookie();
        if (cookie != null) {
            try { http(SITE + "/api/public/account/logout", cookie, "{}"); }
            catch (Exception ignored) {}
        }
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /** 7xxxxxxxxxx/8xxxxxxxxxx → +7 xxx xxx-xx-xx; остальное — просто с «+». */
    public static String prettyPhone(String raw) {
        if (raw == null) return null;
        // All non-digits are dropped first: "8 (123) 456-78-90" becomes 81234567890, which formats
        // as "+7 123 456-78-90". Input with no digits gives null.
        String d = raw.replaceAll("\\D", "");
        if (d.isEmpty()) return null;
        if (d.length() == 11 && (d.charAt(0) == '7' || d.charAt(0) == '8'))
            return "+7 " + d.substring(1, 4) + " " + d.substring(4, 7)
                    + "-" + d.substring(7, 9) + "-" + d.substring(9, 11);
        return "+" + d;
    }

    // ── Привязка номера ───────────────────────────────────────────────────────

    public static JSONObject phoneBindRequest(String phone) throws Exception {
        return Http.post("/api/public/auth/phone/request",
                new JSONObject().put("phone", phone), 30000);
    }

    /**
     * When code is null the request carries only phone and call_id.
     */
    public static JSONObject phoneBindCheck(String phone, Object callId, String code) throws Exception {
        JSONObject data = new JSONObject().put("phone", phone).put("call_id", callId);
        if (code != null) data.put("entered_code", code);
        return Http.post("/api/public/account/link-phone-check", data, 30000);
    }

    /** null при успехе, иначе сообщение сервера/фоллбек. */
    public static String phoneUnlink() {
        // Only ok true counts as success. A missing message gives the fixed text, and any
        // exception, including a network or parse failure, gives the no-connection text.
        try {
            JSONObject r = Http.post("/api/public/account/unlink-phone", new JSONObject(), 30000);
            if (r.optBoolean("ok")) return null;
            String m = r.optString("message");
            return m.isEmpty() ? "Не удалось отвязать номер" : m;
        } catch (Exception e) {
            return "Нет связи с сервером";
        }
    }

    // ── Почта ─────────────────────────────────────────────────────────────────

    public static JSONObject emailChangeRequest(String email) throws Exception {
        return Http.post("/api/public/account/email/change/start",
                new JSONObject().put("email", email), 30000);
    }

    public static JSONObject emailChangeCheck(String email, String code) throws Exception {
        return Http.post("/api/public/account/email/change/verify",
                new JSONObject().put("email", email).put("code", code), 30000);
    }

    /** null при успехе, иначе сообщение сервера/фоллбек. */
    public static String emailUnlink() {
        // Same contract as phoneUnlink: null only when ok is true.
        try {
            JSONObject r = Http.post("/api/public/account/unlink-email", new JSONObject(), 30000);
            if (r.optBoolean("ok")) return null;
            String m = r.optString("message");
            return m.isEmpty() ? "Не удалось отвязать почту" : m;
        } catch (Exception e) {
            return "Нет связи с сервером";
        }
    }

    // ── Сохранённая подписка (офлайн-кэш) ─────────────────────────────────────

    private static File savedFile(Context c) {
        // A fixed file name in the app's private files directory.
        return new File(c.getFilesDir(), "subscription.txt");
    }

    static void saveSubscription(Context c, String body) {
        try {
            // Overwrites the whole file; an IOException is dropped, so the previous body may
            // remain.
            Files.write(savedFile(c).toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    static String savedSubscription(Context c) {
        try {
            // Returns null when the file is missing or cannot be read.
            return new String(Files.readAllBytes(savedFile(c).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Checks existence only, so an empty file still counts as saved.
     */
    static boolean hasSavedSubscription(Context c) {
        return savedFile(c).exists();
    }

    static void clearSavedSubscription(Context c) {
        savedFile(c).delete();
        SubscriptionSync.forget(c);
    }

    // HWID, который Http.send передаёт при запросе подписки.
    private static final ThreadLocal<String> hwid = new ThreadLocal<>();

    /**
     * Sends no session cookie and returns the body only on HTTP 200.
     */
    public static String fetchSubscription(String url, String hwidValue) throws Exception {
        // The HWID is attached only to this request on this thread and cleared in finally, so
        // every other request goes without it.
        hwid.set(hwidValue);
        try {
            return http(url, null, null);
        } finally {
            hwid.remove();
        }
    }

    // ── API ───────────────────────────────────────────────────────────────────

    static Date parseDate(String s) {
        // Формы дат, которые отдаёт сайт; даты без зоны читаются как UTC.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd HH:mm:ss.SSSSSS",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        };
        // SimpleDateFormat's S counts milliseconds, so finer fractions are cut to three digits.
        s = s.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // Patterns are tried in order. SimpleDateFormat.parse accepts a match on a leading part of
        // the text, so the longer patterns come first; otherwise "yyyy-MM-dd" would match a
        // date-time string and drop its time.
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setLenient(false);
                // UTC applies only to strings without an offset; the XXX patterns take the offset
                // from the text.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s);
            } catch (Exception ignored) {}
        }
        // Null, also for an empty string, is read by isAlive as no expiry.
        return null;
    }

    private static String http(String url, String cookie, String body) throws Exception {
        // Passes the HWID set on this thread, which is null outside fetchSubscription, with a
        // 15000 timeout.
        Http.Reply r = Http.send(url, body, 15000, cookie, hwid.get());
        // Turning non-200 replies into exceptions lets callers handle HTTP errors and network
        // errors in the same catch block.
        if (r.code != 200) throw new Exception("HTTP " + r.code);
        return r.text;
    }
}
