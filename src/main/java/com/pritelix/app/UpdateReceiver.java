/*
 * Turns the package installer's result broadcast into one of three outcomes. Every branch first
 * calls InstallFlow.finish, with true only on success. A pending user action tries to open the
 * installer's confirmation screen and falls back to a notice. Any other status is treated as a
 * failure, and InstallFlow supplies the title choice and the text. All notices share one id, so a
 * newer notice replaces an older one, and a success removes it.
 */
package com.pritelix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.Icon;
import android.util.Log;

/**
 * Handles package-installer callbacks for our own update flow: success clears
 * the notice, a pending user action opens the confirmation, and other failures
 * post a notice describing the problem.
 */
public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "Eclipse";
    /**
     * Shared by installNotice and cancelNotice, so at most one install notice is shown at a time.
     */
    private static final int INSTALL_NOTICE_ID = 72;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // A broadcast without a status extra defaults to STATUS_FAILURE and takes the final
        // failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            InstallFlow.finish(context, true);
            cancelNotice(context);
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            InstallFlow.finish(context, false);
            // Mark the request so the confirmation can reopen when the user
            // returns to the app, in case starting it from here is blocked.
            InstallFlow.requestRetryOnReturn(context);
            // When the installer supplies no confirmation intent, the start attempt is skipped and
            // the notice below is posted instead.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    // A receiver's context has no activity task, so NEW_TASK is needed for the
                    // start to be accepted.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Foreground start worked — the confirmation is on screen,
                    // no return-launch needed.
                    InstallFlow.consumePending(context);
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "install confirmation blocked, falling back to a notification", e);
                }
            }
            // Reached when the confirmation intent is missing or its start threw. The retry
            // request set above stays in place.
            installNotice(context, "Обновление готово", "Нажмите и подтвердите установку");
        } else {
            InstallFlow.finish(context, false);
            InstallFlow.markSilentFailed(context);
            Log.w(TAG, "update not installed: " + message);
            // Only a BLOCKED problem gets the Play Protect title. Every other failure uses the
            // generic title with text from describeFailure.
            InstallFlow.Problem problem = InstallFlow.problemForFailure(status, message);
            String title = problem == InstallFlow.Problem.BLOCKED
                    ? "Play Protect блокирует установку"
                    : "Обновление не установилось";
            String text = InstallFlow.describeFailure(status, message);
            installNotice(context, title, text);
        }
    }

    // Posts a notification that deep-links into MainActivity to retry the install.
    private static void installNotice(Context context, String title, String text) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Calling this on every notice is harmless, because creating a channel whose id
            // already exists keeps that channel.
            manager.createNotificationChannel(new NotificationChannel(
                    "update", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
            // Deep-link into MainActivity with install_update set.
            PendingIntent open = PendingIntent.getActivity(context, 1,
                    new Intent(context, MainActivity.class)
                            .putExtra("install_update", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The tap and the retry button share one PendingIntent. Request code 1 with
            // FLAG_UPDATE_CURRENT reuses it across notices, refreshing its extras.
            Notification.Action retry = new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_tile),
                    "Повторить установку", open).build();
            // setAutoCancel clears the notice once tapped, and the fixed id overwrites any earlier
            // install notice.
            manager.notify(INSTALL_NOTICE_ID, new Notification.Builder(context, "update")
                    .setSmallIcon(R.drawable.ic_tile)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .addAction(retry)
                    .build());
        } catch (Exception e) {
            // Notification failures are only logged, so onReceive never throws from here.
            Log.w(TAG, "install notice failed", e);
        }
    }

    private static void cancelNotice(Context context) {
        try {
            context.getSystemService(NotificationManager.class).cancel(INSTALL_NOTICE_ID);
        } catch (Exception e) {
            Log.w(TAG, "install notice cancel failed", e);
        }
    }
}
