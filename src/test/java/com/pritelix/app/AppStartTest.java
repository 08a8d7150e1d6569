/*
 * Exercises the application's start-up work under Robolectric: the periodic upkeep job,
 * auto-connect when a network appears, the maintenance job that refreshes the subscription, and
 * auto-connect's arming and retry back-off. Tests act through shadows of the job scheduler, the
 * connectivity manager and VPN preparation. They then read back the pending jobs and the intents
 * of started services.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    @Test
    public void startSchedulesUpkeepAndAutoConnectsOnNewNetwork() {
        // status is static and shared between tests, so it is reset before the test relies on a
        // stopped tunnel.
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        assertTrue(app instanceof App);
        // Job 1 is expected to be scheduled as periodic already by application start, before any
        // test code runs.
        assertTrue(jobs.getPendingJob(1).isPeriodic());

        // A null prepare result means VPN permission is already granted.
        ShadowVpnService.setPrepareResult(null);
        Account.saveSubscription(app, Site.vless("A", 1));
        AutoConnect.setEnabled(app, true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Fires every registered network callback by hand, as if a network had just come up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EclipseVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(EclipseVpnService.ACTION_QUICK, started.getAction());
    }

    private void runMaintenance() throws InterruptedException {
        // Builds the job service and fakes JobParameters with id 1 through reflection. onStartJob
        // returning true means the work continues after it returns, so the helper polls until the
        // job reports itself finished.
        MaintenanceJob job = Robolectric.buildService(MaintenanceJob.class).create().get();
        JobParameters params = Shadow.newInstanceOf(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", 1);
        assertTrue(job.onStartJob(params));
        VpnServiceTest.await(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void maintenanceKeepsTheSubscriptionFresh() throws Exception {
        // Fixes ANDROID_ID so the test can check the hwid the subscription fetch sends.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        try (Site site = new Site()) {
            // The version endpoint is answered too, so that request does not get the 404 default.
            site.account("vless://body").ok("/api/public/app/version", "{\"version_code\":1}");
            runMaintenance();
            assertEquals("vless://body", Account.savedSubscription(app));
            assertEquals("device-1", site.last("/sub").hwid);
            // A second run while a subscription is saved does not contact the session endpoint
            // again.
            runMaintenance();
            assertEquals(1, site.count("/api/public/account/session"));
            // Once the saved copy is cleared, the third run fetches /sub again, which makes two
            // fetches in all.
            Account.clearSavedSubscription(app);
            runMaintenance();
            assertEquals(2, site.count("/sub"));
        }
    }

    @Test
    public void autoConnectRules() {
        ShadowVpnService.setPrepareResult(null);
        AutoConnect.setEnabled(app, true);
        // Not armed: no saved subscription when it was switched on.
        AutoConnect.tryStart(app);
        assertNull(shadowOf(app).getNextStartedService());
        Account.saveSubscription(app, Site.vless("A", 1));
        // Switching it on again after a subscription is saved is what arms it.
        AutoConnect.setEnabled(app, true);
        // A non-null prepare intent means VPN permission is still missing, so nothing starts.
        ShadowVpnService.setPrepareResult(new Intent());
        AutoConnect.tryStart(app);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        // Deleting the subscription file directly also blocks the start.
        app.getFileStreamPath("subscription.txt").delete();
        AutoConnect.tryStart(app);
        assertNull(shadowOf(app).getNextStartedService());

        // The n-th failure waits retryDelay(n), the interval tryStart itself then demands.
        for (int minutes : new int[] {2, 4, 8, 15, 15}) {
            // The delays double from 2 minutes and stop at 15: 2, 4, 8, then 15 where 16 would
            // follow, and 15 again.
            AutoConnect.scheduleRetry(app);
            JobInfo retry = jobs.getPendingJob(2);
            assertEquals(minutes * 60_000L, retry.getMinLatencyMillis());
        }
        // Only a connection resets the count: a start that fails again waits longer.
        AutoConnect.connected(app);
        Account.saveSubscription(app, Site.vless("A", 1));
        AutoConnect.scheduleRetry(app);
        // Zeroing auto_last removes the required wait since the last attempt, so tryStart may
        // start at once.
        app.getSharedPreferences("settings", 0).edit().putLong("auto_last", 0).apply();
        AutoConnect.tryStart(app);
        assertNotNull(shadowOf(app).getNextStartedService());
        // After connected() and one failure, this is the second failure, so it waits 4 minutes.
        AutoConnect.scheduleRetry(app);
        assertEquals(4 * 60_000L, jobs.getPendingJob(2).getMinLatencyMillis());
    }
}
