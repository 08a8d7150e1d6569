/*
 * Sets up process-wide hooks when the application starts. It schedules the maintenance job, then
 * registers a default-network callback. On each newly available network the callback tries
 * auto-connect. For a non-VPN network it also asks a connected tunnel for a health check, or asks
 * a blocked one to retry at once. A failed registration is only logged.
 */
package com.pritelix.app;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MaintenanceJob.schedule(this);
        try {
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Runs for every available network, including the VPN itself;
                            // AutoConnect's own checks decide whether to start.
                            AutoConnect.tryStart(App.this);
                            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                            NetworkCapabilities caps = cm == null ? null
                                    : cm.getNetworkCapabilities(network);
                            // Появление самой VPN-сети проверки не требует.
                            if (caps != null && caps.hasTransport(
                                    NetworkCapabilities.TRANSPORT_VPN)) return;
                            // The status is read once, so both branches compare the same value.
                            EclipseVpnService.Status status = EclipseVpnService.status;
                            if (status == EclipseVpnService.Status.CONNECTED) {
                                EclipseVpnService.requestHealthCheck();
                            } else if (status == EclipseVpnService.Status.BLOCKED) {
                                // Сеть появилась — повторяем подключение сразу.
                                EclipseVpnService.requestRetryNow();
                            }
                        }
                    });
        } catch (Exception e) {
            // Registration can fail, for example if the service is missing; the app keeps running
            // without network callbacks.
            Log.w("Eclipse", "network callback not registered: " + e.getClass().getSimpleName(), e);
        }
    }
}
