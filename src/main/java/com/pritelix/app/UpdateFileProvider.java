/*
 * Exposes the single file update.apk from the app cache directory under the content URI that
 * apkUri builds. Every URI and mode passed to openFile lead to that same file, opened read-only,
 * and the row operations do nothing.
 */
package com.pritelix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the staged update APK to the package installer, opened read-only. */
public class UpdateFileProvider extends ContentProvider {
    /**
     * apkUri builds its URIs from this value, so they reach this provider only while it equals the
     * authority the provider is registered under.
     */
    static final String AUTHORITY = "com.pritelix.app.updatefile";

    static Uri apkUri() {
        return Uri.parse("content://" + AUTHORITY + "/update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode are ignored, so this file name must stay in step with the path that
        // apkUri produces.
        File file = new File(getContext().getCacheDir(), "update.apk");
        if (!file.exists()) throw new FileNotFoundException("update.apk");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // No rows are offered: query and insert return null, and delete and update report zero
        // changes.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
