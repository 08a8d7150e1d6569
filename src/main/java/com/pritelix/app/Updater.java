/*
 * Downloads and installs a newer APK published by the site. run compares the site's version_code
 * with the build, downloads into the cache dir, and then either opens the system installer or
 * streams the file into a PackageInstaller session. The system installer opens on an interactive
 * run after a silent failure. The session's outcome goes to UpdateReceiver. InstallFlow's stamp
 * blocks overlapping runs until finish or the 30-minute limit.
 */
package com.pritelix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

// Проверка обновления на сайте, загрузка APK и установка через PackageInstaller.
final class Updater {

    private Updater() {}

    // Runs on the caller's background thread; failures are only logged.
    static void run(Context c, boolean silent) {
        // Play store builds never update themselves, and an install still in flight stops this
        // run.
        if (BuildConfig.STORE_PLAY || InstallFlow.running(c)) return;
        try {
            Http.Reply r = Http.send(Account.SITE + "/api/public/app/version", null, 15000, null, null);
            if (r.code != 200) throw new Exception("HTTP " + r.code);
            JSONObject v = new JSONObject(r.text);
            // A missing version_code reads as 0 and so never triggers an update.
            if (v.optInt("version_code") <= BuildConfig.VERSION_CODE) return;
            // UpdateFileProvider serves this file.
            File apk = new File(c.getCacheDir(), "update.apk");
            try (InputStream in = new URL(v.getString("url")).openStream()) {
                // REPLACE_EXISTING overwrites the previous download, so only one file is kept.
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Only an interactive run takes this branch; background runs keep using the session
            // install.
            if (!silent && InstallFlow.silentFailed(c)) {
                // Тихая установка уже не удалась — открываем системный установщик.
                c.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(UpdateFileProvider.apkUri(),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // Stamped before the session is created, so a second run started meanwhile returns
            // early.
            InstallFlow.started(c);
            PackageInstaller installer = c.getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    Files.copy(apk.toPath(), out);
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // The installer's answers go to UpdateReceiver, which drives the rest.
                PendingIntent answer = PendingIntent.getBroadcast(c, 0,
                        new Intent(c, UpdateReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // commit returns at once and the result arrives later at UpdateReceiver; the start
                // stamp stays set meanwhile.
                session.commit(answer.getIntentSender());
            }
        } catch (Exception e) {
            // Any failure, such as a non-200 version reply or a download error, clears the stamp
            // but leaves the silent-failure flag as it was.
            InstallFlow.finish(c, false);
            Log.w("Eclipse", "update failed", e);
        }
    }
}
