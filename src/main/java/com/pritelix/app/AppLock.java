/*
 * Locks the app behind the device's credential or biometrics. The app_lock and app_lock_offered
 * flags persist in the "settings" preferences. unlocked and leftAt live only in memory, so a new
 * process with the lock enabled always asks again. mustAsk combines these with a one-minute grace
 * period after leaving. ask shows the prompt and runs passed or refused.
 */
package com.pritelix.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

// Замок приложения на код или биометрию устройства.
final class AppLock {

    // Сколько после ухода из приложения не спрашивать снова.
    private static final long GRACE_MS = 60_000;

    /**
     * Process-wide and reset to false on process start.
     */
    private static boolean unlocked;
    private static long leftAt;

    private AppLock() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static boolean available(Context c) {
        // True only when the device has a PIN, pattern or password.
        return c.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("app_lock", false);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("app_lock", on).putBoolean("app_lock_offered", true).apply();
        // Turning the lock on counts as an unlock, so the user is not asked right away.
        unlocked = on;
    }

    static boolean shouldOffer(Context c) {
        // Offered once at most, and only on a secured device.
        return !prefs(c).getBoolean("app_lock_offered", false) && available(c);
    }

    static void markOffered(Context c) {
        prefs(c).edit().putBoolean("app_lock_offered", true).apply();
    }

    static boolean mustAsk(Context c) {
        if (!enabled(c) || !available(c)) return false;
        // For example, after unlock with left 30 seconds ago there is no prompt; after 61 seconds
        // it asks again.
        return !unlocked || System.currentTimeMillis() - leftAt > GRACE_MS;
    }

    static void left() {
        leftAt = System.currentTimeMillis();
    }

    static void unlock() {
        unlocked = true;
        leftAt = System.currentTimeMillis();
    }

    @SuppressWarnings("deprecation")
    private static void askCode(Activity a, int req, Runnable passed) {
        // Returns null when the device has no secure lock.
        Intent ask = a.getSystemService(KeyguardManager.class)
                .createConfirmDeviceCredentialIntent("Вход в ECLIPSE", null);
        if (ask == null) {
            // Защиты устройства нет — пускаем.
            passed.run();
        } else {
            // The result comes back to the activity's onActivityResult with req; passed is not run
            // here.
            a.startActivityForResult(ask, req);
        }
    }

    // Биометрия с запасным кодом устройства; до API 29 — сразу код.
    static void ask(Activity a, int req, Runnable passed, Runnable refused) {
        if (Build.VERSION.SDK_INT < 29) {
            askCode(a, req, passed);
            return;
        }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                .setTitle("Вход в ECLIPSE");
        // API 30 and later allow weak biometrics or the device credential. API 29 uses the older
        // credential flag.
        if (Build.VERSION.SDK_INT >= 30) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            b.setDeviceCredentialAllowed(true);
        }
        // Callbacks run on the main thread; the cancellation signal is never triggered here.
        b.build().authenticate(new CancellationSignal(), a.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult r) {
                        Log.i("Eclipse", "app lock passed");
                        passed.run();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence what) {
                        Log.w("Eclipse", "app lock error " + code + ": " + what);
                        // Only user or system cancellation runs refused.
                        if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            refused.run();
                        } else {
                            // Прочие ошибки биометрии — пробуем код устройства.
                            askCode(a, req, passed);
                        }
                    }
                });
    }
}
