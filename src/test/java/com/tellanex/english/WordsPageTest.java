/*
 * Robolectric tests of MainActivity's saved-words page and the study and wordbook screens it
 * opens, plus direct checks of StudyUi.merge, Store.writeIndex and Store.entryKey. The UI tests
 * click through views found by their visible text, then run the main looper forward with wait() so
 * that posted work and animations finish before they assert. Dialogs are reached through
 * ShadowDialog's latest dialog, so each step acts on whichever dialog the previous click opened.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved words page, flashcards and wordbooks (jobs 15, 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class WordsPageTest {
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task due by then;
     * without it, clicks that post work or animate would not show their effect yet.
     */
    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static MainActivity words() {
        MainActivity a = Robo.start();
        a.page = "words";
        a.render();
        wait(100);
        return a;
    }

    static void choose(int mode) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
        wait(100);
    }

    /**
     * x also holds the pointer's position: the down event is at 10, then each move and the up
     * event adds 100 to the card's centre, so the drag runs rightwards to centre + 300; the
     * one-second wait lets the card's animation finish.
     */
    static void swipe(StudyUi s) {
        float x = s.card.getWidth() / 2f, y = s.card.getHeight() / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            s.card.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : (x += 100), y, 0));
        wait(1000);
    }

    @Test public void wordSavedInDialogIsListedThenRemoved() {
        MainActivity a = words();
        (a.wordDialog = new WordDialog(a, false, false)).show("harbor", "The harbor was calm.", "", "Sea");
        Robo.find(dialog(), "加入单词本").performClick();
        ShadowDialog.getLatestDialog().dismiss();
        wait(100);
        assertNotNull(Robo.find(a.content, "The harbor was calm."));
        Robo.find(a.content, "移出单词本").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        wait(100);
        assertNull(Robo.find(a.content, "harbor"));
        assertEquals("已移出单词本", ShadowToast.getTextOfLatestToast());
    }

    @Test public void studyFlipsAndSwipesInBothModesAndGuidesOnce() {
        MainActivity a = Robo.start();
        a.app.store.saveWord("harbor", "The harbor was calm.", "", "", "");
        a.app.store.saveWord("lamp", "A lamp glowed.", "", "", "");
        a.page = "words";
        a.render();
        Robo.find(a.content, "背单词").performClick();
        choose(0);
        StudyUi s = a.studyUi;
        assertTrue(s.guiding);
        s.guide.performClick();
        assertFalse(s.guiding);
        assertNotNull(Robo.find(s.card, s.deck.get(0).word));
        // Clicking the card's first child flips it; the wait covers the flip animation before
        // backSide is read.
        s.card.getChildAt(0).performClick();
        wait(1000);
        assertTrue(s.backSide);
        swipe(s);
        // With two saved words, one swipe moves from card 1 to card 2.
        assertEquals("2 / 2", s.count.getText().toString());
        s.modeButton.performClick();
        choose(1);
        assertEquals("中文 → 英文 ▾", s.modeButton.getText().toString());
        // In the Chinese-first mode the English word is not on the front of the card.
        assertNull(Robo.find(s.card, s.deck.get(1).word));
        swipe(s);
        // Swiping past the last card shows the end-of-round view instead of another card.
        assertNotNull(Robo.find(s.card, "本轮完成"));
        a.onBackPressed();
        assertEquals("words", a.page);
        Robo.find(a.content, "背单词").performClick();
        choose(1);
        assertTrue(a.studyUi.chinese());
        assertFalse(a.studyUi.guiding);
    }

    @Test public void wordbookIsAddedOpenedSearchedAndMastered() {
        MainActivity a = words();
        WordbookUi w = a.wordbookUi;
        // The add button only appears once the wordbook section has loaded, so the test polls for
        // it rather than waiting a fixed time.
        Robo.until(() -> Robo.find(a.content, "添加") != null);
        Robo.find(a.content, "添加").performClick();
        Robo.until(() -> w.listDialog != null && w.adapter.getCount() > 0);
        String word = (String) w.adapter.getItem(0);
        // The search box is taken as the list's sibling at index 1, so this breaks if that
        // dialog's layout changes order.
        EditText search = (EditText) ((ViewGroup) w.list.getParent()).getChildAt(1);
        // substring(0, 3) needs the first word to have at least three letters.
        search.setText(word.substring(0, 3));
        assertTrue(w.adapter.getCount() > 0);
        w.list.performItemClick(null, 0, 0);
        Robo.find(dialog(), "标记已掌握").performClick();
        assertTrue(((TextView) w.adapter.getView(0, null, w.list)).getText().toString().endsWith("✓"));
        assertTrue(w.stats.getText().toString().endsWith("已掌握 1 词"));
    }

    @Test public void deckKeepsOneWordPerStorageKeyPreferringContent() {
        // empty and full share the storage key "run"; full wins because its content is "{}" rather
        // than empty, and it takes the position where that key first appeared, giving [full,
        // other].
        SavedWord empty = new SavedWord(1, "Run", "", "", "", "", "run"), other = new SavedWord(2, "b", "", "", "", "", "b");
        SavedWord full = new SavedWord(3, "run", "", "", "", "{}", "run");
        assertEquals(List.of(full, other), StudyUi.merge(new ArrayList<>(List.of(empty, other, full))));
    }

    @Test public void writeIndexRefusesShortOrDuplicateIndex() throws Exception {
        Store books = Robo.start().app.wordbooks;
        JSONObject book = new JSONObject("{\"id\":\"t\",\"contentKind\":\"word-index\",\"wordCount\":2,\"version\":\"1\"}");
        // wordCount says 2 but only one entry is given, so writing must fail.
        assertThrows(JSONException.class, () -> Store.writeIndex(books.getWritableDatabase(), book, new JSONArray("[{\"word\":\"a\",\"unit\":1}]")));
        assertThrows(JSONException.class, () -> Store.writeIndex(books.getWritableDatabase(), book,
                new JSONArray("[{\"word\":\"a\",\"unit\":1},{\"word\":\"a\",\"unit\":1}]")));
        // Neither failed write may leave a book behind.
        assertTrue(books.books().isEmpty());
    }

    @Test public void entryKeyKeepsCaseOnlyForEudicBooks() {
        // Keys of the eudic book keep their case and drop surrounding spaces; other books
        // lower-case the word.
        assertEquals("Apple", Store.entryKey("cet4_eudic", " Apple"));
        assertEquals("apple", Store.entryKey("oxford3000", "Apple"));
    }
}
