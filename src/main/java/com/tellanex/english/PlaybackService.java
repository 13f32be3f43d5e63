package com.tellanex.english;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;

import com.tellanex.english.recitation.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an article aloud in the foreground, or a playlist in order and looped: the whole-article
 * English track with its current sentence followed, or in bilingual mode each sentence's English
 * then Chinese cue. The sleep timer stops only at a cue boundary. Every change calls app.emit().
 */
public final class PlaybackService extends Service {
    static PlaybackService instance;
    /** Listening modes the reader's controls toggle; they hold for the next playback too. */
    static boolean chinese, repeat;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Runnable tick = this::tick;
    LumaApp app;
    Article article;
    String playlistId = "", status = "";
    boolean wanted;
    long controlRevision, deadline;
    int sentence, cue, generation;
    MediaPlayer player;
    WholeArticleAudio.Track track;

    static void start(Context context, String articleId, String playlistId, int sentence) {
        if (instance != null) instance.play(articleId, playlistId, sentence);
        else context.startForegroundService(new Intent(context, PlaybackService.class).putExtra("article", articleId)
                .putExtra("playlist", playlistId).putExtra("sentence", sentence));
    }

    @Override public void onCreate() {
        super.onCreate();
        app = (LumaApp) getApplication();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("playback", "文章朗读", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "playback").setSmallIcon(R.drawable.ic_echo_art)
                .setContentTitle("易扣每日英语 · 正在朗读").setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build());
        if (intent != null && intent.hasExtra("article"))
            play(intent.getStringExtra("article"), intent.getStringExtra("playlist"), intent.getIntExtra("sentence", 0));
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (instance == this) finish();
        worker.shutdownNow();
        super.onDestroy();
    }

    void play(String articleId, String playlist, int from) {
        article = app.store.get(articleId);
        playlistId = playlist == null ? "" : playlist;
        if (article == null || article.sentences.isEmpty()) { finish(); return; }
        wanted = true;
        jump(from);
    }

    /** Plays on from the given sentence; past the last one the article is done. */
    void jump(int index) {
        if (index >= article.sentences.size()) { cue = article.sentences.size() * 2 - 1; completed(); return; }
        sentence = Math.max(0, index);
        cue = sentence * 2;
        controlRevision++;
        begin();
    }

    void next() { jump(sentence + 1); }

    void begin() {
        int run = ++generation;
        Article current = article;
        String voice = app.secrets.get("voice", "en-US-JennyNeural");
        stopPlayer();
        if (chinese) {
            Sentence s = current.sentences.get(cue / 2);
            boolean zh = cue % 2 == 1;
            sentence = cue / 2;
            // The Chinese line is read from the store, where it may have arrived after play began;
            // a sentence without one yet has no Chinese cue.
            Article stored = zh ? app.store.get(current.id) : null;
            if (stored != null && sentence < stored.sentences.size()) s.zh = stored.sentences.get(sentence).zh;
            if (zh && s.zh.trim().isEmpty()) { completed(); return; }
            status = app.cloud.cached(zh ? s.zh : s.en, zh, voice) ? "" : "正在准备语音…";
            app.emit();
            worker.execute(() -> {
                try {
                    File file = app.cloud.speech(zh ? s.zh : s.en, zh, voice);
                    app.main.post(() -> { if (run == generation) open(file, 0); });
                } catch (Exception e) { app.main.post(() -> { if (run == generation) failed(e); }); }
            });
            return;
        }
        status = "正在准备整篇朗读…";
        app.emit();
        worker.execute(() -> {
            try {
                WholeArticleAudio.Track got = app.cloud.whole.get(current, voice,
                        text -> app.main.post(() -> { if (run == generation) { status = text; app.emit(); } }));
                app.main.post(() -> { if (run == generation) { track = got; open(got.file, (int) got.starts[got.slotFor(false, sentence)]); } });
            } catch (Exception e) { app.main.post(() -> { if (run == generation) failed(e); }); }
        });
    }

    void open(File file, int at) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(WordDialog.attributes());
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(p -> completed());
            player.prepare();
            player.seekTo(at);
            if (wanted) player.start();
            status = "";
            app.emit();
            tick();
        } catch (Exception e) { failed(e); }
    }

    /** Follows the English track's current sentence; the sleep timer ends it when a sentence ends. */
    void tick() {
        app.main.removeCallbacks(tick);
        if (player == null || chinese) return;
        int now = track.sentence(track.slot(player.getCurrentPosition()));
        if (now != sentence) {
            if (expired()) { finish(); return; }
            sentence = now;
            app.emit();
        }
        app.main.postDelayed(tick, 250);
    }

    void completed() {
        if (chinese) {
            int following = SentenceTools.nextCue(cue, article.sentences.size() * 2, true, deadline, SystemClock.elapsedRealtime());
            if (following < 0) { finish(); return; }
            // Back at cue 0 the article is done.
            if (following > 0) { cue = following; begin(); return; }
        } else if (expired()) { finish(); return; }
        Article after = following();
        if (after == null) { finish(); return; }
        article = after;
        jump(0);
    }

    /** The article to read next: the same one on repeat, else the playlist's next one, looped. */
    Article following() {
        if (repeat) return app.store.get(article.id);
        Playlist list = app.store.playlist(playlistId);
        if (list == null || list.articleIds.isEmpty()) return null;
        return app.store.get(list.articleIds.get((list.articleIds.indexOf(article.id) + 1) % list.articleIds.size()));
    }

    void failed(Exception e) {
        stopPlayer();
        wanted = false;
        status = CloudClient.error(e);
        controlRevision++;
        app.emit();
        // Audio not made yet needs a login; after it playback resumes.
        if (app.foreground != null) app.foreground.authFailure(e, this::resume);
    }

    void pause() {
        wanted = false;
        if (player != null && player.isPlaying()) player.pause();
        controlRevision++;
        app.emit();
    }

    void resume() {
        wanted = true;
        controlRevision++;
        if (player != null) { player.start(); tick(); } else if (article != null) begin();
        app.emit();
    }

    /** The language control: restarts the current sentence in the other mode. */
    void language() {
        chinese = !chinese;
        jump(sentence);
    }

    void sleep(int minutes) {
        deadline = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60_000L;
        controlRevision++;
        app.emit();
    }

    long remaining() { return Math.max(0, deadline - SystemClock.elapsedRealtime()); }

    boolean expired() { return deadline > 0 && remaining() == 0; }

    /** After a playlist or an article changed: a deleted article ends playback, a deleted list its loop. */
    void reconcilePlaylist() {
        if (article != null && app.store.get(article.id) == null) { finish(); return; }
        if (app.store.playlist(playlistId) == null) playlistId = "";
        app.emit();
    }

    void finish() {
        generation++;
        stopPlayer();
        wanted = false;
        article = null;
        deadline = 0;
        status = "";
        controlRevision++;
        if (instance == this) instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        app.emit();
    }

    void stopPlayer() {
        app.main.removeCallbacks(tick);
        if (player != null) player.release();
        player = null;
    }
}
