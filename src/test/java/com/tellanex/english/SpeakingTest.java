/*
 * Drives the reading-practice and lesson-question dialogs under Robolectric with synthetic
 * microphone input, and also checks the assessment client's WAV checks and the passage length
 * limit. tone builds sine audio at 16 samples per millisecond, with an optional silent window. say
 * feeds that audio to the recorder through ShadowAudioRecord while holding the dialog's button
 * down. texts flattens a dialog's visible text so assertions can match it. reader prepares a
 * signed-in activity with microphone permission and one stored article on the reader page, and
 * each UI test opens its dialog from that page's first row.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Pronunciation practice and lesson Q&A (jobs 18, 19); needs the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {
    /**
     * Count of samples handed to the recorder so far. It is volatile because the recording side
     * advances it while the test thread polls it in say.
     */
    static volatile int fed;

    /** ms of a 2800-RMS tone, with the samples from silentFrom to silentTo ms left silent. */
    static short[] tone(int ms, int silentFrom, int silentTo) {
        // Sixteen samples per millisecond means 16 kHz. tone(2200, 800, 1400) gives 35,200
        // samples, of which indexes 12,800 to 22,399 (600 ms) are zero. An amplitude of 4000 gives
        // an RMS of about 2828.
        short[] s = new short[ms * 16];
        for (int i = 0; i < s.length; i++) s[i] = i / 16 >= silentFrom && i / 16 < silentTo ? 0 : (short) (4000 * Math.sin(i * 0.2));
        return s;
    }

    /** Holds the button while the microphone hears the samples, then releases it. */
    static void say(View hold, short[] samples) {
        // Reset before the new source is installed, since fed is shared across calls; a second say
        // in one test would otherwise start past the end of its samples.
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, samples.length - fed);
                // Once every sample has been delivered, the source returns 0 after a 5 ms pause,
                // so a read loop that keeps polling until release does not spin.
                if (n == 0) java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
                System.arraycopy(samples, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The button is released only after all samples were read, so the recording holds the
        // whole tone rather than whatever arrived before the up event.
        Robo.until(() -> fed == samples.length);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static String texts(View v) {
        // Works depth-first: each TextView adds its text plus a newline, groups recurse over their
        // children, and other views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static MainActivity reader(String title, String body) throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        // Grants RECORD_AUDIO on the shadow application so the recording path finds the permission
        // already held.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The article id and page are set before render, which builds the reader for them.
        a.articleId = a.app.store.insert(title, body).id;
        a.page = "reader";
        a.render();
        return a;
    }

    @Test public void practiceScoresASentenceAndKeepsTheLastResult() throws Exception {
        MainActivity a = reader("Cats", "The cat sat on the warm mat today.");
        a.readerUi.rows.get(0).speak.performClick();
        PronunciationDialog d = a.pronunciation;
        // A 2.2 s take with a 600 ms silent stretch from 0.8 s to 1.4 s.
        say(d.hold, tone(2200, 800, 1400));
        Robo.until(() -> d.state.equals("result"));
        String shown = texts(d.content);
        // (?s) lets .* cross the newlines that texts inserts; the three score labels must appear
        // in this order, each followed by two spaces and a number.
        assertTrue(shown, shown.contains("本次跟读") && shown.matches("(?s).*准确  \\d+.*流利  \\d+.*完整  \\d+.*"));
        assertTrue(shown, shown.contains("这次可能漏读了这个单词"));
        boolean ring = false;
        for (int i = 0; i < d.content.getChildCount(); i++) ring |= d.content.getChildAt(i) instanceof EchoUi.ScoreRing;
        assertTrue(ring);
        d.dialog.dismiss();
        // Reopening the same sentence shows the kept result under the previous-attempt heading
        // instead of the current one.
        a.readerUi.rows.get(0).speak.performClick();
        assertTrue(texts(a.pronunciation.content).contains("上次跟读"));
    }

    @Test public void practiceRefusesShortAndSilentRecordings() throws Exception {
        MainActivity a = reader("Cats", "The cat sat.");
        a.readerUi.rows.get(0).speak.performClick();
        PronunciationDialog d = a.pronunciation;
        // A 200 ms tone is 3,200 samples with no silence, because the window from 0 to 0 is empty.
        say(d.hold, tone(200, 0, 0));
        assertEquals("录音太短，请按住读完后再松开。", d.notice);
        // A 1000 ms take that is entirely silent, because the window covers the whole take.
        say(d.hold, tone(1000, 0, 1000));
        assertEquals("没有录到清晰声音，请靠近麦克风再试一次。", d.notice);
    }

    @Test public void lessonTalkAsksHearsAnswersGivesHintsAndIsKept() throws Exception {
        MainActivity a = reader("Birds", "Birds sing in the morning. The sun is up.");
        a.readerUi.menu(a.readerUi.rows.get(0));
        // Invokes the second item of the row's popup menu directly through the menu item's invoke
        // method.
        ReflectionHelpers.callInstanceMethod(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1), "invoke");
        LessonQaDialog q = a.lessonQa;
        q.start.performClick();
        // Confirms the dialog that pressing start raises before the session begins.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.until(() -> q.ready && !q.responding);
        assertTrue(q.seenAudio);
        assertTrue(q.liveText.getText().toString().contains("What does the passage tell us about \"morning\"?"));
        say(q.hold, tone(1000, 0, 0));
        Robo.until(() -> !q.waitingCommit && !q.responding);
        JSONArray turns = q.record.getJSONArray("turns");
        // 1000 ms of tone is 16,000 samples, and the answer is recorded as a 1.0 second spoken
        // reply in the turn at index 1.
        assertEquals("（1.0 秒语音回答）", turns.getJSONObject(1).getString("text"));
        q.hint.performClick();
        Robo.until(() -> !q.responding);
        assertTrue(q.liveText.getText().toString().startsWith("Hint: look at the sentence that begins \"The sun is up.\""));
        q.end("练习已结束，文字记录已保留。");
        q.history();
        // One kept session is listed. Opening it, then pressing the negative and positive buttons
        // of the dialogs that follow, must leave no record stored for the article.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Robo.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Robo.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        q.close();
        assertTrue(q.store.list(a.articleId).isEmpty());
    }

    @Test public void assessmentChecksTheWavAndReadsFailedRecognition() throws Exception {
        PronunciationClient client = new PronunciationClient(RuntimeEnvironment.getApplication(), null, (wav, text, word) -> "{\"RecognitionStatus\":\"NoMatch\"}");
        File wav = File.createTempFile("take", ".wav");
        byte[] good = PracticeRecorder.header(3200);
        // A 44-byte header followed by the 3,200 data bytes it declares (zeros from copyOf's
        // padding), so the file is well formed and reaches the lambda's NoMatch reply.
        Files.write(wav.toPath(), java.util.Arrays.copyOf(good, 44 + 3200));
        assertEquals("没有识别到清晰的英文语音，请靠近麦克风重新录制。", failure(client, wav));
        // The data is 200 bytes short of the size the header declares.
        Files.write(wav.toPath(), java.util.Arrays.copyOf(good, 44 + 3000));
        assertEquals("录音文件不完整，请重新录制。", failure(client, wav));
        // Bytes 24 to 27 of a canonical WAV header hold the little-endian sample rate. This
        // rewrites good in place to 8000 Hz, so the next write carries the changed rate.
        java.nio.ByteBuffer.wrap(good).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(24, 8000);
        Files.write(wav.toPath(), java.util.Arrays.copyOf(good, 44 + 3200));
        assertEquals("录音格式不受支持，请使用 16 kHz 单声道 PCM 录音。", failure(client, wav));
    }

    static String failure(PronunciationClient client, File wav) {
        // Returns the message of whatever assess throws; a normal return fails the test.
        try { client.assess(wav, "hello", true); } catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void passageMustHaveTextWithinThirtyThousandCharacters() throws Exception {
        // Exactly 30,000 characters is accepted as the largest length.
        LessonQaProtocol.passage(new Article("a", "T", "x".repeat(30_000), 0, null));
        for (String body : new String[] {"  ", "x".repeat(30_001)}) {
            // fail() throws AssertionError, which this catch does not take, so a body that is
            // accepted still fails the test.
            try { LessonQaProtocol.passage(new Article("a", "T", body, 0, null)); fail(); } catch (IOException expected) { }
        }
    }
}
