/*
 * Excludes each package listed in the split_apps setting from the VPN by calling
 * addDisallowedApplication on the given builder. With no setting stored, the set is empty and the
 * builder is left untouched.
 */
package com.pritelix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import java.util.Collections;

// Приложения из настроек (split_apps) идут мимо туннеля.
final class SplitTunnel {

    private SplitTunnel() {}

    static void apply(VpnService.Builder builder, Context c) {
        PackageManager pm = c.getPackageManager();
        for (String pkg : c.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getStringSet("split_apps", Collections.emptySet())) {
            try {
                // Удалённое приложение пропускаем.
                pm.getApplicationInfo(pkg, 0);
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged, so one uninstalled app does not stop the rest
                // of the list.
                Log.w("Eclipse", "split tunnel: " + pkg + " is not installed");
            }
        }
    }
}
