/*
 * Serves update package files from the cache folder app-updates through content URIs whose
 * authority is the package name plus ".updates". uri builds such a URI from a file name, and
 * openFile maps the last path segment back to that folder. Queries return null, and insert, delete
 * and update throw.
 */
package com.tellanex.english;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Lets the installer read a verified update APK from cache/app-updates/; read-only, reached by URI grant. */
public final class UpdateProvider extends ContentProvider {
    /**
     * Only the file name is appended, so openFile finds the file only if it lies directly inside
     * app-updates.
     */
    static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
                .appendPath(file.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name pattern allows no slash, so the path stays inside app-updates, and any mode
        // other than "r", such as "rw", is refused.
        if (!"r".equals(mode) || name == null || !name.matches("update-[a-f0-9]{64}\\.apk")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "app-updates"), name),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
