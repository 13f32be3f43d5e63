/*
 * Stores acceptance of the legal terms in a private SharedPreferences file; acceptance counts only
 * while the stored revision equals REVISION, so changing REVISION asks every user again.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.SharedPreferences;

final class Consent {
    static final String REVISION = "2026-10-19-local-v2";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("legal_consent", Context.MODE_PRIVATE);
    }

    static boolean accepted(Context context) {
        return REVISION.equals(prefs(context).getString("revision", ""));
    }

    /**
     * commit writes synchronously and returns whether the save succeeded.
     */
    static boolean accept(Context context) {
        return prefs(context).edit()
                .putString("revision", REVISION)
                .putLong("acceptedAt", System.currentTimeMillis())
                .putInt("appVersionCode", 140)
                .commit();
    }
}
