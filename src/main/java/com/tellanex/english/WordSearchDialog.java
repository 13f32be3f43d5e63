/*
 * Validates typed words, stores the most recent ones as a JSON array in private preferences,
 * rebuilds the clickable history list and sizes the window from its length. A valid submit records
 * the word, updates the activity's draft, hides the keyboard and opens a WordDialog. The opening
 * and closed flags, together with the activity's wordSearch and wordDialog fields, decide whether
 * a submit may run.
 */
package com.tellanex.english;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

// Word search dialog with a persisted list of recently searched words. Closing it
// keeps the typed text as the activity's draft.
public final class WordSearchDialog {
    public final MainActivity a;
    public final SharedPreferences prefs;
    public final Dialog dialog;
    public EditText input;
    public Button search, clear;
    public LinearLayout recent;
    /**
     * opening is true only inside submit, while the word is recorded and the detail dialog is
     * created; closed is set once by close and never cleared.
     */
    public boolean opening, closed;

    public WordSearchDialog(MainActivity a) {
        this.a = a;
        dialog = new Dialog(a);
        // History lives under the key "recent" in this preferences file, shared by history,
        // remember and the clear action.
        prefs = a.getSharedPreferences("word_search_v1", Activity.MODE_PRIVATE);
    }

    /**
     * LIMIT caps a query's length in characters; HISTORY caps how many recent words are kept and
     * read back.
     */
    static final int LIMIT = 128, HISTORY = 12;
    /**
     * Row height and the gap below each history row, in dp; fit uses the same values so its height
     * estimate matches the rows renderRecent adds.
     */
    private static final int RECENT_ROW = 48, RECENT_GAP = 5;

    /**
     * Returns the cleaned word, or an empty string to mean invalid: empty after EchoUi.word,
     * longer than LIMIT, or holding any ISO control character. Callers test isEmpty, not null.
     */
    public static String query(String value) {
        String clean = EchoUi.word(value);
        if (clean.isEmpty() || clean.length() > LIMIT) return "";
        for (int index = 0; index < clean.length(); index++)
            if (Character.isISOControl(clean.charAt(index))) return "";
        return clean;
    }

    public final void close() {
        // Repeated calls do nothing, so the draft is saved only the first time.
        if (closed) return;
        closed = true;
        if (input != null) a.wordSearchDraft = input.getText().toString();
        // Clears the activity's reference only if it still points here, so a newer search dialog
        // stays attached.
        if (a.wordSearch == this) a.wordSearch = null;
    }

    public final void fit() {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        // An empty history still reserves one row for the placeholder. Example: 3 entries give
        // dp(3 × 53 + 286) = dp(445), then capped at 72% of screen height.
        int rows = Math.min(5, Math.max(1, history().size()));
        // Fixed dialog chrome plus one recent-word row and its gap per entry.
        int height = a.dp(rows * (RECENT_ROW + RECENT_GAP) + 286);
        window.setLayout(Math.min(metrics.widthPixels - a.dp(24), a.dp(560)),
            Math.min(height, (int) (metrics.heightPixels * 0.72)));
    }

    public final ArrayList<String> history() {
        // LinkedHashSet drops duplicates but keeps the stored order, which remember writes newest
        // first.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Unparseable JSON is swallowed and an empty list is returned.
        try {
            JSONArray stored = new JSONArray(prefs.getString("recent", "[]"));
            // Stops once HISTORY valid words are collected; entries that are not strings or fail
            // query are skipped and not counted.
            for (int index = 0; index < stored.length() && values.size() < HISTORY; index++) {
                Object value = stored.opt(index);
                if (value instanceof String text) {
                    String word = query(text);
                    if (!word.isEmpty()) values.add(word);
                }
            }
        } catch (Exception ignored) { }
        return new ArrayList<>(values);
    }

    /**
     * Moves word to the front, dropping its older copy, trims to HISTORY entries, saves with apply
     * and redraws. Example: history [cat, dog] plus dog becomes [dog, cat].
     */
    public final void remember(String word) {
        ArrayList<String> values = history();
        values.remove(word);
        values.add(0, word);
        while (values.size() > HISTORY) values.remove(values.size() - 1);
        prefs.edit().putString("recent", new JSONArray(values).toString()).apply();
        renderRecent();
    }

    /**
     * Rebuilds the list from stored history each time; recent and clear must already be assigned.
     * Clear is disabled when there is nothing to clear.
     */
    public final void renderRecent() {
        recent.removeAllViews();
        ArrayList<String> values = history();
        clear.setEnabled(!values.isEmpty());
        if (dialog.isShowing()) fit();
        if (values.isEmpty()) {
            a.gap(recent, 12);
            recent.addView(a.text("最近查过的单词会显示在这里", 14, -8682092));
            return;
        }
        for (String word : values) {
            // Tapping a row fills the input and runs submit, which re-validates the word and moves
            // it to the front.
            Button row = a.button(word, false, () -> {
                input.setText(word);
                submit();
            });
            row.setAllCaps(false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setContentDescription("查询历史单词 " + word);
            recent.addView(row, new LinearLayout.LayoutParams(-1, a.dp(RECENT_ROW)));
            a.gap(recent, RECENT_GAP);
        }
    }

    public final void submit() {
        // Returns silently when this dialog is closed or replaced, the activity is ending, a
        // submit is already running, or a word dialog is open.
        if (closed || a.wordSearch != this || a.isFinishing() || a.isDestroyed()
            || opening || a.wordDialog != null) return;
        String word = query(input.getText().toString());
        if (word.isEmpty()) {
            input.setError("请输入要查询的单词（最多 " + LIMIT + " 个字符）");
            return;
        }
        // Guards against a re-entrant submit while the detail dialog is being opened.
        opening = true;
        try {
            remember(word);
            // Overrides the raw text the text watcher stored with the cleaned word.
            a.wordSearchDraft = word;
            a.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
            // a.wordDialog is set before show, so any later submit returns at the guard while that
            // field is non-null.
            input.clearFocus();
            (a.wordDialog = new WordDialog(a, false, true))
                .show(word, "", "", "");
        } finally {
            // Reset in finally so an exception from remember or show does not leave submits
            // blocked.
            opening = false;
        }
    }

}
