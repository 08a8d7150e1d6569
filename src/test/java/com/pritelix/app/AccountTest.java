/*
 * Checks account loading, logout, unlink messages, subscription fetching and the account parsing
 * helpers against the local Site server. Before each test, cookies are wiped and a fresh Site is
 * started. Each test sets canned answers per path and calls Account's static methods. It then
 * checks both the returned values and the requests Site recorded: the query, the body and the hwid
 * header.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Site site;

    @Before
    public void setUp() throws Exception {
        // Clearing cookies keeps a session cookie left by an earlier test from making Account look
        // signed in.
        CookieManager.getInstance().removeAllCookies(null);
        // Site binds the fixed Account.SITE address, so each test needs its own instance and
        // tearDown must stop it.
        site = new Site();
    }

    @After
    public void tearDown() {
        site.close();
    }

    @Test
    public void loadsSignedInAccount() throws Exception {
        // An empty subscription body is enough here, because only the account endpoints are
        // checked.
        site.account("");
        Account a = Account.load(null);
        assertEquals(Account.State.ACTIVE, a.state);
        assertEquals("Основной", a.tariff);
        assertEquals("2 из 5", a.devices);
        assertEquals("150 ₽", a.balance);
        assertEquals(1, a.tariffs.length());
        // Site.account serves keys 1 and 2. These requests show that key 2, whose expiry is the
        // later one (2099), is the key whose tariffs and devices are queried.
        assertEquals("vpn_key_id=2", site.last("/api/tariffs").query);
        assertEquals("{\"key_id\":2}", site.last("/api/public/account/key/devices").body);
    }

    @Test
    public void loadFallsBack() throws Exception {
        // Keys, referral and key devices all fail with 500. The expected tariff and balance come
        // from the session answer, and the device count comes from /api/devices, keyed by the key
        // id as the string "7".
        site.account("").answer("/api/keys", 500, "{}").answer("/api/referral", 500, "{}")
                .answer("/api/public/account/key/devices", 500, "{}")
                .ok("/api/public/account/session", "{\"logged_in\":true,\"balance_human\":\"5 ₽\","
                        + "\"keys\":[{\"key_id\":7,\"display_name\":\"Из сессии\"}]}")
                .ok("/api/devices", "{\"keys\":{\"7\":{\"count\":1,\"max\":3}}}");
        Account a = Account.load(null);
        assertEquals("Из сессии", a.tariff);
        assertEquals("5 ₽", a.balance);
        assertEquals("1 из 3", a.devices);

        // Second pass: an empty keys list plus a session with no keys gives NO_SUBSCRIPTION, and
        // trialAvailable is read from the public tariffs answer.
        site.ok("/api/keys", "{\"keys\":[]}")
                .ok("/api/public/account/session", "{\"logged_in\":true}")
                .ok("/api/public/tariffs", "{\"trial_available\":true}");
        a = Account.load(null);
        assertEquals(Account.State.NO_SUBSCRIPTION, a.state);
        assertTrue(a.trialAvailable);

        // With no session cookie, load reports LOGGED_OUT without sending a single request.
        CookieManager.getInstance().removeAllCookies(null);
        site.requests.clear();
        assertEquals(Account.State.LOGGED_OUT, Account.load(null).state);
        assertTrue(site.requests.isEmpty());
    }

    @Test
    public void logoutClearsCookie() {
        site.account("");
        Account.logout();
        assertEquals(1, site.count("/api/public/account/logout"));
        assertNull(Http.sessionCookie());
    }

    @Test
    public void unlinkAnswers() throws Exception {
        site.ok("/api/public/account/unlink-phone", "{\"ok\":true}")
                .answer("/api/public/account/unlink-email", 403, "{\"ok\":false,\"message\":\"Нельзя\"}");
        // Success returns null, and a 403 with ok:false still returns its message.
        assertNull(Account.phoneUnlink());
        assertEquals("Нельзя", Account.emailUnlink());
        site.ok("/api/public/account/unlink-phone", "{\"ok\":false}");
        // ok:false with no message falls back to a fixed text.
        assertEquals("Не удалось отвязать номер", Account.phoneUnlink());
        // With the server stopped the call cannot connect, which gives the no-connection text.
        site.close();
        assertEquals("Нет связи с сервером", Account.emailUnlink());
    }

    @Test
    public void subscriptionSendsHwidOnce() throws Exception {
        site.ok("/sub", "vless://x");
        assertEquals("vless://x", Account.fetchSubscription(Account.SITE + "/sub", "dev-1"));
        assertEquals("dev-1", site.last("/sub").hwid);
        // A null device id sends no x-hwid header, so the recorded hwid is null.
        Account.fetchSubscription(Account.SITE + "/sub", null);
        assertNull(site.last("/sub").hwid);
    }

    @Test
    public void rules() throws Exception {
        Date now = Account.parseDate("2030-01-01");
        JSONArray keys = new JSONArray()
                .put(new JSONObject().put("key_id", 1).put("expires_at", "2031-01-01"))
                .put(new JSONObject().put("key_id", 2).put("expires_at", "2032-01-01"))
                .put(new JSONObject().put("key_id", 3).put("expires_at", "2029-01-01"));
        // Key 3 expired before now, so preferring it does not select it, and an empty array gives
        // -1.
        assertEquals(1, Account.pickKey(keys, null, now));
        assertEquals(2, Account.pickKey(keys, 3, now));
        assertEquals(-1, Account.pickKey(new JSONArray(), null, now));

        // fromApiKeys reshapes the /api/keys format. The dd.MM.yyyy date and HH:mm time become
        // "2030-02-01 13:45:00", a row with no name gets "Ключ #4" from its id, and
        // traffic.percent becomes traffic_percent.
        JSONObject row = Account.fromApiKeys(new JSONArray().put(new JSONObject().put("id", 4)
                .put("expiry", new JSONObject().put("date", "01.02.2030").put("time", "13:45"))
                .put("traffic", new JSONObject().put("percent", 40)))).getJSONObject(0);
        assertEquals("2030-02-01 13:45:00", row.getString("expires_at"));
        assertEquals("Ключ #4", row.getString("display_name"));
        assertEquals(40, row.getDouble("traffic_percent"), 0);

        // The ISO form with T and +00:00 and the form with a space parse to the same Date. Text
        // that cannot be parsed gives null.
        assertEquals(Account.parseDate("2030-02-01T13:45:00+00:00"), Account.parseDate("2030-02-01 13:45:00"));
        assertNull(Account.parseDate("вчера"));

        // For this 11-digit number the leading 8 becomes +7 with grouping. Other digits only gain
        // a plus sign, and text with no digits gives null.
        assertEquals("+7 123 456-78-90", Account.prettyPhone("8 (123) 456-78-90"));
        assertEquals("+380123", Account.prettyPhone("380123"));
        assertNull(Account.prettyPhone("---"));

        // The code is upper-cased and cut at the first character that is not a letter or digit, so
        // "ab-12" gives "AB".
        assertEquals("AB12", TvPairTransfer.extractCode(Account.SITE + "/tv-pair?code=ab12"));
        assertEquals("AB", TvPairTransfer.extractCode("x?code=ab-12"));
        assertNull(TvPairTransfer.extractCode("no code"));
    }
}
