package com.tellanex.english;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Serves photo-import files (PhotoFiles) by name: the camera app writes its shot, the import reads it. */
public final class PhotoProvider extends ContentProvider {
    /**
     * The authority is the package name plus ".photos", so the URI reaches this provider only if
     * its declared authority has the same form.
     */
    static Uri uri(Context context, String name) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".photos")
                .appendPath(name).build();
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The mode string, such as "r" or "rw", is passed through parseMode. An
     * IllegalArgumentException, which parseMode raises for an unknown mode, is reported to the
     * caller as FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            return ParcelFileDescriptor.open(PhotoFiles.file(getContext(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        } catch (IllegalArgumentException invalid) { throw new FileNotFoundException(); }
    }

    /**
     * Every name reports JPEG, whatever the file holds.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    /**
     * Null instead of a cursor, so callers get no name or size columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
