/*
 * JobScheduler service that runs two jobs through the same class. One is periodic, every six
 * hours: it refreshes the subscription and then checks for updates. The other is a one-shot
 * delayed job that tries auto-connect. Both require some network. onStartJob does the work on a
 * new thread and reports completion itself.
 */
package com.pritelix.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// Фоновое обслуживание: подписка и обновления раз в 6 часов; отложенное переподключение.
public class MaintenanceJob extends JobService {

    private static final int MAINTENANCE_ID = 1;
    private static final int RECONNECT_ID = 2;
    private static final long EVERY_MS = 6 * 60 * 60_000L;

    // Планирование с тем же id заменяет прежнюю задачу.
    static void schedule(Context c) {
        c.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(MAINTENANCE_ID, new ComponentName(c, MaintenanceJob.class))
                        .setPeriodic(EVERY_MS)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }

    /**
     * Has its own id, so a new reconnect replaces a pending one but leaves the periodic job alone.
     */
    static void scheduleReconnect(Context c, long delayMs) {
        c.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(RECONNECT_ID, new ComponentName(c, MaintenanceJob.class))
                        .setMinimumLatency(delayMs)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            // The job id tells which of the two jobs fired.
            if (params.getJobId() == RECONNECT_ID) {
                AutoConnect.tryStart(this);
            } else {
                SubscriptionSync.refreshIfDue(this);
                // silent true keeps this background run on the session install and never opens the
                // system installer.
                Updater.run(this, true);
            }
            // false asks for no retry; the periodic job repeats on its own schedule.
            jobFinished(params, false);
        }, "maintenance").start();
        // true tells the system the work goes on in the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule a job it stops early; the running thread is not
        // interrupted.
        return true;
    }
}
