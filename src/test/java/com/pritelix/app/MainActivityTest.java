/*
 * Drives MainActivity end to end under Robolectric against the local Site. It covers the launch
 * text when signed out and signed in, the one-time app-lock offer, connecting after servers are
 * ranked, the phone and email linking forms, and opening a tv-pair link. Results arrive from
 * background work, so await idles the main looper on each poll until the screen or Site shows the
 * expected state.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Site site;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        // The static service state is reset, so a status or target list left by another test
        // cannot satisfy the waits.
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        EclipseVpnService.targets = java.util.Collections.emptyList();
        site = new Site();
    }

    @After
    public void tearDown() {
        site.close();
    }

    private void open(Intent intent) {
        // setup() runs the activity through resume, so the screen is shown and its first account
        // load has begun.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        VpnServiceTest.await(() -> {
            // Posted UI updates run only when the main looper is idled, so each poll drains the
            // looper before it checks.
            shadowOf(Looper.getMainLooper()).idle();
            return done.getAsBoolean();
        });
    }

    @Test
    public void launchShowsAccountAndTunnel() throws Exception {
        // No session cookie, so the signed-out text is expected.
        open(null);
        await(() -> text(R.id.account).startsWith("Вы не вошли"));
        assertEquals("Войти", text(R.id.sign_in));
        assertEquals("VPN: Отключено", text(R.id.tunnel));

        // Reopened after signing in: the account card shows the key with the later expiry,
        // 01.01.2099.
        site.account("");
        open(null);
        await(() -> text(R.id.account).startsWith("Подписка активна\nОсновной до 01.01.2099"));
        assertTrue(text(R.id.account).contains("Устройства: 2 из 5"));
        assertEquals("Выйти", text(R.id.sign_in));
    }

    @Test
    public void appLockIsOfferedOnce() {
        // A secure device lock is the condition that makes the offer appear.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Accepts the offer through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLock.enabled(app));
        assertFalse(AppLock.shouldOffer(app));
        // Back within the grace time: not asked again.
        controller.pause().stop().restart().start().resume();
        assertFalse(AppLock.mustAsk(app));
    }

    @Test
    public void connectRanksAndStarts() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // A listening socket gives the ranking one live server to measure.
        try (ServerSocket live = Site.answering()) {
            Account.saveSubscription(app, Site.vless("Live", live.getLocalPort()));
            open(null);
            screen.findViewById(R.id.connect).performClick();
            // A non-empty target list shows that connect has handed its ranked servers to the
            // service.
            await(() -> !EclipseVpnService.targets.isEmpty());
        }
        assertEquals("Live", EclipseVpnService.targets.get(0).name);
        Intent started = shadowOf(app).getNextStartedService();
        // The connect button uses ACTION_START, not the ACTION_QUICK used by auto-connect.
        assertEquals(EclipseVpnService.ACTION_START, started.getAction());
    }

    @Test
    public void phoneAndEmailAreSent() throws Exception {
        site.ok("/api/public/auth/phone/request", "{\"ok\":true,\"call_id\":\"c1\",\"message\":\"Ждите звонка\"}")
                .ok("/api/public/account/link-phone-check", "{\"ok\":true,\"message\":\"Номер привязан\"}")
                .ok("/api/public/account/email/change/start", "{\"ok\":true}")
                .answer("/api/public/account/email/change/verify", 400, "{\"ok\":false,\"message\":\"Неверный код\"}");
        open(null);
        // With the phone field empty, the request stops locally with a prompt and nothing is sent.
        screen.findViewById(R.id.phone_request).performClick();
        assertEquals("Введите номер телефона", text(R.id.message));
        assertEquals(0, site.count("/api/public/auth/phone/request"));

        ((EditText) screen.findViewById(R.id.phone)).setText("+79001234567");
        screen.findViewById(R.id.phone_request).performClick();
        await(() -> text(R.id.message).equals("Ждите звонка"));
        ((EditText) screen.findViewById(R.id.code)).setText("1234");
        screen.findViewById(R.id.phone_check).performClick();
        await(() -> text(R.id.message).equals("Номер привязан"));
        JSONObject check = new JSONObject(site.last("/api/public/account/link-phone-check").body);
        assertEquals("+79001234567", check.getString("phone"));
        assertEquals("c1", check.getString("call_id"));
        assertEquals("1234", check.getString("entered_code"));

        ((EditText) screen.findViewById(R.id.email)).setText("new@b.c");
        // The start answer carries no message, so the screen shows the default "Готово".
        screen.findViewById(R.id.email_request).performClick();
        await(() -> text(R.id.message).equals("Готово"));
        // No code is typed into the email form: the check reuses the code field's 1234 and shows
        // the message from the 400 answer.
        screen.findViewById(R.id.email_check).performClick();
        await(() -> text(R.id.message).equals("Неверный код"));
        assertEquals("{\"email\":\"new@b.c\",\"code\":\"1234\"}",
                site.last("/api/public/account/email/change/verify").body);
    }

    @Test
    public void tvPairLinkSendsTheSubscription() throws Exception {
        // The saved subscription is what the pairing sends.
        Account.saveSubscription(app, "vless://body");
        site.ok("/api/public/tv-pair/put", "{\"ok\":true}");
        // Opening the screen with a VIEW intent for the tv-pair link starts the transfer without
        // any click, and the code is upper-cased before it is sent.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(Account.SITE + "/tv-pair?code=ab12")));
        await(() -> site.count("/api/public/tv-pair/put") == 1);
        JSONObject sent = new JSONObject(site.last("/api/public/tv-pair/put").body);
        assertEquals("AB12", sent.getString("code"));
        assertEquals("vless://body", sent.getString("body"));
    }
}
