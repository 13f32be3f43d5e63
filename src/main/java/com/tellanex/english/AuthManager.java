/*
 * Holds the signed-in session and persists it under "session" in private preferences, stored as
 * the login reply JSON with the backend base added, and restores it in the constructor. login
 * posts phone, code and challenge id, then saves the reply. token hands out the access token, or
 * throws Required when nobody is signed in. A caller whose token was rejected passes it to
 * refresh, which under lock either returns a newer token or trades the refresh token for a new
 * session, clearing everything if that fails.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in session, kept in private preferences so it survives a restart. */
final class AuthManager {
    static final class Required extends IOException {
        Required() {
            super("请先登录，再使用这项云端功能。");
        }
    }

    /** The server's login reply plus the base URL it came from. */
    static final class Session {
        final String user, phone, base, access, refresh;

        Session(JSONObject json) throws JSONException {
            user = json.getString("user");
            phone = json.optString("phone");
            base = json.getString("base");
            access = json.getString("accessToken");
            refresh = json.getString("refreshToken");
        }
    }

    final Secrets secrets;
    final SharedPreferences prefs;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Object lock = new Object();
    /**
     * Replaced whole and never changed in place, so readers copy it to a local first; a concurrent
     * clear then cannot null it between the check and the use.
     */
    volatile Session session;

    AuthManager(LumaApp app, Secrets secrets) {
        this.secrets = secrets;
        prefs = app.getSharedPreferences("auth", Context.MODE_PRIVATE);
        try {
            String saved = prefs.getString("session", null);
            // Saved JSON that no longer parses or lacks a field is ignored, leaving the user
            // signed out.
            if (saved != null) session = new Session(new JSONObject(saved));
        } catch (JSONException ignored) {
        }
    }

    boolean loggedIn() {
        Session current = session;
        return current != null && !current.user.isEmpty();
    }

    String phone() {
        Session current = session;
        return current == null ? "" : current.phone;
    }

    String base() throws IOException, URISyntaxException {
        return BackendClient.validateUrl(secrets.get("backendUrl", ""));
    }

    String token() throws Required {
        Session current = session;
        if (current == null) throw new Required();
        return current.access;
    }

    /** Returns the newer token when another call already replaced the rejected one. */
    String refresh(String rejected) throws Required {
        synchronized (lock) {
            Session current = session;
            if (current == null) throw new Required();
            // A caller holding an older token gets the current one, so several rejected calls
            // cause only one refresh request.
            if (!current.access.equals(rejected)) return current.access;
            try {
                save(call("/v1/auth/refresh", new JSONObject().put("refreshToken", current.refresh)), current.base);
            } catch (Exception e) {
                // Any refresh failure ends the session, so later token calls throw Required
                // instead of reusing a dead refresh token.
                clear();
                throw new Required();
            }
            return session.access;
        }
    }

    void clear() {
        synchronized (lock) {
            session = null;
            prefs.edit().remove("session").commit();
        }
    }

    JSONObject call(String path, JSONObject body) throws IOException, URISyntaxException, JSONException {
        Request request = new Request.Builder().url(base() + path).post(BackendClient.body(body)).build();
        try (Response response = BackendClient.HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) throw BackendClient.status(response.code());
            return new JSONObject(response.body().string());
        }
    }

    void login(String phone, String code, String challengeId) throws IOException, URISyntaxException, JSONException {
        String base = base();
        save(call("/v1/auth/login", new JSONObject().put("phone", phone).put("code", code)
                .put("challengeId", challengeId)), base);
    }

    void save(JSONObject reply, String base) throws JSONException {
        // The Session is built first, so a reply missing a token throws before anything is
        // persisted; the stored reply includes base, which the constructor reads back.
        Session next = new Session(reply.put("base", base));
        synchronized (lock) {
            prefs.edit().putString("session", reply.toString()).commit();
            session = next;
        }
    }
}
