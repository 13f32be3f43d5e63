/*
 * Tests the reader's translations and word lookup, playback in PlaybackService, whole-article
 * audio caching, cue stepping and playlists. PlaybackService keeps static state (repeat, chinese,
 * instance), and media() resets it before each test. Tests start playback from the UI and then
 * start the requested service by hand with service(a). advance moves player time forward until
 * playback reaches the expected point.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Reader, article playback and playlists (jobs 8, 9, 10); needs the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The repeat and bilingual flags and the live instance are static, so without this reset one
     * test's settings or service would carry into the next.
     */
    @Before public void media() {
        // Robolectric's MediaPlayer plays nothing: every file "lasts" 8 s of the looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        PlaybackService.repeat = PlaybackService.chinese = false;
        PlaybackService.instance = null;
    }

    /** Starts the service the reader asked for, as the system would. */
    static PlaybackService service(MainActivity a) {
        // Robolectric records startService calls without running them, so the service is built and
        // started here from the recorded intent.
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        // The test reads the service through the static instance, which the created service sets.
        return PlaybackService.instance;
    }

    /** Lets a second of player time pass per round until the condition holds. */
    static void advance(java.util.function.BooleanSupplier condition) {
        // Each round moves the main looper clock one second, so a file that lasts 8 s ends after
        // about eight rounds. Robo.until still stops after ten seconds of real time.
        Robo.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return condition.getAsBoolean(); });
    }

    @Test public void readerTranslatesAndLooksUpWords() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        a.app.store.insert("Cats", "I like cats. They are small.");
        a.render();
        // Waits for the first card to be bound to its article before clicking it.
        Robo.until(() -> a.homeUi.list.loaded && !a.homeUi.list.holders.isEmpty() && a.homeUi.list.holders.iterator().next().article != null);
        a.homeUi.list.holders.iterator().next().card.performClick();
        assertEquals("reader", a.page);
        SentenceRow row = a.readerUi.rows.get(0);
        assertEquals("I like cats.", row.en.getText().toString());
        // The test waits for the second row's Chinese text before reading the first row's.
        Robo.until(() -> a.readerUi.rows.get(1).zh.getText().length() > 0);
        assertEquals("〔逐词〕我喜欢猫。", row.zh.getText().toString());
        assertEquals(View.VISIBLE, row.speak.getVisibility());
        Spanned text = (Spanned) row.en.getText();
        // Clicking the third clickable span of the English text must open the word dialog.
        text.getSpans(0, text.length(), ClickableSpan.class)[2].onClick(row.en);
        assertTrue(a.wordDialog.dialog.isShowing());
    }

    @Test public void playbackFollowsPausesResumesAndSleeps() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        a.articleId = a.app.store.insert("Birds", "Birds sing. The sun is up. We go out.").id;
        a.page = "reader";
        a.render();
        a.readerUi.play.performClick();
        PlaybackService p = service(a);
        Robo.until(() -> p.player != null);
        // After about one 8 s file the service moves on to sentence 1, and the reader's current
        // row follows it.
        advance(() -> p.sentence == 1);
        assertEquals(1, a.readerUi.current);
        a.readerUi.play.performClick();
        // Both parts must be false: the service no longer wants playback and the player has
        // stopped.
        assertFalse(p.wanted || p.player.isPlaying());
        a.readerUi.play.performClick();
        assertTrue(p.player.isPlaying());
        // On repeat only the sleep timer ends playback, and only when a sentence ends.
        PlaybackService.repeat = true;
        // With repeat on, the last sentence does not end playback. The sleep timer ends it when a
        // sentence finishes, after which the instance is cleared and remaining() is 0.
        p.sleep(1);
        advance(() -> PlaybackService.instance == null);
        assertTrue(p.remaining() == 0 && p.article == null);
    }

    @Test public void bilingualCueReadsAChineseLineStoredAfterPlayBegan() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        Article article = a.app.store.insert("Rain", "It rains. We stay in.");
        PlaybackService.chinese = true;
        // Starts playback straight through the service with bilingual cues on, so the Chinese
        // lines are not stored yet when playing begins.
        PlaybackService.start(a, article.id, "", 0);
        PlaybackService p = service(a);
        Robo.until(() -> p.player != null);
        // Stores the translations after the player has started. The following wait passes only if
        // cue 1 is reached with a player running, which shows the later stored line is read.
        a.app.store.translations(article.id, article.body, article.sentences, Map.of(0, "下雨了。", 1, "我们待在家。"), "{}");
        advance(() -> p.cue == 1 && p.player != null);
    }

    @Test public void deletingThePlayingArticleStopsIt() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        Article article = a.app.store.insert("Wind", "The wind blows. Leaves fall.");
        a.articleId = article.id;
        a.page = "reader";
        a.render();
        a.readerUi.play.performClick();
        PlaybackService p = service(a);
        Robo.until(() -> p.player != null);
        // Deleting the article that is playing must stop the service and bring the app back to the
        // library.
        a.confirmDelete(article);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertEquals("library", a.page);
        assertNull(PlaybackService.instance);
    }

    @Test public void playlistIsOrderedPlayedInTurnAndDeleted() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        Article first = a.app.store.insert("One", "The first text.");
        Article second = a.app.store.insert("Two", "The second text.");
        a.editPlaylist(null);
        a.playlistUi.nameInput.setText("Evening");
        // Each row's first child is its checkbox, and both articles are ticked.
        for (int i = 0; i < 2; i++) ((CheckBox) ((LinearLayout) a.playlistUi.rows.getChildAt(i)).getChildAt(0)).performClick();
        // Moving first up one place gives the saved order first, second that the store check below
        // expects.
        a.playlistUi.move(first.id, -1);
        a.playlistUi.saveButton.performClick();
        assertEquals("playlist", a.page);
        assertEquals(Arrays.asList(first.id, second.id), a.app.store.playlist(a.playlistId).articleIds);
        // The last bottom button plays the playlist from its first article.
        a.bottom.getChildAt(a.bottom.getChildCount() - 1).performClick();
        assertEquals(first.id, a.articleId);
        PlaybackService p = service(a);
        // When the first article ends, the service moves to the second, and the reader follows to
        // that article.
        advance(() -> p.article != null && p.article.id.equals(second.id));
        assertEquals(second.id, a.articleId);
        // Stopping from the reader clears the service instance.
        a.readerUi.stop.performClick();
        assertNull(PlaybackService.instance);
        a.confirmDeletePlaylist(a.app.store.playlist(a.playlistId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertTrue(a.app.store.playlists().isEmpty());
    }

    @Test public void wholeAudioTrackMustMatchTheArticle() throws Exception {
        MainActivity a = Robo.start();
        Article article = a.app.store.insert("Title", "One sentence.");
        WholeArticleAudio whole = a.app.cloud.whole;
        String key = whole.key(article, "v");
        whole.dir.mkdirs();
        File wav = new File(whole.dir, key + ".wav");
        try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
            WholeArticleAudio.wavHeader(file, 48_000);
            // A 44-byte header plus 48,000 data bytes makes 48,044, the byte count written in the
            // metadata.
            file.setLength(44 + 48_000);
        }
        File meta = new File(whole.dir, key + ".json");
        // The metadata must give version 1, the same key, the file's byte size and one start per
        // slot.
        Files.writeString(meta.toPath(), "{\"version\":1,\"key\":\"" + key + "\",\"bytes\":48044,\"starts\":[0,400]}");
        WholeArticleAudio.Track track = whole.cached(article, "v");
        // The track is 1000 long. The two starts split it into a slot at 0 and a slot at 400.
        assertEquals(1000, track.duration);
        assertEquals(0, track.sentence(track.slot(500)));
        // Sentence 0 of the body sits in slot 1, so a position of 500, past the 400 start, maps
        // back to sentence 0.
        assertEquals(1, track.slotFor(false, 0));
        // Starts out of order, past the end, or one too few make the cache a miss.
        for (String starts : new String[] { "[400,0]", "[0,1000]", "[0]" }) {
            Files.writeString(meta.toPath(), "{\"version\":1,\"key\":\"" + key + "\",\"bytes\":48044,\"starts\":" + starts + "}");
            assertNull(whole.cached(article, "v"));
        }
    }

    @Test public void bilingualCuesStopOnlyAfterAChineseCue() {
        // The first two cases differ only in the first argument: from 2 the next cue is 3, and
        // from 3 the result is -1, meaning no next cue.
        assertEquals(3, SentenceTools.nextCue(2, 4, true, 1, 5));
        assertEquals(-1, SentenceTools.nextCue(3, 4, true, 1, 5));
        // Changing the fourth argument from 1 to 0 turns that same end into a wrap back to cue 0.
        assertEquals(0, SentenceTools.nextCue(3, 4, true, 0, 5));
        // With the third argument false, the step from 2 that gave 3 above returns -1 instead.
        assertEquals(-1, SentenceTools.nextCue(2, 4, false, 1, 5));
    }

    @Test public void translationsRefuseAChangedBody() throws Exception {
        MainActivity a = Robo.start();
        Article article = a.app.store.insert("T", "A cat. A dog.");
        try {
            // The body passed in differs from the stored one, so the store refuses with an
            // IOException and writes nothing, as the next assert confirms.
            a.app.store.translations(article.id, "Other body.", article.sentences, Map.of(0, "猫", 1, "狗"), "{}");
            fail();
        } catch (IOException expected) {}
        assertEquals(0, a.app.store.get(article.id).translated());
        // A subset of the sentences with a matching body is accepted, and only the given index is
        // filled in.
        a.app.store.translations(article.id, article.body, article.sentences.subList(1, 2), Map.of(1, "狗"), "{}");
        assertEquals("狗", a.app.store.get(article.id).sentences.get(1).zh);
    }

    @Test public void savePlaylistKeepsTheGivenOrder() throws Exception {
        MainActivity a = Robo.start();
        String x = a.app.store.insert("X", "X text.").id, y = a.app.store.insert("Y", "Y text.").id;
        // Saving keeps the order of the list it was given, not the order the articles were
        // inserted in.
        Playlist saved = a.app.store.savePlaylist(null, "L", Arrays.asList(y, x));
        assertEquals(Arrays.asList(y, x), saved.articleIds);
        // Saving with an existing id rewrites that playlist in the new order instead of creating
        // another.
        assertEquals(Arrays.asList(x, y), a.app.store.savePlaylist(saved.id, "L", Arrays.asList(x, y)).articleIds);
        assertNotNull(a.app.store.playlist(saved.id));
    }
}
