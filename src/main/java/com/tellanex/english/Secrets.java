/*
 * Keeps string settings in the private "secrets" preferences file. importBundled() reads the asset
 * default-settings.json and writes only keys not yet stored, so values already present survive.
 * put() saves with apply(), which does not wait, while importBundled() uses commit() and checks
 * its result.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

/** Settings kept in private preferences; the bundled defaults fill keys that are still unset. */
final class Secrets {
    final SharedPreferences delegate;

    Secrets(Context context) {
        delegate = context.getSharedPreferences("secrets", Context.MODE_PRIVATE);
    }

    String get(String key, String def) {
        return delegate.getString(key, def);
    }

    void put(String key, String value) {
        delegate.edit().putString(key, value).apply();
    }

    void importBundled(Context context) throws Exception {
        JSONObject bundled;
        try (InputStream input = context.getAssets().open("default-settings.json")) {
            // The \A delimiter makes the whole stream one token. An empty asset makes next()
            // throw.
            bundled = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
        }
        SharedPreferences.Editor editor = delegate.edit();
        for (Iterator<String> keys = bundled.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Existing keys are left alone, even if stored as empty.
            if (!delegate.contains(key)) editor.putString(key, bundled.getString(key));
        }
        // commit() writes synchronously and returns false on failure, which is raised as
        // IOException.
        if (!editor.commit()) throw new IOException("无法保存内置配置");
    }
}
