/*
 * Quick-settings tile that mirrors the tunnel status and toggles it. active() is the shared test,
 * also used by the main screen and the widget, for whether the service holds the tunnel. onClick
 * stops the tunnel, sends the user to the app for VPN consent, or starts a quick connect.
 */
package com.pritelix.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

// Плитка быстрых настроек: состояние туннеля, включение и отключение.
public class VpnTile extends TileService {

    // The tunnel is held while connected, connecting or blocked by the kill switch.
    static boolean active() {
        // The status is read once, so all three comparisons see the same value.
        EclipseVpnService.Status st = EclipseVpnService.status;
        return st == EclipseVpnService.Status.CONNECTED || st == EclipseVpnService.Status.CONNECTING
                || st == EclipseVpnService.Status.BLOCKED;
    }

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        // Refreshed each time the panel starts listening, so the tile shows the state at that
        // moment.
        tile.setState(active() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(MainActivity.statusText());
        tile.updateTile();
    }

    @Override
    public void onClick() {
        if (active()) {
            startService(new Intent(this, EclipseVpnService.class)
                    .setAction(EclipseVpnService.ACTION_STOP));
        } else if (VpnService.prepare(this) != null) {
            // Разрешение на VPN спрашивает только приложение.
            Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34, startActivityAndCollapse takes a PendingIntent; older versions use the
            // Intent form.
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(open);
            }
        } else {
            // Consent is already granted, so the service starts directly with the quick-connect
            // action.
            startForegroundService(new Intent(this, EclipseVpnService.class)
                    .setAction(EclipseVpnService.ACTION_QUICK));
        }
    }
}
