/*
 * Runs a pronunciation practice dialog: the user holds a button to record a sentence or word, the
 * recording is sent for assessment, and the scores are shown with drill-down into weak words and
 * phonemes. The constructor pauses background playback, sets up the Engine, Capture and permission
 * hooks, and pushes the first Target onto history. Later calls rebuild the whole view through
 * render, driven by the state string "ready", "recording", "evaluating" or "result". Recording
 * runs from touch or accessibleRecord through beginRecording, the pulse loop and finishRecording
 * into assess, whose worker result is posted back to the main handler. The generation and
 * audioGeneration counters make stale async callbacks ignore themselves, and close releases
 * everything and may resume the paused playback.
 */
package com.tellanex.english;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tellanex.english.recitation.R;

final class PronunciationDialog {
    /**
     * CANCEL colours the hold button, gesture hint and status while a slide-up cancel is armed.
     * AMBER marks words and phonemes that need practice, and also notices.
     */
    static final int CANCEL = 0xFFA14D43, AMBER = 0xFFAA7438;
    /**
     * Request code passed to requestPermissions when the microphone permission is missing.
     */
    static final int MIC_PERMISSION = 41;

    /**
     * Hook for assessment and the local result cache. The constructor installs a version that
     * forwards each call to PronunciationClient. The default cachedEntry pairs a cached result
     * with its cached recording and returns null when there is no result.
     */
    interface Engine {
        JSONObject assess(File file, String text, boolean word) throws Exception;
        JSONObject cached(String text, boolean word);

        default PronunciationClient.CacheEntry cachedEntry(String text, boolean word) {
            JSONObject result = cached(text, word);
            return result == null ? null : new PronunciationClient.CacheEntry(result, cachedRecording(text, word));
        }

        File cachedRecording(String text, boolean word);
        void save(String text, boolean word, File recording, JSONObject result) throws Exception;
        default void cancel() { }
    }

    /**
     * Hook around one recording attempt: start, then either stop or cancel. The pulse loop polls
     * level to drive the waveform.
     */
    interface Capture {
        void start() throws Exception;
        PracticeRecorder.Recording stop() throws Exception;
        void cancel();
        float level();
    }

    /**
     * Builds a fresh Capture bound to the output file that beginRecording creates for each
     * attempt.
     */
    interface CaptureFactory { Capture create(File file); }

    /**
     * One entry in the navigation history. Text is trimmed and a null translation becomes empty.
     * result, recording and fromCache are a snapshot written by rememberTarget and read back by
     * restoreTarget and cancelCapture when the user navigates or cancels.
     */
    static final class Target {
        final String text, translation; final boolean word;
        JSONObject result; File recording; boolean fromCache;
        Target(String text, String translation, boolean word) {
            this.text = text.trim(); this.translation = translation == null ? "" : translation; this.word = word;
        }
    }

    /**
     * worker runs assessments and audioWorker fetches example speech. Each is single-threaded, so
     * jobs in each run one at a time, and close shuts both down.
     */
    final MainActivity activity; final Dialog dialog; final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ExecutorService audioWorker = Executors.newSingleThreadExecutor();
    final Deque<Target> history = new ArrayDeque<>();
    /**
     * Recording files created by beginRecording. deleteScratch removes only files in this set, so
     * recordings supplied by the engine cache are never deleted here.
     */
    final Set<File> scratch = new HashSet<>();
    /**
     * Kept in a field so that close removes the same Runnable instance it added to the app
     * listeners.
     */
    final Runnable playbackChanged = this::checkPlayback;
    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, for example when headphones disconnect, and stops
     * playback and any recording in progress.
     */
    final BroadcastReceiver noisy = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { interruptAudio(); } };
    /**
     * Snapshot of the background PlaybackService taken at open. revision is its controlRevision at
     * that moment, and resume records whether it was playing and was paused here. checkPlayback
     * and close compare against these values.
     */
    final PlaybackService original; final long revision; final boolean resume;
    final AudioManager manager; final AudioFocusRequest focus;
    /**
     * Assigned in the constructor. All assessment, recording and permission work goes through
     * these fields rather than calling the platform directly.
     */
    Engine engine; CaptureFactory captures; BooleanSupplier permissionGranted; Runnable requestPermission;
    LinearLayout root, content, bottom; TextView gesture, timer, status, activePhoneme; Button example, hold; Waveform waveform;
    /**
     * externalChanged latches once playback is changed from outside, and it blocks new recording
     * and playback. allowResume is cleared when that happens, when the playback timer expires, or
     * on destroy. focusHeld tracks whether audio focus was granted.
     */
    JSONObject result; File recording; boolean cancelArmed, fromCache, closed, registered, focusHeld, externalChanged, allowResume = true, destroying;
    /**
     * playingAudio is "" when idle, "mine", "example", or "phoneme:" followed by the symbol.
     * playAudio uses it to toggle playback off.
     */
    String state = "ready", notice = "", playingAudio = "";
    /**
     * pointer is -1 when no finger is tracked. onlyKept holds the recording stopped at the time
     * limit until release. started is the elapsedRealtime when recording began.
     */
    Future<?> pending, pendingAudio; PracticeRecorder.Recording onlyKept; Capture capture; int pointer = -1, generation, audioGeneration, phonemeColor, phonemeBackground; long started; float downY; MediaPlayer player;

    PronunciationDialog(MainActivity activity, String text, String translation, boolean word) {
        // Background playback is paused only if it was actually wanted, and that fact decides
        // whether close resumes it.
        this.activity = activity; original = PlaybackService.instance; resume = original != null && original.wanted; if (resume) original.pause();
        revision = original == null ? 0 : original.controlRevision;
        PronunciationClient client = new PronunciationClient(activity, activity.app.secrets);
        engine = new Engine() {
            public JSONObject assess(File file, String text, boolean word) throws Exception { return client.assess(file, text, word); }
            public JSONObject cached(String text, boolean word) { return client.cached(text, word); }
            public PronunciationClient.CacheEntry cachedEntry(String text, boolean word) { return client.cachedEntry(text, word); }
            public File cachedRecording(String text, boolean word) { return client.cachedRecording(text, word); }
            public void save(String text, boolean word, File recording, JSONObject result) throws Exception { client.save(text, word, recording, result); }
            public void cancel() { client.cancel(); }
        };
        captures = file -> {
            PracticeRecorder recorder = new PracticeRecorder(file);
            return new Capture() {
                public void start() throws Exception { recorder.start(); }
                public PracticeRecorder.Recording stop() throws Exception { return recorder.stop(); }
                public void cancel() { recorder.cancel(); }
                public float level() { return recorder.level(); }
            };
        };
        permissionGranted = () -> activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        requestPermission = () -> activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_PERMISSION);
        manager = activity.getSystemService(AudioManager.class);
        // Transient focus is shared by recording and playback. Any negative focus change, meaning
        // a loss, interrupts audio and recording, and the callback runs on the activity handler.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(WordDialog.attributes())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) interruptAudio(); }, activity.handler)
                .build();
        dialog = new Dialog(activity);
        // Every dismissal path ends in close, which returns at once after the first call because
        // of the closed flag.
        dialog.setOnDismissListener(d -> close());
        // Back is consumed on both key down and key up but acts only on up, so one press moves
        // back exactly one step.
        dialog.setOnKeyListener((d, key, event) -> { if (key != KeyEvent.KEYCODE_BACK) return false; if (event.getAction() == KeyEvent.ACTION_UP) back(); return true; });
        dialog.setCanceledOnTouchOutside(false);
        history.add(new Target(text, translation, word));
        // The cache lookup in restoreTarget can open the dialog directly in the result state.
        restoreTarget();
    }

    /**
     * The target on screen is always the last entry in history.
     */
    Target target() { return history.peekLast(); }
    /**
     * Every async callback checks this, so work that finishes after close, after activity
     * teardown, or after another dialog has replaced this one in activity.pronunciation does
     * nothing.
     */
    boolean alive() { return !closed && activity.pronunciation == this && !activity.isDestroyed() && !activity.isFinishing(); }

    /**
     * Content is rendered before the dialog is shown. The window is 20dp narrower than the screen,
     * capped at 560dp wide, and 90% of the screen height. The screen stays on during practice.
     */
    void show() {
        render(); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(20), activity.dp(560)), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9f));
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        activity.app.listeners.add(playbackChanged);
        // On API 33 and later the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Lets close unregister only a receiver that was actually registered.
        registered = true;
    }
    /**
     * Copies the working fields into the top Target, so returning to it later restores the same
     * result and recording.
     */
    void rememberTarget() { Target target = target(); target.result = result; target.recording = recording; target.fromCache = fromCache; }
    void restoreTarget() {
        Target target = target(); result = target.result; recording = target.recording; fromCache = target.fromCache;
        // Falls back to the engine cache only when the target has no remembered result. fromCache
        // is true only if the cache gave back a result.
        if (result == null) { PronunciationClient.CacheEntry saved = engine.cachedEntry(target.text, target.word); result = saved == null ? null : saved.result; recording = saved != null ? saved.recording : null; fromCache = result != null; }
        // Storing the snapshot right away means a later restore skips the cache lookup.
        state = result == null ? "ready" : "result"; notice = ""; rememberTarget();
    }
    /**
     * Opens a single-word drill-down. Work and audio are cancelled first so callbacks for the old
     * target are dropped, and the old target is snapshotted before the new one is pushed.
     */
    void showTarget(String text, String translation, boolean word) {
        if (!alive()) return;
        cancelWork(); stopAudio(); rememberTarget(); history.add(new Target(text, translation, word)); restoreTarget(); render();
    }
    /**
     * Pops one level and restores the previous target's snapshot. At the root level it dismisses
     * the dialog, which runs close.
     */
    void back() {
        if (history.size() > 1) { cancelWork(); stopAudio(); history.removeLast(); restoreTarget(); render(); }
        else dialog.dismiss();
    }

    TextView english(String value, int size) { TextView view = activity.text(value, size, 0xFF13232B); view.setTypeface(activity.getResources().getFont(R.font.inter_semibold)); return view; }

    /**
     * Builds a new view tree on each call and swaps it into the dialog. After it returns, fields
     * such as status, timer, hold, waveform and example point to the new views.
     */
    void render() {
        if (closed) return;
        root = activity.column(); root.setBackground(EchoUi.background()); EchoUi.round(activity, root); activity.padding(root, 20);
        LinearLayout head = activity.row(); TextView heading = activity.bold(target().word ? "单词跟读" : "句子跟读", 18, 0xFF13232B);
        LinearLayout title = activity.column(); title.addView(EchoUi.eyebrow(activity, "ECHO SPEAK")); title.addView(heading);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1)); UiIcon close = new UiIcon(activity, history.size() > 1 ? "back" : "close", 0xFF13232B);
        close.action(history.size() > 1 ? "返回句子跟读" : "关闭跟读", this::back); head.addView(close, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48))); root.addView(head);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); content = activity.column(); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.gap(content, 18); TextView reference = english(target().text, target().word ? 34 : 23); reference.setGravity(Gravity.CENTER);
        // In sentence mode with a result, weak words in the reference text become tappable links.
        if (result != null && !target().word) markWords(reference); content.addView(reference); activity.gap(content, 9);
        if (!target().translation.isEmpty()) { TextView chinese = activity.text(target().translation, 15, 0xFF7B8594); if (target().word) chinese.setGravity(Gravity.CENTER); content.addView(chinese); activity.gap(content, 10); }
        if (target().word) { TextView locale = activity.text("美式英语", 13, 0xFF7B8594); locale.setGravity(Gravity.CENTER); content.addView(locale); }
        // The result layout replaces the example button, waveform and status, which are shown only
        // in the ready, recording and evaluating states.
        if (state.equals("result") && result != null) renderResult();
        else { activity.gap(content, 22); example = activity.button("听示范", false, () -> playAudio(false)); example.setContentDescription("听跟读示范"); content.addView(example, new LinearLayout.LayoutParams(-1, activity.dp(48))); activity.gap(content, 20); waveform = new Waveform(); content.addView(waveform, new LinearLayout.LayoutParams(-1, activity.dp(52)));
            status = activity.text(state.equals("evaluating") ? "正在评测…" : "准备好后，按住下方按钮说话", 15, 0xFF0AB58E); status.setGravity(Gravity.CENTER); content.addView(LoadingUi.wrap(activity, status)); timer = activity.text("", 13, 0xFF7B8594); timer.setGravity(Gravity.CENTER); content.addView(timer);
            if (state.equals("evaluating")) { ProgressBar loading = LoadingUi.spinner(activity, "正在评测"); LinearLayout.LayoutParams progress = new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)); progress.gravity = Gravity.CENTER; progress.topMargin = activity.dp(18); content.addView(loading, progress); }
        }
        if (!notice.isEmpty()) { activity.gap(content, 14); content.addView(activity.text(notice, 14, AMBER)); }
        // Retry buttons appear only when a recording file still exists in the ready state next to
        // a notice, as after a failed assessment.
        if (state.equals("ready") && recording != null && recording.isFile() && !notice.isEmpty()) { activity.gap(content, 12); activity.addButton(content, "重新评测这段录音", false, this::assess); activity.gap(content, 8); activity.addButton(content, "听我的录音", false, () -> playAudio(true)); }

        bottom = activity.column(); activity.gap(bottom, 16); root.addView(bottom);
        // Cancelling goes back to the previous result if there was one, otherwise to ready.
        if (state.equals("evaluating")) activity.addButton(bottom, "取消评测", false, () -> { cancelWork(); state = result == null ? "ready" : "result"; notice = "已取消评测"; render(); });
        else if (state.equals("result")) {
            // "Read again" moves to ready without clearing result or recording, so cancelling the
            // next attempt restores this result.
            LinearLayout listen = activity.row(); Button sample = activity.button("听示范", false, () -> playAudio(false)), mine = activity.button("听我的", false, () -> playAudio(true)); mine.setEnabled(recording != null && recording.isFile()); activity.weights(listen, sample, mine); bottom.addView(listen); status = activity.text("", 12, 0xFF0AB58E); status.setGravity(Gravity.CENTER); bottom.addView(LoadingUi.wrap(activity, status)); activity.gap(bottom, 6); activity.addButton(bottom, "再读一次", true, () -> { stopAudio(); state = "ready"; notice = ""; render(); });
            // The label depends on the history depth and whether a word dialog is open, but every
            // variant calls back.
            activity.gap(bottom, 4); Button done = activity.button(history.size() > 1 ? "返回句子跟读" : activity.wordDialog != null ? "返回单词详情" : "返回阅读", false, this::back); done.setBackgroundColor(Color.TRANSPARENT); done.setElevation(0); done.setStateListAnimator(null); bottom.addView(done, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        } else {
            gesture = activity.text("按住说话，松开评测，上滑取消", 12, 0xFF7B8594); gesture.setGravity(Gravity.CENTER); bottom.addView(gesture); activity.gap(bottom, 8); hold = new HoldButton(); hold.setContentDescription("按住说话，松开评测，上滑取消"); hold.setTooltipText("按住录音；无障碍操作可双击开始、再次双击结束");
            bottom.addView(hold, new LinearLayout.LayoutParams(-1, activity.dp(60))); TextView note = activity.text("每次最多 29 秒", 11, 0xFF7B8594); note.setGravity(Gravity.CENTER); activity.gap(bottom, 6); bottom.addView(note);
        }
        // After a rebuild during recording, the timer, cancel colours and hints are applied again
        // to the new views.
        dialog.setContentView(root); if (state.equals("recording")) updateRecording();
    }

    /**
     * Raw touches go to touch for hold-to-talk. A click, such as an accessibility double-tap,
     * toggles recording through accessibleRecord instead.
     */
    final class HoldButton extends Button { HoldButton() { super(PronunciationDialog.this.activity); setText("按住说话"); setAllCaps(false); setTextSize(16); setTextColor(Color.WHITE); setBackground(PronunciationDialog.this.activity.shape(0xFF0AB58E, 14)); setPadding(PronunciationDialog.this.activity.dp(12), PronunciationDialog.this.activity.dp(7), PronunciationDialog.this.activity.dp(12), PronunciationDialog.this.activity.dp(7)); setMinHeight(PronunciationDialog.this.activity.dp(60)); setOnClickListener(view -> accessibleRecord()); }
        public boolean onTouchEvent(MotionEvent event) { return touch(this, event); }
        public boolean performClick() { super.performClick(); return true; }}
    /**
     * Draws 19 vertical bars 9dp apart. Outside recording every bar is 3dp tall. While recording,
     * the height is 3dp plus level times 36dp times a time-shifted sine factor, so a level of 0.5
     * at peak gives 21dp. Bars are redrawn when updateRecording invalidates the view.
     */
    final class Waveform extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); float level; int color = 0xFF0AB58E;
        Waveform() { super(PronunciationDialog.this.activity); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        protected void onDraw(Canvas canvas) {
            paint.setColor(color); paint.setStrokeWidth(PronunciationDialog.this.activity.dp(3)); paint.setStrokeCap(Paint.Cap.ROUND); float centreX = getWidth() / 2f, centreY = getHeight() / 2f;
            for (int index = -9; index <= 9; index++) {
                // The elapsedRealtime term moves the sine phase, so the bars ripple between pulse
                // ticks.
                float shape = (float) Math.abs(Math.sin(index * 1.27 + SystemClock.elapsedRealtime() / 140.0));
                float height = PronunciationDialog.this.activity.dp(3) + (PronunciationDialog.this.state.equals("recording") ? level : 0) * PronunciationDialog.this.activity.dp(36) * shape, x = centreX + index * PronunciationDialog.this.activity.dp(9);
                canvas.drawLine(x, centreY - height / 2f, x, centreY + height / 2f, paint);
            }
        }
    }

    /**
     * Always returns true so the button keeps getting the rest of the gesture. A second finger or
     * a system cancel aborts the recording.
     */
    boolean touch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops ancestor views from intercepting the move events that the slide-up cancel
                // relies on.
                pointer = event.getPointerId(0); downY = event.getRawY(); view.getParent().requestDisallowInterceptTouchEvent(true); beginRecording(); return true;
            case MotionEvent.ACTION_MOVE:
                // Uses raw Y, so the distance holds even if the button moves. With a density of 2,
                // dp(64) is 128px: moving from 900 to 800 is not armed, moving to 750 is armed,
                // and sliding back down disarms it.
                if (state.equals("recording") && pointer >= 0) { cancelArmed = downY - event.getRawY() > activity.dp(64); updateRecording(); }
                return true;
            case MotionEvent.ACTION_UP:
                pointer = -1; view.getParent().requestDisallowInterceptTouchEvent(false); if (state.equals("recording")) finishRecording(cancelArmed); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointer = -1; if (state.equals("recording")) finishRecording(true); return true;
            case MotionEvent.ACTION_CANCEL:
                pointer = -1; if (state.equals("recording")) finishRecording(true); return true;
            default: return true;
        }
    }
    /**
     * Tap-to-toggle alternative to holding, for accessibility use.
     */
    void accessibleRecord() { if (state.equals("recording")) finishRecording(false); else beginRecording(); }
    /**
     * Only updates the notice, so the user must press again to start recording.
     */
    void permissionResult(boolean granted) { if (!alive()) return; notice = granted ? "麦克风已允许，请重新按住说话。" : "未允许使用麦克风。可重试授权，或到系统设置中开启麦克风权限。"; render(); }

    void beginRecording() {
        if (!alive() || state.equals("recording") || state.equals("evaluating")) return;
        // Resetting pointer makes later move events ignore the gesture that triggered the
        // permission prompt.
        if (!permissionGranted.getAsBoolean()) { pointer = -1; requestPermission.run(); return; }
        if (externalChanged) { notice = "播放状态已改变，请关闭后重新进入跟读。"; render(); return; }
        // Bumping generation makes any assessment callback still in flight fail its valid check.
        stopAudio(); notice = ""; cancelArmed = false; onlyKept = null; generation++;
        // Focus is requested before any file is made. The output file joins scratch before capture
        // starts, so cancelCapture or close can delete it. recording and the state change only
        // after start succeeds, and posting pulse starts the 70 ms tick loop.
        try { if (!requestFocus()) throw new IOException("暂时无法使用麦克风，请稍后再试。"); File directory = new File(activity.getCacheDir(), "pronunciation-recording"); if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法准备录音文件，请检查可用空间。"); File output = new File(directory, UUID.randomUUID() + ".wav"); scratch.add(output); capture = captures.create(output); capture.start(); recording = output; state = "recording"; started = SystemClock.elapsedRealtime(); if (hold != null) { hold.setText("松开结束"); hold.setBackground(activity.shape(0xFF0AB58E, 14)); } if (example != null) example.setEnabled(false); activity.handler.post(pulse); updateRecording(); }
        catch (Exception exception) { cancelCapture(); notice = CloudClient.error(exception); render(); }
    }
    // At the 29 s limit the capture is stopped and kept until the finger is released.
    final Runnable pulse = new Runnable() { public void run() { if (closed || !state.equals("recording")) return; if (SystemClock.elapsedRealtime() - started >= 29000 && onlyKept == null) { try { onlyKept = capture.stop(); abandonFocus(); } catch (Exception exception) { cancelCapture(); notice = "录音未完成，请重新按住录音。"; render(); return; } } updateRecording(); activity.handler.postDelayed(this, 70); }};
    /**
     * Runs on each pulse tick and on each move event. The timer shows whole seconds capped at 29,
     * so 12.8 s shows 00:12. The waveform level drops to zero once the capture has stopped at the
     * limit.
     */
    void updateRecording() { if (hold == null || !state.equals("recording")) return; int color = cancelArmed ? CANCEL : 0xFF0AB58E; hold.setText(cancelArmed ? "松开取消" : "松开结束"); hold.setBackground(activity.shape(color, 14)); gesture.setText(cancelArmed ? "松开取消 · 滑回按钮继续录音" : "↑ 上滑取消"); gesture.setTextColor(color); status.setText(cancelArmed ? "松开手指，取消本次录音" : onlyKept != null ? "已录满 29 秒，松开评测或上滑取消" : "正在录音"); status.setTextColor(color); long seconds = Math.min(29, (SystemClock.elapsedRealtime() - started) / 1000); timer.setText(String.format(Locale.US, "00:%02d", seconds)); if (waveform != null) { waveform.level = capture != null && onlyKept == null ? capture.level() : 0f; waveform.color = color; waveform.invalidate(); } }

    /**
     * pulse is removed first so no tick runs after the capture has ended.
     */
    void finishRecording(boolean cancel) {
        if (!state.equals("recording")) return; activity.handler.removeCallbacks(pulse);
        if (cancel) { cancelCapture(); notice = "已取消录音"; render(); return; }
        // A recording already stopped at the limit is reused rather than stopped twice. capture
        // and onlyKept are cleared so the cancelCapture calls below do not touch the finished
        // recorder again.
        try { PracticeRecorder.Recording finished = onlyKept != null ? onlyKept : capture.stop(); capture = null; onlyKept = null; abandonFocus(); state = "ready";
            // Recordings under 350 ms, for example a quick tap, are discarded with a hint instead
            // of being assessed.
            if (finished.durationMs < 350) { cancelCapture(); notice = "录音太短，请按住读完后再松开。"; render(); return; }
            if (!finished.hasVoice) { cancelCapture(); notice = "没有录到清晰声音，请靠近麦克风再试一次。"; render(); return; }
            recording = finished.file; assess(); } catch (Exception exception) { cancelCapture(); notice = "录音未完成，请重新按住录音。"; render(); }
    }
    /**
     * Undoes one attempt. The recorder is cancelled and the kept or working file is deleted,
     * unless it is the recording already attached to the target. The fields then return to the
     * target snapshot, so a cancelled retake still shows the previous result.
     */
    void cancelCapture() { activity.handler.removeCallbacks(pulse); if (capture != null) { capture.cancel(); capture = null; } if (onlyKept != null) { deleteScratch(onlyKept.file); onlyKept = null; } Target target = target(); if (recording != null && !recording.equals(target.recording)) deleteScratch(recording); result = target.result; recording = target.recording; fromCache = target.fromCache; cancelArmed = false; state = result == null ? "ready" : "result"; abandonFocus(); }

    /**
     * requireLogin may defer the call and run assess again after sign-in. The guard against the
     * evaluating state stops double submission.
     */
    void assess() {
        if (!alive() || recording == null || !recording.isFile() || state.equals("evaluating")) return;
        if (activity.requireLogin(this::assess)) return;
        // The generation and target captured here are checked when the worker finishes.
        stopAudio(); Target target = target(); File file = recording; int current = ++generation; state = "evaluating"; result = null; notice = ""; render();
        pending = worker.submit(() -> {
            // Result handling runs on the main handler. If saving fails, the result still shows,
            // with a notice about the failed save.
            try { JSONObject value = engine.assess(file, target.text, target.word); activity.handler.post(() -> { if (!valid(current, target)) return; pending = null; result = value; fromCache = false; state = "result"; try { engine.save(target.text, target.word, file, value); } catch (Exception saveError) { notice = "本次结果已显示，但未能保存到本地：" + CloudClient.error(saveError); } rememberTarget(); render(); }); }
            catch (Exception error) { String message = CloudClient.error(error); activity.handler.post(() -> { if (!valid(current, target)) return; pending = null; state = "ready"; notice = message; render(); activity.authFailure(error, this::assess); }); }
        });
    }
    /**
     * A result applies only if the dialog is alive, no later generation started, the same target
     * is on top, and the state is still evaluating.
     */
    boolean valid(int current, Target target) { return alive() && current == generation && target() == target && state.equals("evaluating"); }
    /**
     * Bumping generation, interrupting the future and calling engine.cancel together make sure a
     * late result is ignored.
     */
    void cancelWork() { generation++; if (pending != null) { pending.cancel(true); pending = null; } engine.cancel(); cancelCapture(); }

    void renderResult() {
        // The ring uses accuracy for a word and the overall score for a sentence, with NaN when
        // the field is missing. The label says whether the result came from the cache.
        activity.gap(content, 22); EchoUi.ScoreRing ring = new EchoUi.ScoreRing(activity, result.optDouble(target().word ? "accuracy" : "score", Double.NaN)); LinearLayout.LayoutParams ringLayout = new LinearLayout.LayoutParams(activity.dp(138), activity.dp(138)); ringLayout.gravity = Gravity.CENTER; content.addView(ring, ringLayout); activity.gap(content, 10); TextView label = activity.text((fromCache ? "上次" : "本次") + (target().word ? "发音准确度" : "跟读"), 12, 0xFF7B8594); label.setGravity(Gravity.CENTER); content.addView(label);
        if (!target().word) { activity.gap(content, 16); LinearLayout scores = activity.row(); String[][] values = {{"准确", "accuracy"}, {"流利", "fluency"}, {"完整", "completeness"}}; for (String[] value : values) { TextView cell = activity.text(value[0] + "  " + score(result, value[1]), 14, 0xFF13232B); cell.setGravity(Gravity.CENTER); scores.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); } content.addView(scores); }

        // Shows at most five words. In sentence mode only words needing practice count, while in
        // word mode every entry is shown. The weak phoneme has the lowest accuracy, and a missing
        // accuracy counts as 100. Chips below 75 are amber, and chip width is max(48, 14 per
        // character) dp, so a 4-character symbol gets 56dp. Advice is chosen in order: omission,
        // insertion, weak phoneme, needsPractice, then praise.
        JSONArray words = result.optJSONArray("words"); if (words != null) { activity.gap(content, 22); content.addView(activity.bold(target().word ? "音素练习" : "重点练习", 15, 0xFF13232B)); activity.gap(content, 4); content.addView(activity.text("点击音素听发音", 12, 0xFF7B8594)); activity.gap(content, 8); int shown = 0; for (int index = 0; index < words.length() && shown < 5; index++) { JSONObject entry = words.optJSONObject(index); if (entry == null || !target().word && !needsPractice(entry)) continue; shown++; String word = entry.optString("word"); TextView link = english(word, 19); link.setTextColor(needsPractice(entry) ? AMBER : 0xFF0AB58E); if (!target().word) { link.setContentDescription("单独跟读：" + word); link.setOnClickListener(view -> showTarget(word, "", true)); link.setFocusable(true); content.addView(link); } JSONArray phonemes = entry.optJSONArray("phonemes"); JSONObject weak = null; if (phonemes != null) { HorizontalScrollView strip = new HorizontalScrollView(activity); strip.setHorizontalScrollBarEnabled(false); LinearLayout chips = activity.row(); for (int index2 = 0; index2 < phonemes.length(); index2++) { JSONObject phoneme = phonemes.optJSONObject(index2); if (phoneme == null) continue; if (weak == null || phoneme.optDouble("accuracy", 100) < weak.optDouble("accuracy", 100)) weak = phoneme; String symbol = phoneme.optString("symbol"); int color = phoneme.optDouble("accuracy", 100) < 75 ? AMBER : 0xFF0AB58E; TextView chip = activity.text(symbol, 19, color); chip.setGravity(Gravity.CENTER); chip.setBackground(activity.shape(color == AMBER ? 0xFFF6EBD9 : 0xFFE8F8F3, 22)); chip.setContentDescription("音素 " + symbol + "，准确度 " + score(phoneme, "accuracy")); chip.setContentDescription("音素 " + symbol + "，准确度 " + score(phoneme, "accuracy") + "，点击听发音"); chip.setFocusable(true); chip.setTooltipText("点击听 /" + symbol + "/ 发音"); chip.setOnClickListener(view -> playPhoneme(symbol, chip, color)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(activity.dp(Math.max(48, symbol.length() * 14)), activity.dp(48)); p.rightMargin = activity.dp(6); chips.addView(chip, p); } strip.addView(chips); content.addView(strip); } String advice; String error = entry.optString("error"); if (error.equals("Omission")) advice = "这次可能漏读了这个单词，可以再试一次。"; else if (error.equals("Insertion")) advice = "这次多读了这个单词，请对照原句练习。"; else if (weak != null && weak.optDouble("accuracy", 100) < 75) advice = "重点练习：" + weak.optString("symbol") + " 这个音。点击音素听发音，再读一次。"; else if (needsPractice(entry)) advice = "这个单词可以再清楚一些，点击单词可单独练习。"; else advice = "发音清晰，继续保持。"; activity.gap(content, 8); content.addView(activity.text(advice, 14, 0xFF7B8594)); activity.gap(content, 14); }
            // Reached only in sentence mode when no word needs practice, because word mode shows
            // every entry.
            if (shown == 0) content.addView(activity.text("这次没有明显需要单独练习的单词。", 14, 0xFF7B8594)); }
        activity.gap(content, 8); content.addView(activity.text("评分仅供练习参考", 11, 0xFF7B8594));
    }
    /**
     * Rounds finite values to whole numbers, so 86.5 becomes "87". A missing, NaN or infinite
     * value becomes a dash.
     */
    static String score(JSONObject value, String name) { return value.has(name) && Double.isFinite(value.optDouble(name, Double.NaN)) ? Long.toString(Math.round(value.optDouble(name))) : "—"; }
    /**
     * True when accuracy is below 75 (a missing value counts as 100) or when error is set to
     * anything other than "None". For example, accuracy 80 with a non-empty error other than
     * "None" still needs practice.
     */
    static boolean needsPractice(JSONObject value) { String error = value.optString("error"); return value.optDouble("accuracy", 100) < 75 || !error.isEmpty() && !error.equals("None"); }
    /**
     * Matches each regex token in the text against the words array, case-insensitively, searching
     * forward from the last match. Repeated words therefore pair up in order, and an unmatched
     * token does not advance the search.
     */
    void markWords(TextView view) {
        JSONArray words = result.optJSONArray("words"); if (words == null) return;
        SpannableString text = new SpannableString(target().text); Matcher matcher = WordDialog.WORD.matcher(target().text); int search = 0;
        while (matcher.find()) { String token = matcher.group(); JSONObject matched = null; for (int index = search; index < words.length(); index++) { JSONObject item = words.optJSONObject(index); if (item != null && item.optString("word").equalsIgnoreCase(token)) { matched = item; search = index + 1; break; } } if (matched == null || !needsPractice(matched)) continue;
            // Tapping a marked word opens it as a single-word drill-down.
            text.setSpan(new ClickableSpan() { public void onClick(View widget) { showTarget(token, "", true); } public void updateDrawState(TextPaint paint) { paint.setColor(AMBER); paint.setUnderlineText(true); }}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
        view.setText(text); view.setMovementMethod(LinkMovementMethod.getInstance()); view.setHighlightColor(0x18AA7438);
    }
    /**
     * The grant is recorded so abandonFocus releases focus only when it is actually held.
     */
    boolean requestFocus() { focusHeld = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; return focusHeld; }
    void abandonFocus() { if (focusHeld) { manager.abandonAudioFocusRequest(focus); focusHeld = false; } }
    /**
     * Tapping the same mode again stops it. The example voice is fetched on audioWorker through
     * the cloud speech call, and the file is handed back to the main thread to prepare.
     */
    void playAudio(boolean mine) {
        if (!alive() || state.equals("recording") || state.equals("evaluating")) return;
        String mode = mine ? "mine" : "example";
        if (playingAudio.equals(mode)) { stopAudio(); if (status != null) status.setText(""); return; }
        stopAudio(); if (externalChanged) { notice = "播放状态已改变，请重新进入跟读。"; render(); return; }
        // current is read after stopAudio has bumped audioGeneration, so only this request's
        // callbacks match it.
        int current = audioGeneration; Target target = target(); playingAudio = mode; if (status != null) status.setText(mine ? "正在准备录音…" : "正在准备示范…"); LoadingUi.busy(status, true); File own = recording;
        pendingAudio = audioWorker.submit(() -> { try { File source = mine ? own : activity.app.cloud.speech(target.text, false, activity.app.secrets.get("voice", "en-US-JennyNeural")); if (source == null || !source.isFile()) throw new IOException("录音已不可用，请重新跟读。"); activity.handler.post(() -> { if (alive() && current == audioGeneration && target() == target) prepareAudio(source, current); }); }
            catch (Exception error) { String message = CloudClient.error(error); activity.handler.post(() -> { if (alive() && current == audioGeneration) { stopAudio(); notice = message; render(); activity.authFailure(error, () -> playAudio(mine)); } }); } });
    }
    /**
     * Plays a bundled phoneme asset and highlights its chip. stopAudio restores the chip's saved
     * colours.
     */
    void playPhoneme(String symbol, TextView chip, int color) {
        if (!alive() || !state.equals("result")) return; stopAudio();
        if (externalChanged) { notice = "播放状态已改变，请重新进入跟读。"; render(); return; }
        if (PhonemeAudio.path(activity, symbol) == null) { if (status != null) status.setText("暂无这个音素的独立示范，请听完整单词。"); return; }
        playingAudio = "phoneme:" + symbol; activePhoneme = chip; phonemeColor = color; phonemeBackground = color == AMBER ? 0xFFF6EBD9 : 0xFFE8F8F3;
        chip.setSelected(true); chip.setTextColor(Color.WHITE); chip.setBackground(activity.shape(0xFF0AB58E, 22));
        if (status != null) status.setText("正在播放 /" + symbol + "/ 音素示范"); int current = audioGeneration;
        // try-with-resources closes the asset descriptor once setDataSource has taken it.
        // Preparation continues asynchronously in configureAudio.
        try (AssetFileDescriptor fd = PhonemeAudio.open(activity, symbol)) { player = new MediaPlayer(); player.setAudioAttributes(WordDialog.attributes()); player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()); configureAudio(player, current); }
        catch (Exception error) { stopAudio(); if (status != null) status.setText("音素示范暂时无法播放，请重试。"); }
    }
    void prepareAudio(File file, int current) { try { player = new MediaPlayer(); player.setAudioAttributes(WordDialog.attributes()); player.setDataSource(file.getAbsolutePath()); configureAudio(player, current); } catch (Exception error) { stopAudio(); notice = "音频无法播放，请重试。"; render(); } }
    /**
     * Preparation is asynchronous. Each listener compares current with audioGeneration and the
     * player field, so a stopped or replaced player cannot start or post notices. Focus is
     * requested only at start, and playback is abandoned if focus is refused.
     */
    void configureAudio(MediaPlayer target, int current) { try { target.setOnPreparedListener(value -> { if (!alive() || current != audioGeneration || player != value) return; if (!requestFocus()) { stopAudio(); notice = "暂时无法播放，请稍后再试。"; render(); return; } value.start(); LoadingUi.busy(status, false); if (status != null && !playingAudio.startsWith("phoneme:")) status.setText(playingAudio.equals("mine") ? "正在播放我的录音" : "正在播放示范"); }); target.setOnCompletionListener(value -> { if (current == audioGeneration) { stopAudio(); if (status != null) status.setText(""); } }); target.setOnErrorListener((value, what, extra) -> { if (current == audioGeneration) { stopAudio(); notice = "音频无法播放，请重试。"; render(); } return true; }); target.prepareAsync(); }
        catch (Exception error) { stopAudio(); notice = "音频无法播放，请重试。"; render(); } }
    /**
     * Safe to call when idle, and called at almost every transition. Bumping audioGeneration voids
     * pending callbacks, the fetch is interrupted, the player is released, and focus is released.
     */
    void stopAudio() { LoadingUi.busy(status, false); if (activePhoneme != null) { activePhoneme.setSelected(false); activePhoneme.setTextColor(phonemeColor); activePhoneme.setBackground(activity.shape(phonemeBackground, 22)); activePhoneme = null; } if (status != null) status.setText(""); audioGeneration++; if (pendingAudio != null) { pendingAudio.cancel(true); pendingAudio = null; } if (player != null) { player.release(); player = null; } playingAudio = ""; abandonFocus(); }
    /**
     * Interruptions also abort any recording, rolling back to the target snapshot.
     */
    void interruptAudio() { stopAudio(); if (state.equals("recording")) { cancelCapture(); notice = "录音被中断，请重新按住说话。"; render(); } }
    /**
     * Runs whenever the app's playback listeners fire. A different service instance, a changed
     * controlRevision, or playback wanted again all count as an outside change, which latches
     * once, cancels work and disables resume. Separately, if the original's timer has run out
     * while untouched, it is finished instead of resumed.
     */
    void checkPlayback() {
        if (!alive()) return; PlaybackService service = PlaybackService.instance;
        if ((service != original || service != null && (service.controlRevision != revision || service.wanted)) && !externalChanged) { externalChanged = true; allowResume = false; cancelWork(); stopAudio(); notice = "播放状态已改变，请关闭后重新进入跟读。"; render(); }
        if (original == null) return;
        if (service == original && original.deadline > 0 && original.remaining() == 0 && original.controlRevision == revision) { allowResume = false; original.finish(); }
    }
    /**
     * Abandons in-progress recording, assessment and audio but keeps the dialog open.
     */
    void suspend() { if (closed) return; cancelWork(); stopAudio(); notice = "已暂停本次练习，录音未提交。"; render(); }
    /**
     * Deletes a file only if this dialog created it, and removes it from the set so it is not
     * deleted twice.
     */
    void deleteScratch(File file) { if (file != null && scratch.remove(file)) file.delete(); }
    /**
     * Setting closed first makes alive false for all pending callbacks. scratch is copied before
     * iterating because deleteScratch removes from it. Playback resumes only if it is the same
     * service at the same revision with an article, its timer has not expired, and it was playing
     * at open, with no outside change and no destroy.
     */
    void close() {
        if (closed) return; closed = true; cancelWork(); stopAudio(); activity.app.listeners.remove(playbackChanged);
        if (registered) { activity.unregisterReceiver(noisy); registered = false; }
        worker.shutdownNow(); audioWorker.shutdownNow(); for (File file : new ArrayList<>(scratch)) deleteScratch(file);
        if (activity.pronunciation == this) activity.pronunciation = null;
        PlaybackService current = PlaybackService.instance;
        if (current == original && current != null && current.article != null && current.controlRevision == revision) {
            if (current.deadline > 0 && current.remaining() == 0) current.finish();
            else if (!destroying && allowResume && resume && !activity.isDestroyed() && !activity.isFinishing()) current.resume();
        }
        activity.refreshState();
    }
    /**
     * destroying blocks resume in close. The explicit close runs cleanup now even though the
     * dismiss listener also calls close, and whichever call runs second returns at the closed
     * check.
     */
    void destroy() { destroying = true; allowResume = false; if (dialog.isShowing()) dialog.dismiss(); close(); }
}
