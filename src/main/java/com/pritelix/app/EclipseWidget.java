/*
 * Home-screen widget that shows the one-line tunnel status and, on tap, sends the VPN service a
 * stop or quick-connect action. onUpdate and any other caller of updateAll redraw every placed
 * instance at once with the same views.
 */
package com.pritelix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

// Виджет на главном экране: состояние туннеля, нажатие включает или отключает.
public class EclipseWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
    }

    static void updateAll(Context c) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(c, EclipseWidget.class));
        // With no widget placed, nothing is built or sent.
        if (ids.length == 0) return;
        // The action is chosen when the views are drawn, so a tap sends whatever was chosen at the
        // last redraw. The tunnel state at the moment of the tap does not change it.
        Intent click = new Intent(c, EclipseVpnService.class).setAction(VpnTile.active()
                ? EclipseVpnService.ACTION_STOP : EclipseVpnService.ACTION_QUICK);
        RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_state, MainActivity.statusText());
        // A foreground-service PendingIntent lets the tap launch the service while the app itself
        // is in the background.
        views.setOnClickPendingIntent(R.id.widget_state, PendingIntent.getForegroundService(c, 0,
                click, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(ids, views);
    }
}
