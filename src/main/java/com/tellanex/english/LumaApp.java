/*
 * Holds the app-wide services and runs background work one job at a time. `initialize` builds the
 * stores, secrets, auth, cloud client and import/translation queues, and it runs only after
 * consent. `job` marks the app busy, runs the work on a single worker thread and clears the busy
 * state. It then tells listeners on the main thread and calls the success or failure callback. A
 * job that fails with `AuthManager.Required` can ask the foreground activity for a login, then run
 * again.
 */
package com.tellanex.english;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class LumaApp extends Application {
    /**
     * A single thread, so jobs and the legacy voice cleanup queued at startup never run at the
     * same time.
     */
    final ExecutorService jobs = Executors.newSingleThreadExecutor();
    final ExecutorService libraryJobs = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * `emit` copies this set before calling the listeners, so a listener can add or remove itself
     * while they are being called.
     */
    final Set<Runnable> listeners = new HashSet<>();
    Store store;
    Store wordbooks;
    Secrets secrets;
    AuthManager auth;
    CloudClient cloud;
    CoverArt covers;
    ArticleTranslations translations;
    PhotoImports imports;
    AppUpdates updates;
    String startupConfigError = "";
    boolean echoServiceVisible;
    MainActivity foreground;
    /**
     * Volatile because the worker thread writes these fields and other threads read them.
     */
    volatile boolean busy = false;
    volatile String progress = "";
    volatile String taskArticle = "";
    boolean initialized;

    @Override public void onCreate() {
        super.onCreate();
        // Without consent nothing is built here, and `initialize` must be called later, because it
        // throws until consent is recorded.
        if (Consent.accepted(this)) initialize();
    }

    synchronized void initialize() {
        // Synchronized and guarded by this flag, so repeated or concurrent calls build the
        // services only once.
        if (initialized) return;
        if (!Consent.accepted(this)) throw new IllegalStateException("User consent required");
        store = new Store(this, 0);
        wordbooks = new Store(this, 1);
        secrets = new Secrets(this);
        try {
            secrets.importBundled(this);
        } catch (Exception e) {
            // A failed bundled import does not stop startup; the message is kept for the UI to
            // show.
            startupConfigError = "内置配置导入失败，请重新启动应用或在设置中检查配置。";
        }
        updates = new AppUpdates(this);
        auth = new AuthManager(this, secrets);
        cloud = new CloudClient(this, secrets, store);
        covers = new CoverArt(this, 0);
        // `cloud` must exist before the queues that take its method references, and `translations`
        // before `imports`, which enqueues into it; both restore only after both exist.
        translations = new ArticleTranslations(this, cloud::translate, "article_translations");
        imports = new PhotoImports(this, store, cloud::recognize, translations::enqueue);
        translations.restore();
        imports.restore();
        jobs.execute(() -> LegacyVoiceCleanup.run(this));
        initialized = true;
    }

    /**
     * Posts to the main looper, so listeners always run on the UI thread whatever thread calls
     * this.
     */
    void emit() { main.post(() -> { for (Runnable r : new ArrayList<>(listeners)) r.run(); }); }

    void job(String articleId, Job job, Runnable success, Consumer<String> fail) {
        job(articleId, "正在处理…", job, success, fail);
    }

    void job(String articleId, String initialStatus, Job job, Runnable success, Consumer<String> fail) {
        // Only one job at a time: a second call fails at once with a busy message instead of being
        // queued.
        if (busy) { fail.accept("正在处理，请稍候"); return; }
        // Captured so a login retry is offered only if the same activity is still in front when
        // the job ends.
        MainActivity origin = foreground;
        busy = true; progress = initialStatus; taskArticle = articleId; emit();
        jobs.execute(() -> {
            String error = null;
            Exception cause = null;
            try { job.run(); } catch (Exception e) { cause = e; error = CloudClient.error(e); }
            // Cleared on the worker thread before posting, so `emit` reports the app as idle.
            busy = false; progress = ""; taskArticle = "";
            Exception failure = cause;
            String message = error;
            main.post(() -> {
                emit();
                if (message == null) success.run();
                else if (failure instanceof AuthManager.Required
                        && foreground != null && foreground == origin && !origin.isDestroyed()) {
                    Runnable retry = () -> job(articleId, initialStatus, job, success, fail);
                    // The retry calls `job` again with the same arguments; if the activity does
                    // not take the login request, the retry runs at once.
                    if (!foreground.requireLogin(retry)) retry.run();
                } else fail.accept(message);
            });
        });
    }

    interface Job { void run() throws Exception; }
}
