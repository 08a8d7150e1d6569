/*
 * Main screen: shows account and tunnel state, starts or stops the VPN, holds the setting
 * switches, and runs the phone and email binding forms against the site. Every site or network
 * call runs on a new background thread and posts its text back to the UI thread with
 * runOnUiThread. While the screen is resumed, tick redraws the tunnel line once a second and the
 * service's uiVisible flag is set; onPause undoes both. statusText and prettyServer are static so
 * the quick tile and the widget show the same wording.
 */
package com.pritelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

// Главный экран: аккаунт, туннель, настройки, телефон и почта.
public class MainActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the VPN consent dialog apart from the device
     * unlock prompt.
     */
    private static final int REQ_VPN = 1;
    private static final int REQ_LOCK = 2;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every second. onResume starts it and onPause removes it, so the redraw runs
     * only while the screen is in front.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            showTunnel();
            ui.postDelayed(this, 1000);
        }
    };
    private TextView accountView, tunnelView, messageView;
    private Button signIn;
    private EditText phone, code, email;
    private Account account;
    /**
     * Set on the phone-request thread and read on the phone-check thread, hence volatile. It stays
     * null until a request reply carries a call_id.
     */
    private volatile Object callId;

    /** Имя сервера для показа: без флага в начале; null — пустая строка. */
    static String prettyServer(String name) {
        // A null name gives an empty string, so the status line never shows "null".
        if (name == null) return "";
        String s = name.trim();
        int i = 0;
        // A flag is a pair of regional indicator symbols, U+1F1E6 to U+1F1FF.
        while (i < s.length() && s.codePointAt(i) >= 0x1F1E6 && s.codePointAt(i) <= 0x1F1FF) {
            // Each regional symbol is a surrogate pair, so charCount is 2. For a flag followed by
            // " Germany", i ends at 4, and the final trim drops the leading space.
            i += Character.charCount(s.codePointAt(i));
        }
        return s.substring(i).trim();
    }

    // Состояние туннеля одной строкой (экран, плитка, виджет).
    static String statusText() {
        // Reads the status field the service shares statically. CONNECTED shows the cleaned server
        // name, so a null name shows as empty.
        switch (EclipseVpnService.status) {
            case CONNECTED: return prettyServer(EclipseVpnService.serverName);
            case CONNECTING: return "Подключение…";
            case BLOCKED: return "Kill Switch: интернет заблокирован";
            case FAILED: return "Не подключено";
            default: return "Отключено";
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        accountView = findViewById(R.id.account);
        tunnelView = findViewById(R.id.tunnel);
        messageView = findViewById(R.id.message);
        signIn = findViewById(R.id.sign_in);
        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        email = findViewById(R.id.email);

        findViewById(R.id.connect).setOnClickListener(v -> onConnect());
        signIn.setOnClickListener(v -> onSignIn());

        CheckBox auto = findViewById(R.id.auto_connect);
        auto.setChecked(AutoConnect.enabled(this));
        // Each switch saves its setting the moment it changes; nothing is written when the screen
        // closes.
        auto.setOnCheckedChangeListener((b, on) -> AutoConnect.setEnabled(this, on));
        CheckBox kill = findViewById(R.id.kill_switch);
        kill.setChecked(KillSwitch.enabled(this));
        kill.setOnCheckedChangeListener((b, on) -> KillSwitch.setEnabled(this, on));
        CheckBox hide = findViewById(R.id.hide_icon);
        hide.setChecked(EclipseVpnService.hideIcon(this));
        hide.setOnCheckedChangeListener((b, on) -> {
            EclipseVpnService.setHideIcon(this, on);
            // The service swaps the icon only while connected.
            if (EclipseVpnService.status == EclipseVpnService.Status.CONNECTED) {
                startService(new Intent(this, EclipseVpnService.class)
                        .setAction(EclipseVpnService.ACTION_ICON));
            }
        });
        CheckBox lock = findViewById(R.id.app_lock);
        // Where AppLock reports no lock available, the switch is hidden, but its stored value is
        // still loaded.
        lock.setVisibility(AppLock.available(this) ? View.VISIBLE : View.GONE);
        lock.setChecked(AppLock.enabled(this));
        lock.setOnCheckedChangeListener((b, on) -> AppLock.setEnabled(this, on));
        // The listener is attached before the dialog, so "Включить" only ticks the switch and the
        // listener turns the lock on. "Не сейчас" records that the offer was made.
        if (AppLock.shouldOffer(this)) {
            new AlertDialog.Builder(this)
                    .setMessage("Защитить приложение кодом или биометрией устройства?")
                    .setPositiveButton("Включить", (d, w) -> lock.setChecked(true))
                    .setNegativeButton("Не сейчас", (d, w) -> AppLock.markOffered(this))
                    .show();
        }

        findViewById(R.id.phone_request).setOnClickListener(v -> {
            String p = text(phone);
            if (p.isEmpty()) { say("Введите номер телефона"); return; }
            // The call id is stored inside the background task before the reply text is shown, so
            // a later check sends it.
            call(() -> {
                JSONObject r = Account.phoneBindRequest(p);
                callId = r.opt("call_id");
                return answer(r);
            });
        });
        findViewById(R.id.phone_check).setOnClickListener(v -> {
            String p = text(phone), c = text(code);
            if (p.isEmpty()) { say("Введите номер телефона"); return; }
            // An empty code field is sent as null rather than as an empty string.
            call(() -> answer(Account.phoneBindCheck(p, callId, c.isEmpty() ? null : c)));
        });
        findViewById(R.id.phone_unlink).setOnClickListener(v -> call(() -> {
            // A null result is shown as success; any other string is shown as it is.
            String m = Account.phoneUnlink();
            return m == null ? "Номер отвязан" : m;
        }));
        findViewById(R.id.email_request).setOnClickListener(v -> {
            String e = text(email);
            if (e.isEmpty()) { say("Введите почту"); return; }
            call(() -> answer(Account.emailChangeRequest(e)));
        });
        findViewById(R.id.email_check).setOnClickListener(v -> {
            String e = text(email), c = text(code);
            // Both the address and the code must be filled in before the check is sent.
            if (e.isEmpty() || c.isEmpty()) { say("Введите почту и код"); return; }
            call(() -> answer(Account.emailChangeCheck(e, c)));
        });
        findViewById(R.id.email_unlink).setOnClickListener(v -> call(() -> {
            String m = Account.emailUnlink();
            return m == null ? "Почта отвязана" : m;
        }));
        // A recreated screen has handled its intent already.
        if (state == null) handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an existing instance get the same handling as the one that created
        // it.
        handle(intent);
    }

    // Ссылка с QR телевизора или уведомление об обновлении.
    private void handle(Intent intent) {
        Uri link = intent.getData();
        // Any data URI is handed on as a string; TvPairTransfer decides whether it applies.
        if (link != null) TvPairTransfer.maybeSend(this, link.toString());
        if (intent.getBooleanExtra("install_update", false)) {
            // Runs as an interactive update (silent false), so after an earlier silent failure the
            // system installer opens.
            new Thread(() -> Updater.run(this, false), "update").start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two method references are the outcomes passed to AppLock.ask. onActivityResult
        // handles REQ_LOCK the same way: unlock, or finish the screen.
        if (AppLock.mustAsk(this)) AppLock.ask(this, REQ_LOCK, AppLock::unlock, this::finish);
        EclipseVpnService.uiVisible = true;
        EclipseVpnService.requestPing();
        // consumePending clears the request, so a requested retry starts only once, on the next
        // return to the screen.
        if (InstallFlow.consumePending(this)) {
            new Thread(() -> Updater.run(this, false), "update").start();
        }
        // Draws the tunnel line at once and schedules the next redraw one second later.
        tick.run();
        refresh();
    }

    @Override
    protected void onPause() {
        EclipseVpnService.uiVisible = false;
        // Without this the handler would keep redrawing a hidden screen.
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLock.left();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Connect runs only after consent is granted; a refusal does nothing.
        if (request == REQ_VPN && result == RESULT_OK) connect();
        if (request == REQ_LOCK) {
            // Any unlock result other than OK closes the screen.
            if (result == RESULT_OK) AppLock.unlock(); else finish();
        }
    }

    private void refresh() {
        new Thread(() -> {
            Account a = null;
            try {
                // On failure a stays null, and showAccount then shows the no-connection text.
                a = Account.load(null);
            } catch (Exception e) {
                Log.w("Eclipse", "account not loaded", e);
            }
            Account loaded = a;
            // The account is posted to the UI thread, and the subscription sync continues on this
            // thread without waiting for the post.
            runOnUiThread(() -> showAccount(loaded));
            SubscriptionSync.refreshIfDue(this);
        }, "account").start();
    }

    private void showAccount(Account a) {
        account = a;
        if (a == null) {
            accountView.setText("Нет связи с сервером");
            return;
        }
        // The same button signs in or out. onSignIn decides from the account stored here.
        signIn.setText(a.state == Account.State.LOGGED_OUT ? "Войти" : "Выйти");
        StringBuilder s = new StringBuilder();
        switch (a.state) {
            case LOGGED_OUT: s.append("Вы не вошли в аккаунт"); break;
            case NO_SUBSCRIPTION:
                s.append("Нет подписки");
                if (a.trialAvailable) s.append(", доступен пробный период");
                break;
            case EXPIRED: s.append("Подписка истекла"); break;
            default: s.append("Подписка активна");
        }
        if (a.tariff != null) s.append("\n").append(a.tariff);
        if (a.expires != null) {
            // A fixed day.month.year pattern with Locale.US keeps the date format and digits the
            // same on every device locale.
            s.append(" до ").append(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(a.expires));
        }
        if (a.devices != null) s.append("\nУстройства: ").append(a.devices);
        if (a.balance != null) s.append("\nБаланс: ").append(a.balance);
        if (a.phone != null) s.append("\nТелефон: ").append(Account.prettyPhone(a.phone));
        if (a.email != null) s.append("\nПочта: ").append(a.email);
        accountView.setText(s);
    }

    private void showTunnel() {
        String s = "VPN: " + statusText();
        if (EclipseVpnService.status == EclipseVpnService.Status.CONNECTED) {
            // Ping is shown only with a live tunnel.
            s += "\nПинг: " + EclipseVpnService.pingMs + " мс";
        }
        // Whenever the service has set an error, it is shown under any status.
        if (EclipseVpnService.lastError != null) s += "\n" + EclipseVpnService.lastError;
        tunnelView.setText(s);
    }

    private void onConnect() {
        // While the tunnel is held (connected, connecting or blocked), the button stops it
        // instead.
        if (VpnTile.active()) {
            startService(new Intent(this, EclipseVpnService.class)
                    .setAction(EclipseVpnService.ACTION_STOP));
            return;
        }
        // prepare returns null once consent has been given. Otherwise the system dialog opens, and
        // connect runs later from onActivityResult.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQ_VPN);
        else connect();
    }

    private void connect() {
        String body = Account.savedSubscription(this);
        // Connecting uses only the saved subscription copy, so it works offline but needs an
        // earlier sign-in and sync.
        if (body == null || body.trim().isEmpty()) {
            say("Нет сохранённой подписки: войдите в аккаунт");
            return;
        }
        say("Выбираем сервер…");
        new Thread(() -> {
            try {
                List<XrayConfig.Server> ranked =
                        EclipseVpnService.rank(this, XrayConfig.parseSubscription(body));
                if (ranked.isEmpty()) throw new Exception("Ни один сервер сейчас не отвечает");
                JSONObject rt = null;
                try {
                    // Routing is optional. If neither the site nor the cache yields a profile, rt
                    // stays null and targetsFor receives null, which the log describes as sending
                    // everything through the VPN.
                    rt = Routing.load(this, Routing.current(this), true);
                } catch (Exception e) {
                    Log.w("Eclipse", "routing unavailable, sending everything through VPN", e);
                }
                // The targets go into a static field of the service, so they are set before the
                // start intent is sent.
                EclipseVpnService.targets = EclipseVpnService.targetsFor(ranked, rt);
                startForegroundService(new Intent(this, EclipseVpnService.class)
                        .setAction(EclipseVpnService.ACTION_START));
                // Clears the "choosing a server" text; on failure the exception message replaces
                // it instead.
                runOnUiThread(() -> say(""));
            } catch (Exception e) {
                runOnUiThread(() -> say(e.getMessage()));
            }
        }, "connect").start();
    }

    private void onSignIn() {
        // With a signed-in account loaded, the button signs out: logout, drop the saved
        // subscription, then reload. A null account falls through to sign-in.
        if (account != null && account.state != Account.State.LOGGED_OUT) {
            new Thread(() -> {
                Account.logout();
                Account.clearSavedSubscription(this);
                refresh();
            }, "logout").start();
            return;
        }
        // Страница входа сайта сама ставит куки сессии.
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // JavaScript is on for the site's login page, and the plain WebViewClient keeps its
        // navigation inside the dialog.
        web.loadUrl(Account.SITE);
        new AlertDialog.Builder(this).setView(web).setOnDismissListener(d -> {
            // Flushing stores the cookies the page set before refresh reads them through
            // Http.sessionCookie.
            CookieManager.getInstance().flush();
            refresh();
        }).show();
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    // Ответ сайта: его сообщение или итог.
    private static String answer(JSONObject r) {
        String m = r.optString("message");
        // The site's message wins. Otherwise ok true gives "Готово", and anything else, including
        // a missing field, gives "Не удалось".
        return !m.isEmpty() ? m : r.optBoolean("ok") ? "Готово" : "Не удалось";
    }

    private void say(String text) {
        messageView.setText(text);
    }

    // Запрос к сайту в фоне, его итог — на экран.
    private void call(Callable<String> request) {
        new Thread(() -> {
            String text;
            try {
                text = request.call();
            } catch (Exception e) {
                // Every exception, network or JSON alike, is shown as the same no-connection text.
                text = "Нет связи с сервером";
            }
            String shown = text;
            runOnUiThread(() -> say(shown));
        }, "site").start();
    }
}
