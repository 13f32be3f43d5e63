package com.tellanex.english;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/** 牛津原词条：页面、插图和页面里的录音，存放在离线词典的 original_* 表中。 */
public final class OxfordOriginalStore {
    public final SQLiteDatabase db;

    public OxfordOriginalStore(SQLiteDatabase db) {
        this.db = db;
    }

    public static OxfordOriginalStore get(Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        return new OxfordOriginalStore(EchoUi.db(context));
    }

    /** A lexicon entry's page key is its headword; page() leads forms and phrases to their page. */
    public String forEntry(JSONObject entry) {
        return entry.optString("headword");
    }

    /** The source key of the page a key names (app) and the page's HTML bytes (client). */
    public WordbookDownloads page(String key) throws FileNotFoundException {
        try (Cursor cursor = db.rawQuery(
                "SELECT page.key,page.html FROM original_page alias JOIN original_page page "
                        + "ON page.key=alias.source WHERE alias.key=?", new String[] {key})) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException("原词条不存在：" + key);
            return new WordbookDownloads(
                    cursor.getString(0), cursor.getString(1).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int size; (size = in.read(buffer)) != -1; ) out.write(buffer, 0, size);
        return out.toByteArray();
    }

    /** Null when the name is not an illustration of the stored pages. */
    public OxfordOriginalResource resource(String name) throws IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT sha256,bytes,pack_sha256,pack_offset,pack_bytes,mime FROM original_resource "
                        + "WHERE name=?", new String[] {name})) {
            return cursor.moveToFirst() ? new OxfordOriginalResource(cursor) : null;
        }
    }

    /** Sounds linked only from the stored pages. */
    public OxfordAudioCache.Track audio(String name) throws IOException {
        try (Cursor cursor = db.rawQuery(
                "SELECT sha256,object_key,cloud_offset,bytes FROM original_audio WHERE name=?",
                new String[] {name})) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException("录音不存在：" + name);
            return new OxfordAudioCache.Track(
                    cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
        }
    }
}
