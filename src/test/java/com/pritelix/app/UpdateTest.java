/*
 * Checks the self-update path end to end: Updater asks the site for a version, downloads a newer
 * APK into the cache directory and hands it to the package installer, whose status answers reach
 * UpdateReceiver and InstallFlow. InstallFlow state links these steps, so one test runs them in
 * order on a single local Site. The other tests feed the receiver fake installer answers and read
 * the notification it posts, check how failure codes are classified, and read the staged file
 * through UpdateFileProvider.
 */
package com.pritelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The updater writes its download to this file and the provider serves it; the tests also read
     * and write it directly.
     */
    private final File apk = new File(app.getCacheDir(), "update.apk");

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        try (Site site = new Site()) {
            // A version code of 65 is not treated as newer, so the APK is never requested.
            site.ok("/api/public/app/version", "{\"version_code\":65}");
            Updater.run(app, true);
            assertEquals(0, site.count("/app.apk"));

            site.ok("/api/public/app/version", "{\"version_code\":66,\"url\":\"" + Account.SITE + "/app.apk\"}")
                    .ok("/app.apk", "APK");
            Updater.run(app, true);
            assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            // The installer's answer reaches UpdateReceiver, which ends the install.
            assertTrue(InstallFlow.running(app));
            shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
            // Running the main looper delivers the session result to the receiver; without this
            // step, running would still be true.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(InstallFlow.running(app));

            // After a silent failure the user's request opens the system installer.
            InstallFlow.markSilentFailed(app);
            Updater.run(app, false);
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(UpdateFileProvider.apkUri(), view.getData());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    /**
     * Builds the intent the installer would send, with a status, a message and an optional
     * confirmation intent. It delivers that intent to the receiver directly and returns
     * notification 72, or null when none is showing.
     */
    private Notification notice(int status, String message, Intent confirm) {
        Intent answer = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) answer.putExtra(Intent.EXTRA_INTENT, confirm);
        new UpdateReceiver().onReceive(app, answer);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(72);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void receiverFollowsTheInstaller() {
        Notification n = notice(PackageInstaller.STATUS_FAILURE_BLOCKED, "blocked", null);
        assertEquals("Play Protect блокирует установку", title(n));
        assertEquals(InstallFlow.describeFailure(PackageInstaller.STATUS_FAILURE_BLOCKED, "blocked"),
                n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Обновление не установилось", title(notice(PackageInstaller.STATUS_FAILURE_STORAGE, null, null)));
        // Success leaves no notification 72, which clears the one that the failure answers above
        // posted.
        assertNull(notice(PackageInstaller.STATUS_SUCCESS, null, null));

        // With a confirmation intent, the receiver starts it at once and leaves nothing pending.
        // Without one, it posts a ready notice and marks the install pending, which consumePending
        // then reports.
        notice(PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("confirm"));
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(InstallFlow.consumePending(app));
        assertEquals("Обновление готово", title(notice(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null)));
        assertTrue(InstallFlow.consumePending(app));
    }

    @Test
    public void failuresAreToldApart() {
        assertEquals(InstallFlow.Problem.INCOMPATIBLE,
                InstallFlow.problemForFailure(PackageInstaller.STATUS_FAILURE_CONFLICT, null));
        assertEquals(InstallFlow.Problem.OTHER,
                InstallFlow.problemForFailure(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        // A null message adds no parenthesised detail to the failure text.
        assertFalse(InstallFlow.describeFailure(PackageInstaller.STATUS_FAILURE, null).contains("("));
    }

    @Test
    public void providerServesTheStagedApkReadOnly() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class);
        // Until the file is staged, the provider has nothing to open.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(UpdateFileProvider.apkUri(), "r"));
        Files.write(apk.toPath(), "APK".getBytes());
        // Even when asked for rw, the descriptor allows reads but refuses writes.
        try (ParcelFileDescriptor fd = provider.openFile(UpdateFileProvider.apkUri(), "rw")) {
            assertEquals('A', new FileInputStream(fd.getFileDescriptor()).read());
            assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
        }
    }
}
