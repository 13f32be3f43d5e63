/*
 * Holds two separate jobs behind one owner field: download() installs a wordbook's word index into
 * the wordbook database, and run() ends the signed-in session. Each method casts owner to its own
 * type, so calling the other one throws ClassCastException.
 */
package com.tellanex.english;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shared holder: owner is a WordbookDownloads for download() and a MainActivity for run().
public final class WordbookDownloadSource {
    public final Object owner;

    public WordbookDownloadSource(Object owner) {
        this.owner = owner;
    }

    public void download(JSONObject book, WordbookProgress progress) throws IOException, NoSuchAlgorithmException, JSONException {
        WordbookDownloads downloads = (WordbookDownloads) this.owner;
        // Rejects the book before any work unless contentKind is word-index, the id is 1 to 40
        // characters of lowercase letters, digits, underscore or hyphen, and wordCount is at least
        // 1. For example, the id "Core 1" fails because of its capital letter and space.
        if (!"word-index".equals(book.optString("contentKind")) || !book.getString("id").matches("[a-z0-9_-]{1,40}")
                || book.getInt("wordCount") < 1) {
            throw new IOException("词表索引格式错误");
        }
        // Progress is reported only at 0 and 100.
        progress.accept(0);
        LumaApp app = (LumaApp) downloads.app;
        SQLiteOpenHelper wordbooks = app.wordbooks;
        // The index is fetched before the transaction opens, so a failed fetch leaves the database
        // untouched.
        JSONArray index = EchoUi.index(app, book.getString("id"));
        SQLiteDatabase database = wordbooks.getWritableDatabase();
        // If writeIndex throws, endTransaction runs without setTransactionSuccessful, so every
        // write of this index is rolled back.
        database.beginTransaction();
        try {
            Store.writeIndex(database, book, index);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        progress.accept(100);
    }

    public void run() throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AuthManager auth = ((MainActivity) this.owner).app.auth;
        // Holding auth.lock keeps other threads that take that lock from changing the session
        // while it is being ended.
        synchronized (auth.lock) {
            AuthManager.Session session = auth.session;
            if (session != null) {
                // A session from a different server base is only cleared locally, with no logout
                // call.
                if (!session.base.equals(auth.base())) {
                    auth.clear();
                } else {
                    try {
                        auth.call("/v1/auth/logout", new JSONObject().put("refreshToken", session.refresh));
                    } finally {
                        auth.clear();
                    }
                }
            } else {
                auth.clear();
            }
        }
    }
}
