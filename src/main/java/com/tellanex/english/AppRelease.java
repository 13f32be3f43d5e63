package com.tellanex.english;

import java.io.IOException;

import org.json.JSONObject;

/** One release of the public channel, as GET /v1/app-update announces it. */
public final class AppRelease {
    /** code: the release's version code; minimum: the lowest version code still served (above 140 = mandatory). */
    public final int code, minimum;
    public final String version, notes;
    /** size in bytes; certificate and sha256 are lowercase SHA-256 hex of the signer and of the APK. */
    public final long size;
    public final String certificate, sha256, url;

    public AppRelease(String packageName, JSONObject json) throws Exception {
        code = json.getInt("code");
        minimum = json.optInt("minimum", 0);
        version = json.getString("version");
        notes = json.optString("notes", "");
        size = json.getLong("size");
        certificate = json.getString("certificate");
        sha256 = json.getString("sha256");
        url = json.getString("url");
        if (!packageName.equals(json.getString("package")) || size <= 0 || !certificate.matches("[a-f0-9]{64}")
                || !sha256.matches("[a-f0-9]{64}") || !url.startsWith("https://"))
            throw new IOException("更新信息无效，已停止更新。");
    }
}
