/*
 * Drives the quick settings tile and the home screen widget under Robolectric by setting the VPN
 * service's shared static status, then checks what each one shows and which service action its
 * click starts. Both tests use the same static fields, so each one sets status itself before
 * acting.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TileWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the oldest service start from the shadow's queue, so successive calls match clicks in
     * order; with no recorded start, the call dereferences null and the test fails.
     */
    private String nextAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void tileConnectsAndDisconnects() {
        // A null prepare result means VPN consent is already given, so the click can go straight
        // to the service.
        ShadowVpnService.setPrepareResult(null);
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        VpnTile tile = Robolectric.buildService(VpnTile.class).create().get();
        tile.onClick();
        assertEquals(EclipseVpnService.ACTION_QUICK, nextAction());

        EclipseVpnService.status = EclipseVpnService.Status.CONNECTED;
        EclipseVpnService.serverName = "\uD83C\uDDE9\uD83C\uDDEA Berlin";
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // The label drops the part of serverName before the city name.
        assertEquals("Berlin", tile.getQsTile().getLabel());
        tile.onClick();
        assertEquals(EclipseVpnService.ACTION_STOP, nextAction());
    }

    @Test
    public void widgetShowsStateAndToggles() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(EclipseWidget.class, R.layout.widget);
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        EclipseWidget.updateAll(app);
        TextView state = widgets.getViewFor(id).findViewById(R.id.widget_state);
        assertEquals("Отключено", state.getText().toString());
        state.performClick();
        assertEquals(EclipseVpnService.ACTION_QUICK, nextAction());

        // Connecting counts as on, so a click now stops the service rather than starting it.
        EclipseVpnService.status = EclipseVpnService.Status.CONNECTING;
        EclipseWidget.updateAll(app);
        state = widgets.getViewFor(id).findViewById(R.id.widget_state);
        assertEquals("Подключение…", state.getText().toString());
        state.performClick();
        assertEquals(EclipseVpnService.ACTION_STOP, nextAction());
    }
}
