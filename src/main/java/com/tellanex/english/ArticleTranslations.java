/*
 * Translates stored articles one at a time on a single background thread, keeping per-article
 * status text in memory and "pending." and "error." entries in SharedPreferences so restore() can
 * resume unfinished work after a restart. enqueue() gives each run a fresh token in runs; the
 * worker acts only while its token is still current, so forget() supersedes an older run. Calling
 * restart() during an active run sets rerun, and the finishing run enqueues the article again.
 * Each state change bumps revision and calls app.emit() so observers refresh.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class ArticleTranslations {
    interface Translator { void translate(Article article, CloudClient.Progress progress) throws Exception; }
    final LumaApp app;
    final Translator translator;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final SharedPreferences prefs;
    /**
     * Article id to the status text shown while queued or running; a key here means pending(id) is
     * true.
     */
    final Map<String, String> active = new ConcurrentHashMap<>();
    /**
     * Ids the user asked for through request(); only these prompt for login when authentication
     * fails.
     */
    final Set<String> explicit = ConcurrentHashMap.newKeySet();
    final Set<String> rerun = ConcurrentHashMap.newKeySet();
    /**
     * Plain HashMap, read and written only inside synchronized methods or synchronized (this)
     * blocks.
     */
    final Map<String, Object> runs = new HashMap<>();
    final AtomicInteger revision = new AtomicInteger();
    ArticleTranslations(LumaApp app, Translator translator, String preferenceName) {
        this.app = app;
        this.translator = translator;
        prefs = app.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }
    void request(String id) { explicit.add(id); enqueue(id); }
    void restore() {
        for (String key : prefs.getAll().keySet()) {
            // substring(8) strips the eight-character "pending." prefix, e.g. "pending.a42"
            // enqueues "a42".
            if (key.startsWith("pending.") && prefs.getBoolean(key, false)) enqueue(key.substring(8));
        }
    }
    boolean pending(String id) { return active.containsKey(id); }
    String error(String id) { return prefs.getString("error." + id, ""); }
    String status(String id) {
        String running = active.get(id);
        // Live status wins; otherwise a saved error turns into a retry hint, and no error gives an
        // empty string.
        return running != null ? running : error(id).isEmpty() ? "" : "翻译未完成 · 点此重试";
    }
    void changed() { revision.incrementAndGet(); app.emit(); }
    synchronized void forget(String id) {
        runs.remove(id); active.remove(id); rerun.remove(id);
        prefs.edit().remove("pending." + id).remove("error." + id).apply(); changed();
    }
    synchronized void restart(String id) {
        if (app.store.get(id) == null) { forget(id); return; }
        // A second run cannot start while one is active, so the finishing run sees rerun and
        // enqueues again.
        if (active.containsKey(id)) rerun.add(id); else enqueue(id);
    }
    synchronized void enqueue(String id) {
        if (app.store.get(id) == null) { forget(id); return; }
        if (!app.auth.loggedIn()) {
            // Logged out: the pending flag stays set with a login message as the error, so
            // restore() can pick it up later.
            prefs.edit().putBoolean("pending." + id, true).putString("error." + id, "登录后继续翻译").apply(); changed(); return;
        }
        // putIfAbsent makes a duplicate enqueue a no-op while the article is queued or running.
        if (active.putIfAbsent(id, "等待自动翻译…") != null) return;
        Object run = new Object();
        runs.put(id, run);
        // commit() writes synchronously so a failed save is detected; in-memory state is rolled
        // back and the caller gets the exception.
        if (!prefs.edit().putBoolean("pending." + id, true).remove("error." + id).commit()) {
            active.remove(id); runs.remove(id); throw new IllegalStateException("无法保存翻译任务，请检查手机剩余空间后重试。");
        }
        changed();
        worker.execute(() -> {
            String error = ""; boolean loginNeeded = false;
            try {
                Article article;
                // Under the lock: stop if this run was superseded, and show running status only if
                // some sentences lack a translation.
                synchronized (this) { if (runs.get(id) != run) return; article = app.store.get(id); if (article != null && article.translated() != article.sentences.size()) { active.put(id, "正在生成中文翻译…"); changed(); } }
                // Returning here still runs finally, which clears the queued state; e.g. 12 of 12
                // sentences translated needs no call.
                if (article == null || article.translated() == article.sentences.size()) return;
                // Progress updates apply only while this run is current and the article still
                // exists.
                translator.translate(article, value -> { synchronized (this) { if (runs.get(id) == run && app.store.get(id) != null) { active.put(id, value); changed(); } } });
            } catch (Exception e) {
                loginNeeded = e instanceof AuthManager.Required;
                if (app.store.get(id) != null) error = CloudClient.error(e);
                // The login prompt is posted to the main thread and shown only for explicit
                // requests on a foreground activity; after login it calls request(id) again.
                if (loginNeeded && explicit.contains(id)) app.main.post(() -> { MainActivity activity = app.foreground; if (activity != null && app.store.get(id) != null) activity.requireLogin(() -> request(id)); });
            } finally {
                // Only the current run may finish the task; a superseded run leaves the state alone.
                synchronized (this) {
                    if (runs.get(id) == run) {
                        boolean requested = rerun.remove(id);
                        boolean exists = app.store.get(id) != null;
                        boolean again = requested && exists;
                        SharedPreferences.Editor saved = prefs.edit();
                        // The pending flag survives a rerun or a login failure so the work resumes
                        // later.
                        if (!again && !loginNeeded) saved.remove("pending." + id);
                        if (exists && !error.isEmpty() && !again) saved.putString("error." + id, error); else saved.remove("error." + id);
                        saved.apply(); explicit.remove(id); runs.remove(id); active.remove(id); changed();
                        // active was cleared just above, so this enqueue's putIfAbsent succeeds;
                        // the lock is reentrant.
                        if (again) enqueue(id);
                    }
                }
            }
        });
    }
}
