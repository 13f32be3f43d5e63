/*
 * Shows a word's dictionary details, either inside an AlertDialog or embedded, and keeps a stack
 * of WordEntry objects so tapped words, forms and candidates can be opened and then backed out of.
 * push records an entry, renders it at once in a loading state and runs the lookup on a
 * single-thread executor. loaded and failed are posted back to the UI thread and redraw only if
 * that entry is still on top. render rebuilds the whole panel, while renderDetails and
 * renderDictionary rebuild only the definition area, picking a layout from the shape of the
 * result. close shuts the executors down and makes alive() false, so late results are ignored.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioAttributes;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellanex.english.recitation.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WordDialog {
    /**
     * Matches one word made of letters and combining marks, allowing a single apostrophe (straight
     * or curly) or hyphen between letter runs; e.g. in "don't stop—well-known" it finds "don't",
     * "stop" and "well-known", and skips digits and punctuation.
     */
    public static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+(?:['’\\-][\\p{L}\\p{M}]+)*");
    /**
     * Both names refer to the same activity and are assigned together in the constructor.
     */
    public final MainActivity a, activity;
    /**
     * Null when embedded; render checks for that before touching the negative button, while show()
     * assumes a dialog exists.
     */
    public final AlertDialog dialog;
    public final ScrollView scroll;
    public final LinearLayout panel;
    /**
     * Navigation stack whose last element is the entry on screen; back() pops it unless it is the
     * only one.
     */
    public final ArrayDeque<WordEntry> history = new ArrayDeque<>();
    public final ExecutorService translations = Executors.newSingleThreadExecutor();
    /**
     * A single thread, so lookups run one at a time in the order they were queued.
     */
    public final ExecutorService lookups = Executors.newSingleThreadExecutor();
    public final ExecutorService speech = Executors.newSingleThreadExecutor();
    /**
     * Containers recreated by render and refilled by renderDetails; ipaRows and examTagRows sit
     * above details in the panel.
     */
    public LinearLayout details, ipaRows, examTagRows;
    public UiIcon save;
    public TextView headwordTitle, ipaText, audioStatus;
    public OxfordAudio oxfordAudio;
    /**
     * Filled by dictionaryReadings as rows are drawn and emptied at the start of each
     * renderDetails.
     */
    public final ArrayList<DictionaryReading> pronunciationReadings = new ArrayList<>();
    public OxfordOriginalView originalView;
    /**
     * exampleTexts and exampleButtons are filled and cleared together, so index i in one pairs
     * with index i in the other.
     */
    public final ArrayList<TextView> exampleTexts = new ArrayList<>();
    public final ArrayList<View> pronunciationButtons = new ArrayList<>();
    public final ArrayList<View> exampleButtons = new ArrayList<>();
    /**
     * closed is set by close() and read by alive(), which is how late callbacks learn to do
     * nothing.
     */
    public boolean closed, destroying;
    /**
     * Bumped on each push, back, definition-mode toggle and close.
     */
    public int originalNavigationGeneration;
    public final boolean embedded;
    /**
     * An empty bookId means no wordbook context: the book title, position counter, mastered button
     * and previous/next stepping are drawn only when it is non-empty.
     */
    public String bookId = "", bookTitle = "";
    public ArrayList<String> bookWords;
    public int bookIndex;
    public MasteredSyncTask bookChanged;

    /**
     * Builds the scrolling panel and, unless embedded, wraps it in an AlertDialog. The back key
     * pops the history while more than one entry is open. It consumes both the down and up events
     * but acts only on up, so one press steps back once. With a single entry left it returns false
     * and the dialog handles back as usual.
     */
    public WordDialog(MainActivity a, boolean embedded, boolean wordsPage) {
        new StopAudioReceiver(this, 0);
        this.a = activity = a;
        this.embedded = embedded;
        panel = a.column();
        a.padding(panel, 22);
        scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(panel);
        // Embedded instances stop here with dialog null, so only the scroll view and panel exist.
        if (embedded) { dialog = null; return; }
        dialog = new AlertDialog.Builder(a)
                .setView(scroll)
                .setPositiveButton(wordsPage ? "返回搜索" : "继续阅读", null)
                .setNegativeButton("返回上层", null)
                .create();
        // Dismissal by any route runs close(), so the executors and audio are released together
        // with the dialog.
        dialog.setOnDismissListener(dismissed -> close());
        dialog.setOnKeyListener((view, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK || history.size() <= 1) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) back(); return true;
        });
    }
    /**
     * True only while this instance is not closed, is still the activity's wordDialog, and the
     * activity is neither finishing nor destroyed; every posted callback checks it before touching
     * views.
     */
    public final boolean alive() {
        return !closed && !a.isDestroyed() && !a.isFinishing()
                && a.wordDialog == this;
    }
    /**
     * The dialog is shown before its buttons are restyled. Setting the negative button's own click
     * listener makes it call back() instead of letting the dialog dismiss. The positive button
     * keeps the builder's null listener and so just dismisses. Any other child of the button bar
     * is hidden, and the two remaining buttons share the width equally at 50dp high.
     */
    public final void show(String word, String sentence, String sourceId, String sourceTitle) {
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> back());
        EchoUi.dialog(a, dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(EchoUi.primary(a, 24));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffffffff);
        Button continueButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button backButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        ViewGroup buttons = (ViewGroup) continueButton.getParent();
        if (buttons instanceof LinearLayout) {
            ((LinearLayout) buttons).setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                View child = buttons.getChildAt(i);
                if (child != continueButton && child != backButton) child.setVisibility(View.GONE);
            }
            continueButton.setLayoutParams(new LinearLayout.LayoutParams(
                    0, a.dp(50), 1));
            backButton.setLayoutParams(new LinearLayout.LayoutParams(
                    0, a.dp(50), 1));
            buttons.setPadding(a.dp(20), a.dp(10), a.dp(20), a.dp(18));
        }
        push(word, sentence, sourceId, sourceTitle, "");
    }
    /**
     * Short form for a plain lookup with no example flag and no preferred headword.
     */
    public final void push(String word, String sentence, String sourceId, String sourceTitle,
                      String translation) {
        push(word, sentence, sourceId, sourceTitle, translation, false, "");
    }
    /**
     * Pushes a new entry and starts its lookup; does nothing once the dialog is no longer alive.
     */
    public final void push(String word, String sentence, String sourceId, String sourceTitle,
                      String translation, boolean exampleLookup, String preferredHead) {
        if (!alive()) return;
        originalNavigationGeneration++;
        // Saves the outgoing entry's scroll position so render can restore it after back().
        if (current() != null) current().scrollY = scroll.getScrollY();
        stopAudio();
        WordEntry entry = new WordEntry(word, sentence, sourceId, sourceTitle);
        entry.exampleLookup = exampleLookup;
        entry.preferredHead = preferredHead;
        // The translation comes from the first source that yields one. The order is: the argument,
        // then the article sentence whose English equals the sentence exactly, then the previous
        // entry when it shows the same sentence from the same source, then an example in the
        // previous entry's data whose English equals the sentence. The last scan does not break,
        // so the last matching example wins.
        entry.translation = translation == null ? "" : translation.trim();
        Article article = entry.translation.isEmpty() ? a.app.store.get(sourceId) : null;
        if (article != null) for (Sentence item : article.sentences)
            if (item.en.equals(sentence)) { entry.translation = item.zh; break; }
        WordEntry previous = current();
        if (entry.translation.isEmpty() && previous != null
                && previous.sentence.equals(sentence) && previous.sourceId.equals(sourceId))
            entry.translation = previous.translation;
        if (entry.translation.isEmpty() && previous != null && previous.data != null) {
            JSONArray examples = EchoUi.isEchoDictionary(previous.data)
                    ? EchoUi.examples(previous.data) : previous.data.optJSONArray("examples");
            if (examples != null) for (int i = 0; i < examples.length(); i++) {
                JSONObject item = examples.optJSONObject(i);
                if (item != null && sentence.equals(item.optString("en")))
                    entry.translation = item.optString("zh");
            }
        }
        // The entry is added and drawn before the lookup starts, so the loading row appears at
        // once; the result reaches loaded or failed on the UI thread through the activity handler.
        history.addLast(entry);
        render();
        lookups.execute(() -> {
            try {
                JSONObject data = entry.exampleLookup
                        ? EchoUi.lookupExample(a, word, entry.preferredHead)
                        : EchoUi.lookup(a, word);
                String raw = data.toString();
                // The result is serialized on the worker, so the UI thread gets text ready for the
                // saved-word store.
                a.handler.post(() -> loaded(entry, data, raw));
            } catch (Exception error) {
                // The message is built on the worker; failed also receives the exception itself to
                // detect an unsupported version.
                String message = Playlist.error(error);
                a.handler.post(() -> failed(entry, message, error));
            }
        });
    }
    /**
     * Needs at least two entries. The popped entry is discarded and the one below is redrawn, with
     * its saved scrollY reapplied by render.
     */
    public final void back() {
        if (history.size() < 2) return;
        originalNavigationGeneration++;
        stopAudio(); history.removeLast(); render();
    }
    /**
     * Null only while the history is empty, as happens right after bookStep clears it.
     */
    public final WordEntry current() { return history.peekLast(); }
    /**
     * Rebuilds the whole panel for the top entry. Any original-definition web view is torn down
     * first, so its scroll is saved and its requests are cancelled before the views are dropped.
     */
    public final void render() {
        clearOriginalView();
        WordEntry entry = current(); panel.removeAllViews();
        exampleTexts.clear(); exampleButtons.clear();
        // Embedded pages have no dialog buttons, so an inline back button stands in for the
        // negative button when there is an entry to return to.
        if (embedded && history.size() > 1) {
            a.addButton(panel, "返回上层", false, this::back);
            a.gap(panel, 12);
        }

        LinearLayout header = a.row();
        // The header shows the book title in book mode and a generic title otherwise; the close
        // icon exists only in the dialog form.
        TextView sourceTitle = body(bookId.isEmpty() ? "单词详情" : bookTitle, 14, 0xff7b8594);
        sourceTitle.setSingleLine(true); sourceTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(sourceTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); AlertDialog detailDialog = dialog;
        if (!embedded) { UiIcon close = new UiIcon(a, "close", 0xff7b8594);
            close.action("关闭单词详情", detailDialog::dismiss);
            header.addView(close, new LinearLayout.LayoutParams(
                    a.dp(44), a.dp(44)));
        } panel.addView(header); a.gap(panel, 10);
        // The position counter shows only for the book word itself, not for words opened from it;
        // e.g. bookIndex 4 in a 20-word book reads "5 / 20".
        if (!bookId.isEmpty() && history.size() == 1)
            panel.addView(body((bookIndex + 1) + " / " + bookWords.size(), 13, 0xff7b8594));

        save = new UiIcon(a, "star", 0xff0ab58e);
        // The action first checks that the dialog is alive and the captured entry is still on top.
        // A saved key is removed through removeSavedWordsNormalized with its normalized form,
        // inside one transaction. Checked exceptions are wrapped, runtime ones pass through, and
        // endTransaction runs in every case. Any failure of either branch ends in the single
        // failure toast.
        save.iconSize = 21; save.action("加入单词本", () -> {
            if (!alive() || current() != entry) return;
            try { String key = saveKey(entry);
                boolean previous = a.app.store.savedWord(key) != null;
                if (previous) {
                    Store store = a.app.store;
                    SQLiteDatabase database = store.getWritableDatabase();
                    database.beginTransaction();
                    try {
                        store.removeSavedWordsNormalized(database, Store.normalizedWord(key));
                        database.setTransactionSuccessful();
                    } catch (RuntimeException error) {
                        throw error;
                    } catch (Exception error) {
                        throw new IllegalStateException("无法保留本地单词释义，请重试。", error);
                    } finally { database.endTransaction(); }
                    updateSaved(entry);
                    a.toast("已移出单词本");
                } else {
                    // Stores the entry's data as text, or an empty string while data is still
                    // null.
                    a.app.store.saveWord(key, entry.sentence, entry.sourceId,
                            entry.sourceTitle, entry.data == null ? "" : entry.data.toString());
                    updateSaved(entry);
                    a.toast("已加入单词本");
                }
            } catch (Exception ignored) { a.toast("操作失败，请重试"); }
        });
        headwordTitle = english(entry.headword(), 30, true);
        // headword() returns the queried word unless the data is own-dictionary data carrying a
        // headword, so the title can change after loading.
        panel.addView(new WordTitleRow(a, headwordTitle, save)); updateSaved(entry);
        a.gap(panel, 8); ipaText = english("", 15, false);
        ipaText.setTypeface(Typeface.DEFAULT); ipaText.setVisibility(View.GONE);
        panel.addView(ipaText); ipaRows = a.column(); panel.addView(ipaRows);
        examTagRows = a.column(); panel.addView(examTagRows); a.gap(panel, 12);
        // Opens a new PronunciationDialog for the headword and keeps it on the activity.
        a.addButton(panel, "单词跟读", false, () -> { a.pronunciation = new PronunciationDialog(a, entry.headword(), "", true); a.pronunciation.show(); }); a.gap(panel, 10);
        audioStatus = body("", 12, 0xff0ab58e); audioStatus.setVisibility(View.GONE);
        panel.addView(audioStatus); details = a.column(); panel.addView(details);
        // The containers were just created; renderDetails fills them and can later be called alone
        // to redraw only the definition area.
        renderDetails(entry);
        // Book controls appear only when the book word is the sole entry; words opened from it
        // hide them.
        if (!bookId.isEmpty() && history.size() == 1) {
            a.gap(panel, 18);
            Button mastered = a.button("标记已掌握", false, () -> {});
            mastered.setText(a.app.wordbooks.mastered(bookId, entry.word)
                    ? "✓ 已掌握 · 点击取消" : "标记已掌握");
            mastered.setTextColor(0xff0ab58e); panel.addView(mastered, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48))); a.gap(panel, 10);
            // The stored flag is re-read on each click rather than cached, and the written value
            // and new label follow from it as its inverse.
            mastered.setOnClickListener(view -> {
                boolean wasMastered = a.app.wordbooks.mastered(bookId, entry.word);
                ContentValues values = new ContentValues();
                values.put("book", bookId);
                values.put("word", Store.entryKey(bookId, entry.word));
                values.put("mastered", wasMastered ? 0 : 1);
                a.app.wordbooks.getWritableDatabase().insertWithOnConflict("progress", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                mastered.setText(wasMastered ? "标记已掌握" : "✓ 已掌握 · 点击取消");
                // bookChanged runs only after the write and may be null.
                if (bookChanged != null) bookChanged.run();
            });
            LinearLayout navigation = a.row(); panel.addView(navigation);
            Button previous = a.button("上一个", false, () -> bookStep(-1));
            Button next = a.button("下一个", false, () -> bookStep(1));
            // The edge buttons are disabled at the ends of the list; e.g. at index 0 of 3 only
            // next is enabled. bookStep also rejects out-of-range steps on its own.
            previous.setEnabled(bookIndex > 0);
            next.setEnabled(bookIndex + 1 < bookWords.size());
            for (int i = 0; i < 2; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, a.dp(48), 1);
                if (i > 0) params.leftMargin = a.dp(8); navigation.addView(
                        i == 0 ? previous : next, params);
            }
            previous.setOnClickListener(view -> bookStep(-1));
            next.setOnClickListener(view -> bookStep(1));
        }
        // The dialog's back button is visible only when there is an entry to return to.
        if (detailDialog != null) detailDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setVisibility(history.size() > 1 ? View.VISIBLE : View.GONE);
        // The scroll restore is posted so it runs after layout; the guard skips it if another
        // entry has been pushed meanwhile.
        scroll.post(() -> { if (alive() && current() == entry) scroll.scrollTo(0, entry.scrollY); });
    }
    /**
     * Example lookups whose result has status found are saved under headword(); every other entry
     * is saved under the tapped word. For an example lookup with own-dictionary data naming a
     * different headword, that headword becomes the key.
     */
    public static String saveKey(WordEntry entry) {
        if (!entry.exampleLookup || entry.data == null
                || !"found".equals(entry.data.optString("status"))) return entry.word;
        return entry.headword();
    }
    /**
     * Redraws the star for the entry's save key: filled and amber when saved, outline and green
     * otherwise, with a matching content description and tooltip.
     */
    public final void updateSaved(WordEntry entry) {
        boolean saved = a.app.store.savedWord(saveKey(entry)) != null;
        save.color = saved ? 0xffeaaa39 : 0xff0ab58e;
        save.setBackground(new InsetDrawable(
                a.shape(saved ? 0xfffff4dc : 0xffe8f8f3, 100), a.dp(4)));
        save.kind(saved ? "star-filled" : "star"); save.invalidate(); save.setEnabled(true);
        save.setSelected(saved);
        save.setContentDescription(saved ? "取消加入单词本" : "加入单词本");
        save.setTooltipText(saved ? "取消加入单词本" : "加入单词本");
    }
    /**
     * Moves delta steps through bookWords and ignores a null list or a target outside 0..size-1.
     * The history is cleared first, so the new word becomes the only entry and render keeps the
     * book counter and controls visible.
     */
    public final void bookStep(int delta) {
        int next = bookIndex + delta;
        if (bookWords == null || next < 0 || next >= bookWords.size()) return;
        bookIndex = next; history.clear(); push(bookWords.get(next), "",
                "wordbook:" + bookId, bookTitle, "");
    }
    /**
     * Rebuilds the definition area from entry.data in one of four cases: no data yet (loading or
     * error), own-dictionary data, data accepted by EchoUi.isEchoDictionary, or anything else,
     * which gets a placeholder section.
     */
    public final void renderDetails(WordEntry entry) {
        clearOriginalView();
        // Everything drawn by a previous pass is cleared, including the reading and example lists,
        // so a repeat call does not duplicate rows.
        details.removeAllViews(); ipaRows.removeAllViews(); examTagRows.removeAllViews();
        examTagRows.setPadding(0, 0, 0, 0); pronunciationButtons.clear(); pronunciationReadings.clear();
        exampleTexts.clear(); exampleButtons.clear();
        JSONObject object = entry.data;
        if (object == null) {
            // With no error the text is the loading message. With an error it is the message plus
            // a retry hint, and the hint is left off for unsupported-version errors.
            TextView status = body(entry.error.isEmpty() ? "正在查找基础释义……" : entry.error
                    + (entry.unsupported ? "" : "\n\n仍可加入单词本；关闭后再次点击可重试查询。"),
                    15, 0xff13232b);
            // The busy indicator runs only while no error is set.
            details.addView(new LoadingUi.Row(a, status));
            EchoUi.busy(status, entry.error.isEmpty());
            // Retry is offered only for errors that are not unsupported-version. It clears the
            // error, queues the same lookup as push, and redraws at once so the loading row
            // replaces the error.
            if (!entry.error.isEmpty() && !entry.unsupported)
                a.addButton(details, "重试", false, () -> {
                    entry.error = "";
                    lookups.execute(() -> {
                        try {
                            JSONObject data = entry.exampleLookup
                                    ? EchoUi.lookupExample(a, entry.word, entry.preferredHead)
                                    : EchoUi.lookup(a, entry.word);
                            String raw = data.toString();
                            a.handler.post(() -> loaded(entry, data, raw));
                        } catch (Exception error) {
                            String raw = Playlist.error(error);
                            a.handler.post(() -> failed(entry, raw, error));
                        }
                    }); renderDetails(entry);
                });
        } else if (EchoUi.isOwnDictionary(object)) {
            // The toolbar with the mode toggle appears when the lookup was found or the entry is
            // already in original mode; the toggle itself is hidden unless the status is found.
            if ("found".equals(object.optString("status")) || entry.originalDefinition) {
                LinearLayout toolbar = a.row();
                TextView title = body(entry.originalDefinition ? "牛津释义" : "简练释义", 13, 0xff7b8594);
                toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button view = a.button(entry.originalDefinition ? "切回简练版" : "牛津释义",
                        false, () -> {
                            // The toggle stores the scroll of the mode being left and restores the
                            // offset saved for the mode entered; e.g. leaving concise mode at
                            // 800px stores 800 and, on the first switch, restores the original
                            // mode's default 0.
                            WordEntry shown = current();
                            if (shown == null || !alive()) return;
                            originalNavigationGeneration++;
                            stopAudio();
                            if (shown.originalDefinition) shown.originalScrollY = scroll.getScrollY();
                            else shown.conciseScrollY = scroll.getScrollY();
                            shown.originalDefinition = !shown.originalDefinition;
                            shown.scrollY = shown.originalDefinition
                                    ? shown.originalScrollY : shown.conciseScrollY;
                            renderDetails(shown);
                            scroll.post(() -> { if (alive() && current() == shown)
                                scroll.scrollTo(0, shown.scrollY); });
                        });
                view.setTag("oxford-definition-toggle");
                if (!"found".equals(object.optString("status"))) view.setVisibility(View.GONE);
                view.setTextColor(0xff0ab58e); view.setTextSize(14); view.setMinHeight(a.dp(44));
                toolbar.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(44))); details.addView(toolbar);
                a.gap(details, 12);
            }
            // Original mode shows only the OxfordOriginalView and skips the concise layout below.
            if (entry.originalDefinition) {
                originalView = new OxfordOriginalView(this, entry);
                details.addView(originalView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return;
            }
            OwnDictionaryView dictionary = new OwnDictionaryView(a);
            dictionary.setOrientation(LinearLayout.VERTICAL);
            // Data accepted by EchoUi.is gets its own view. Otherwise the strict org.json getters
            // below throw JSONException on any missing field or index. The catch then appends a
            // revision notice after whatever rows were already added.
            if (EchoUi.is(object)) dictionary.addView(new OxfordDictionaryView(this, object));
            else try {
                // Ambiguous results list one button per candidate. For each matched form, it shows
                // the part of speech and form type of the lexeme whose id equals the form's
                // lexemeId. It also shows the reading whose id equals the form's pronunciationId.
                if (object.optString("status").equals("ambiguous")) {
                    dictionary.addView(body(object.getString("message"), 15, 0xff13232b));
                    JSONArray candidates = object.getJSONArray("candidates");
                    for (int i = 0; i < candidates.length(); i++) {
                        JSONObject candidate = candidates.getJSONObject(i);
                        a.addButton(dictionary, candidate.getString("headword"), false,
                                new OwnDictionaryChoice(this, candidate));
                        JSONArray matchedForms = candidate.getJSONArray("matchedForms");
                        JSONArray lexemes = candidate.getJSONObject("entry").getJSONArray("lexemes");
                        for (int j = 0; j < matchedForms.length(); j++) {
                            JSONObject form = matchedForms.getJSONObject(j);
                            for (int k = 0; k < lexemes.length(); k++) {
                                JSONObject lexeme = lexemes.getJSONObject(k);
                                if (!lexeme.getString("id").equals(form.getString("lexemeId"))) continue;
                                dictionary.addView(body(EchoUi.label(lexeme.getString("partOfSpeech"))
                                        + " · " + EchoUi.label(form.getString("type")), 13, 0xff7b8594));
                                JSONArray readings = lexeme.getJSONArray("pronunciations");
                                for (int m = 0; m < readings.length(); m++) {
                                    JSONObject reading = readings.getJSONObject(m);
                                    if (reading.getString("id").equals(form.getString("pronunciationId")))
                                        dictionary.addView(OwnDictionaryView.readingLine(this,
                                                "英 " + reading.getString("uk") + "    美 "
                                                + reading.getString("us")));
                                }
                            }
                        }
                    }
                } else if (!object.optString("status").equals("found")) {
                    // Any other status that is not found shows only the message.
                    dictionary.addView(body(object.optString("message"), 15, 0xff7b8594));
                } else {
                    JSONObject found = object.getJSONObject("entry");
                    dictionary.addView(body("词条样稿 · 正在校订", 12, 0xff7b8594));
                    // A spelling alias shows the common headword. Otherwise the queried form is
                    // shown when it differs from the headword ignoring case; e.g. query "ran" with
                    // headword "run".
                    if (object.optString("matchKind").equals("spelling_alias"))
                        dictionary.addView(body("常用拼写：" + object.optString("headword"), 14, 0xff7b8594));
                    else if (!object.optString("query").equalsIgnoreCase(object.optString("headword")))
                        dictionary.addView(body("查询词形：" + object.optString("query"), 14, 0xff7b8594));
                    JSONArray lexemes = found.getJSONArray("lexemes");
                    JSONArray inflected = new JSONArray();
                    JSONArray usageNotes = new JSONArray();
                    // Only lexemes named by a matched form are drawn; those that also have forms
                    // are queued for the inflection section drawn after all senses.
                    for (int i = 0; i < lexemes.length(); i++) {
                        JSONObject lexeme = lexemes.getJSONObject(i);
                        JSONArray matchedForms = object.getJSONArray("matchedForms");
                        // With no matched forms every lexeme is shown.
                        boolean matched = matchedForms.length() == 0;
                        for (int j = 0; j < matchedForms.length(); j++)
                            if (matchedForms.getJSONObject(j).getString("lexemeId").equals(lexeme.getString("id")))
                                matched = true;
                        if (!matched) continue;
                        if (lexeme.getJSONArray("forms").length() > 0) inflected.put(lexeme);
                        a.gap(dictionary, 18);
                        dictionary.addView(a.bold(EchoUi.label(lexeme.getString("partOfSpeech")), 18, 0xff13232b));
                        JSONArray readings = lexeme.getJSONArray("pronunciations");
                        // The first pronunciation is the main reading; an empty list throws here
                        // and ends in the revision notice.
                        JSONObject mainReading = readings.getJSONObject(0);
                        TextView readingView = english("英 " + mainReading.getString("uk") + "    美 "
                                + mainReading.getString("us"), 14, false);
                        readingView.setTypeface(Typeface.DEFAULT);
                        dictionary.addView(new WordTitleRow(a, readingView));
                        JSONArray senses = lexeme.getJSONArray("senses");
                        for (int j = 0; j < senses.length(); j++) {
                            JSONObject sense = senses.getJSONObject(j);
                            a.gap(dictionary, 12);
                            dictionary.addView(body((j + 1) + ". " + sense.getString("definitionZh"), 15, 0xff13232b));
                            // Usage notes are gathered across all senses and lexemes and printed
                            // together after the inflections.
                            if (!sense.optString("usageNote").isEmpty()) usageNotes.put(sense.getString("usageNote"));
                            JSONArray examples = sense.getJSONArray("examples");
                            for (int k = 0; k < examples.length(); k++) {
                                JSONObject example = examples.getJSONObject(k);
                                a.gap(dictionary, 8);
                                dictionary.addView(english(example.getString("en"), 15, true));
                                dictionary.addView(body(example.getString("zh"), 14, 0xff7b8594));
                                // Examples read with the main reading add nothing more; the others
                                // get a line naming the reading they use.
                                if (example.getString("pronunciationId").equals(mainReading.getString("id"))) continue;
                                for (int m = 0; m < readings.length(); m++) {
                                    JSONObject reading = readings.getJSONObject(m);
                                    if (example.getString("pronunciationId").equals(reading.getString("id")))
                                        dictionary.addView(OwnDictionaryView.readingLine(this,
                                                "本句 " + reading.getString("form") + "：英 "
                                                + reading.getString("uk") + "  美 " + reading.getString("us")));
                                }
                            }
                            JSONArray collocations = sense.getJSONArray("collocations");
                            for (int k = 0; k < collocations.length(); k++) {
                                JSONObject collocation = collocations.getJSONObject(k);
                                dictionary.addView(body(collocation.getString("text") + "  "
                                        + collocation.getString("meaningZh"), 14, 0xff0ab58e));
                            }
                        }
                    }
                    // The queued lexemes are drawn by OwnDictionaryView.inflections under one
                    // heading.
                    if (inflected.length() > 0) {
                        a.gap(dictionary, 18);
                        View heading = a.bold("词形变化", 18, 0xff13232b);
                        heading.setTag("inflections-heading");
                        dictionary.addView(heading);
                        for (int i = 0; i < inflected.length(); i++) {
                            JSONObject lexeme = inflected.getJSONObject(i);
                            dictionary.inflections(this, lexeme, lexeme.getJSONArray("pronunciations"));
                        }
                    }
                    JSONArray notes = found.getJSONArray("notes");
                    // The heading appears if either list has notes. The first row gets the smaller
                    // 6dp gap only when nothing precedes it in the section, so entry notes after
                    // sense notes use 10dp.
                    if (usageNotes.length() > 0 || notes.length() > 0) {
                        a.gap(dictionary, 18);
                        View heading = a.bold("用法提醒", 16, 0xff13232b);
                        heading.setTag("usage-notes-heading");
                        dictionary.addView(heading);
                        for (int i = 0; i < usageNotes.length(); i++) {
                            a.gap(dictionary, i == 0 ? 6 : 10);
                            View note = body(usageNotes.getString(i), 14, 0xff7b8594);
                            note.setTag("sense-usage-note");
                            dictionary.addView(note);
                        }
                        for (int i = 0; i < notes.length(); i++) {
                            a.gap(dictionary, i == 0 && usageNotes.length() == 0 ? 6 : 10);
                            dictionary.addView(body(notes.getString(i), 14, 0xff7b8594));
                        }
                    }
                }
            } catch (JSONException error) {
                dictionary.addView(body("词条数据需要修订", 15, 0xff7b8594));
            }
            details.addView(dictionary);
            return;
        } else if (EchoUi.isEchoDictionary(object)) {
            // Readings of the header entry go into ipaRows above the details, and exam tags go
            // into examTagRows, which gets padding only when tags exist.
            JSONObject header = EchoUi.headerEntry(object); ipaText.setVisibility(View.GONE);
            if (header != null) dictionaryReadings(ipaRows, header, null, true);
            JSONArray tags = object.optJSONArray("examTags");
            if (tags != null && tags.length() > 0) {
                examTagRows.setPadding(0, a.dp(4), 0, a.dp(2));
                examTagRows.addView(new WordTagsView(a, tags));
            }
            renderDictionary(entry);
            return;
        } else section("暂无释义", "请重新查询基础词典。");
    }
    /**
     * Draws data accepted by EchoUi.isEchoDictionary using the first layout that applies: inline
     * phrase, default translation card, imported sections, or the structured entries list.
     */
    public final void renderDictionary(WordEntry entry) {
        JSONObject object = entry.data;
        // Inline phrases show only the first sense's Chinese definition, or a heading with no body
        // when that is missing.
        if (object.optString("phraseKind").equals("inline")) {
            JSONObject header = EchoUi.headerEntry(object);
            JSONArray senses = header == null ? null : header.optJSONArray("senses");
            JSONObject sense = senses == null ? null : senses.optJSONObject(0);
            section("短语释义", sense == null ? "" : sense.optString("definitionZh")); return;
        }
        // A default translation is a collapsible card. WordEntry starts with this title in
        // expandedSections, so the card opens expanded until the user collapses it.
        if (object.optJSONObject("defaultTranslation") != null) {
            JSONObject translation = object.optJSONObject("defaultTranslation");
            OwnDictionaryView card = new OwnDictionaryView(a);
            WordEntry source = current();
            String text = translation.optString("translation");
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(a.shape(0xffe8f8f3, 12));
            LinearLayout titleRow = a.row();
            titleRow.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
            titleRow.setMinimumHeight(a.dp(54));
            titleRow.addView(body("默认引擎", 16, 0xff13232b),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            UiIcon chevron = new UiIcon(a, "chevron-down", 0xff7b8594);
            chevron.iconSize = 18;
            titleRow.addView(chevron, new LinearLayout.LayoutParams(a.dp(28), a.dp(42)));
            card.addView(titleRow);
            LinearLayout content = a.column();
            content.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(14));
            content.setBackgroundColor(0xffffffff);
            TextView translationView = body(text, 16, 0xff13232b);
            translationView.setTextIsSelectable(true);
            content.addView(translationView);
            card.addView(content);
            boolean expanded = source.expandedSections.contains("默认引擎");
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            chevron.setRotation(expanded ? 180 : 0);
            titleRow.setContentDescription("默认引擎" + (expanded ? "，已展开" : "，已折叠"));
            titleRow.setOnClickListener(new DefaultTranslationToggle(content, chevron,
                    titleRow, source));
            details.addView(card); return;
        }
        // Imported sections share one card with 1dp dividers between them. If the key exists but
        // is not an array, nothing is drawn.
        if (object.has("importedSections")) {
            JSONArray importedSections = object.optJSONArray("importedSections");
            if (importedSections == null) return;
            WordEntry source = current();
            LinearLayout card = a.column();
            card.setBackground(a.shape(0xffe8f8f3, 12));
            details.addView(card); for (int i = 0; i < importedSections.length(); i++) { JSONObject item = importedSections.optJSONObject(i);
                if (item == null) continue; String title = item.optString("title"),
                    text = item.optString("text");
                // For this title the title itself is stripped from the start of the text. Sections
                // marked source_empty show a placeholder instead of their text.
                if (title.equals("单词课本")) text = text.replaceFirst("^单词课本\\s*", "");
                boolean missingSentenceSection = item.optString("status").equals("source_empty");
                if (missingSentenceSection) text = title.equals("词组｜习惯用语")
                    ? "暂无词组／习惯用语内容" : "暂无该栏目内容";
                if (i > 0) { View divider = new View(a);
                    divider.setBackgroundColor(0xffeaf0f3); card.addView(divider,
                            new LinearLayout.LayoutParams(-1, a.dp(1))); }
                LinearLayout section = a.column(); LinearLayout titleRow = a.row();
                card.addView(section); titleRow.setPadding(a.dp(14), a.dp(6),
                        a.dp(14), a.dp(6)); titleRow.setMinimumHeight(a.dp(54));
                TextView header = body(title, 16, 0xff13232b); UiIcon chevron = new UiIcon(
                        a, "chevron-down", 0xff7b8594); chevron.iconSize = 18;
                titleRow.addView(header, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1)); titleRow.addView(
                        chevron, new LinearLayout.LayoutParams(a.dp(28), a.dp(42)));
                section.addView(titleRow); View content; JSONArray blocks;
                // The English dictionary section uses structured blocks when present: headers are
                // bold italic, senses are numbered, and other kinds are indented and grey. Links
                // in each block's HTML run a LibraryTask of kind 4 for the tapped word.
                if (title.equals("英英词典") && object.optJSONArray("englishBlocks") != null) {
                    blocks = object.optJSONArray("englishBlocks");
                    LinearLayout english = new EnglishDictionaryView(a);
                    english.setOrientation(LinearLayout.VERTICAL); english.setBackgroundColor(0xffffffff);
                    english.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(6));
                    WordEntry dictionaryEntry = current();
                    for (int b = 0; b < blocks.length(); b++) { JSONObject block = blocks.optJSONObject(b);
                        if (block == null) continue; String kind = block.optString("kind");
                        SpannableStringBuilder formattedBlock = EchoUi.format(block.optString("html"),
                                word -> new LibraryTask(this, word, dictionaryEntry, 4).run());
                        // Every block view gets LinkMovementMethod so the spans from EchoUi.format
                        // respond to taps.
                        TextView blockView = english("", 15, false);
                        blockView.setTextColor(0xff13232b); blockView.setMovementMethod(
                                LinkMovementMethod.getInstance());
                        if (kind.equals("header")) { blockView.setTextColor(0xff0ab58e);
                            blockView.setTypeface(blockView.getTypeface(), Typeface.BOLD_ITALIC);
                            blockView.setPadding(0, b == 0 ? 0 : a.dp(8), 0, a.dp(8)); }
                        else if (kind.equals("sense")) { String number = block.optInt("number") + ". ";
                            // Numbered senses use a hanging indent: the margin for wrapped lines
                            // equals the measured width of the number prefix, so with "12. "
                            // continuation lines align under the text after it.
                            SpannableStringBuilder numbered = new SpannableStringBuilder(
                                    number).append(formattedBlock); int numberWidth = (int) Math.ceil(
                                    blockView.getPaint().measureText(number)); numbered.setSpan(
                                    new LeadingMarginSpan.Standard(0, numberWidth),
                                    0, numbered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            formattedBlock = numbered; blockView.setPadding(a.dp(8), 0, 0, a.dp(8)); }
                        else { blockView.setTextColor(0xff7b8594);
                            blockView.setPadding(a.dp(24), 0, 0, a.dp(12)); }
                        blockView.setText(formattedBlock);
                        english.addView(blockView, new LinearLayout.LayoutParams(-1, -2)); }
                    content = english; }
                else { TextView text2 = body(text, 15, 0xff13232b); text2.setTextIsSelectable(true);
                    // For the synonym section the text comes from synonymHtml when present.
                    // Otherwise it comes from a bundled asset keyed by the first entry's headword,
                    // or by the queried word when there is no entry. When no layout is found the
                    // plain text stays.
                    if (title.equals("近义、反义、联想词")
                            && !item.optString("status").equals("source_empty")) {
                        JSONObject synonymEntry = object.optJSONArray("entries") == null ? null
                                : object.optJSONArray("entries").optJSONObject(0);
                        Consumer<String> synonymClick =
                                word -> new LibraryTask(this, word, source, 4).run();
                        SpannableStringBuilder formattedText;
                        if (object.has("synonymHtml"))
                            formattedText = EchoUi.format(object.optString("synonymHtml"), synonymClick);
                        else {
                            String word = synonymEntry == null ? source.word
                                    : synonymEntry.optString("headword", source.word);
                            formattedText = null;
                            // Offline layouts are sharded by the first byte of the headword's SHA-256.
                            try {
                                // The 64-character lowercase hex digest is the key looked up
                                // inside the file, and its first two characters name the file.
                                byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                                        word.getBytes(StandardCharsets.UTF_8));
                                StringBuilder key = new StringBuilder();
                                // part & 0xff maps each signed byte to 0..255 so it prints as
                                // exactly two hex digits; e.g. byte -1 becomes "ff".
                                for (byte part : hash) key.append(String.format(Locale.ROOT, "%02x", part & 0xff));
                                try (InputStream input = a.getAssets().open(
                                        "eudic-synonyms/" + key.substring(0, 2) + ".json")) {
                                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[4096]; int read;
                                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                                    // The asset is read fully and parsed as one JSON object;
                                    // optString with a null default leaves formattedText null when
                                    // the key is absent.
                                    String layout = new JSONObject(new String(
                                            output.toByteArray(), StandardCharsets.UTF_8))
                                            .optString(key.toString(), null);
                                    if (layout != null) formattedText = EchoUi.format(layout, synonymClick);
                                }
                            } catch (FileNotFoundException ignored) {
                            } catch (Exception error) {
                                // A missing shard file is passed over silently, other failures are
                                // logged, and in both cases the plain text stays.
                                Log.w("SynonymLayout",
                                        "Cannot load offline synonym layout", error);
                            }
                        }
                        if (formattedText != null) { text2.setText(formattedText);
                            text2.setMovementMethod(LinkMovementMethod.getInstance()); }
                    } if (title.equals("词组｜习惯用语") && !object.optString("phraseHtml").isEmpty()) {
                        // Phrase HTML, when non-empty, replaces the plain text with tappable
                        // words.
                        text2.setText(EchoUi.format(object.optString("phraseHtml"),
                                word -> new LibraryTask(this, word, source, 4).run()));
                        text2.setMovementMethod(LinkMovementMethod.getInstance()); } text2.setPadding(
                            a.dp(14), a.dp(12), a.dp(14), a.dp(14));
                    // Expansion is restored per title from the entry. Clicks record the new state
                    // there.
                    text2.setBackgroundColor(0xffffffff); content = text2; } boolean expanded =
                        source.expandedSections.contains(title); content.setVisibility(
                        expanded ? View.VISIBLE : View.GONE); chevron.setRotation(
                        expanded ? 180 : 0); titleRow.setContentDescription(title +
                        (expanded ? "，已展开" : "，已折叠")); titleRow.setOnClickListener(click -> {
                        // The flip is based on the view's current visibility, not on the set, and
                        // the chevron animates over 140ms.
                        boolean visible = content.getVisibility() != View.VISIBLE;
                        content.setVisibility(visible ? View.VISIBLE : View.GONE);
                        chevron.animate().rotation(visible ? 180 : 0).setDuration(140).start();
                        titleRow.setContentDescription(title + (visible ? "，已展开" : "，已折叠"));
                        if (visible) source.expandedSections.add(title);
                        else source.expandedSections.remove(title); }); section.addView(content); }
            return;
        }
        // Structured entries. A status other than found adds a heading with the message, but
        // drawing continues, so any entries and suggestions in the data still appear.
        String status = object.optString("status");
        if (!status.equals("found")) section(status.equals("not_found") ? "暂无释义" : "暂不可用",
                object.optString("message", ""));
        JSONArray entries = object.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject word = entries.optJSONObject(i); if (word == null) continue;
            boolean hasHeader = EchoUi.headerEntry(object) == word;
            boolean inlineReadings = EchoUi.splitReadings(word);
            // Each entry gets a heading unless it is the only entry, of kind word, with the
            // queried headword ignoring case; e.g. query "Run" with one word entry "run" gets
            // none. Readings are drawn here only when they are neither in the header nor split per
            // sense.
            if (!word.optString("kind").equals("word") || !word.optString("headword")
                    .equalsIgnoreCase(entry.word) || entries.length() > 1)
                section(word.optString("headword") + " · " + EchoUi.label(word.optString("kind")),
                        ""); if (!hasHeader && !inlineReadings)
                dictionaryReadings(details, word, null, true);
            Set<String> forms = new LinkedHashSet<>(); JSONArray formsArray = word.optJSONArray("inputForms");
            // Input forms become one summary line. A base form whose note only says it is the base
            // form is skipped, and a note is preferred over the type label. The set drops
            // duplicates while keeping first-seen order, and the parts are joined with a
            // full-width semicolon.
            if (formsArray != null) for (int j = 0; j < formsArray.length(); j++) { JSONObject form = formsArray.optJSONObject(j); if (form == null) continue;
                String note = form.optString("note").trim();
                if (form.optString("type").equals("base")
                        && note.matches("(?:单词|名词|动词)?原形[。.]?")) continue;
                if (!note.isEmpty()) forms.add(note);
                else if (!form.optString("type").equals("base"))
                    forms.add(EchoUi.label(form.optString("type"))); } String formSummary = String.join("；", forms);
            // The summary line is left out when every form was filtered away.
            if (!formSummary.isEmpty()) { a.gap(details, 8);
                details.addView(body(formSummary, 14, 0xff7b8594)); } JSONArray senses =
                    word.optJSONArray("senses"); if (senses != null) for (int j = 0; j < senses.length(); j++) {
                JSONObject sense = senses.optJSONObject(j); if (sense == null) continue;
                JSONArray labelsArray = sense.optJSONArray("labels");
                ArrayList<String> labels = new ArrayList<>();
                if (labelsArray != null) for (int k = 0; k < labelsArray.length(); k++)
                    labels.add(labelsArray.optString(k));
                String labelText = String.join(" · ", labels);
                // Basic-dictionary data uses one fixed heading for every sense. Otherwise senses
                // are numbered from 1 with the part-of-speech label and any labels; e.g. the
                // second sense with labels A and B reads "2. <part of speech> · A · B".
                section(object.optBoolean("basicDictionary") ? "基础释义"
                        : (j+1) + ". " + EchoUi.label(sense.optString("partOfSpeech"))
                        + (labelText.isEmpty() ? "" : " · " + labelText), sense.optString("definitionZh"));
                // Split readings are drawn per sense, limited to the sense's pronunciationIds.
                if (inlineReadings) dictionaryReadings(details, word,
                        sense.optJSONArray("pronunciationIds"), false);
                JSONArray examples = sense.optJSONArray("examples"); if (examples != null)
                    for (int k = 0; k < examples.length(); k++) { JSONObject example = examples.optJSONObject(k);
                        if (example == null) continue;
                        String sentence = example.optString("en");
                        a.gap(details, 12);
                        TextView english = english(sentence, 15, false);
                        english.setTextColor(0xff13232b);
                        SpannableString clickable = new SpannableString(sentence);
                        // Each word of the example sentence gets an ExampleWordSpan carrying the
                        // sentence, entry and example; LinkMovementMethod makes those spans
                        // respond to taps.
                        Matcher matcher = WORD.matcher(sentence); while (matcher.find()) {
                            String word2 = matcher.group();
                            clickable.setSpan(new ExampleWordSpan(this, word2, sentence, entry, example),
                                    matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
                        english.setText(clickable); english.setMovementMethod(LinkMovementMethod.getInstance());
                        // Both audio icons start hidden and disabled, and only the English one is
                        // registered in exampleButtons.
                        english.setHighlightColor(0x22287466); View englishAudio = new UiIcon(a,
                                "close", 0xff0ab58e);
                        englishAudio.setVisibility(View.GONE); englishAudio.setEnabled(false);
                        exampleTexts.add(english); exampleButtons.add(englishAudio);
                        LinearLayout exampleCard = a.column();
                        a.padding(exampleCard, 12); exampleCard.setBackground(
                                a.shape(0xffe8f8f3, 14)); details.addView(exampleCard);
                        exampleCard.addView(english); a.gap(exampleCard, 4);
                        LinearLayout translationRow = a.row();
                        translationRow.addView(body(example.optString("zh"), 14, 0xff7b8594),
                                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        translationRow.addView(englishAudio, new LinearLayout.LayoutParams(
                                a.dp(48), a.dp(48))); View chineseAudio =
                                new UiIcon(a, "close", 0xff0ab58e);
                        chineseAudio.setVisibility(View.GONE); chineseAudio.setEnabled(false);
                        translationRow.addView(chineseAudio,
                                new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
                        // Each inflection shows its type and form, any note on a second line, then
                        // readings limited to its pronunciationIds.
                        exampleCard.addView(translationRow); } } JSONArray inflections = word.optJSONArray("inflections");
            if (inflections != null && inflections.length() > 0) { a.gap(details, 20);
                details.addView(a.bold("词形变化", 16, 0xff13232b)); for (int j = 0;
                    j < inflections.length(); j++) { JSONObject item = inflections.optJSONObject(j); if (item == null) continue; a.gap(details, 8);
                    details.addView(body(EchoUi.label(item.optString("type")) + "：" + item.optString("form")
                            + (item.optString("note").isEmpty() ? "" : "\n" + item.optString("note")),
                            14, 0xff13232b)); JSONArray readingIds = item.optJSONArray("pronunciationIds");
                    dictionaryReadings(details, word, readingIds, false); } }
            JSONArray collocations = word.optJSONArray("collocations");
            // Collocations show English and Chinese on one line each.
            if (collocations != null && collocations.length() > 0) { a.gap(details, 20);
                details.addView(a.bold("常见搭配", 16, 0xff13232b)); for (int j = 0; j < collocations.length(); j++) { JSONObject item = collocations.optJSONObject(j); if (item == null) continue; a.gap(details, 8);
                    details.addView(body(item.optString("en") + " · " + item.optString("zh"), 14, 0xff13232b)); } } JSONArray notes = word.optJSONArray("notes");
            // Spelling suggestions follow all entries; each button runs a LibraryTask of kind 4
            // for the suggested word.
            if (notes != null && notes.length() > 0) section("用法说明", EchoUi.format(notes, 0)); } JSONArray suggestions = object.optJSONArray("spellingSuggestions");
        if (suggestions != null && suggestions.length() > 0) { a.gap(details, 20);
            details.addView(a.bold("可能的拼写", 16, 0xff13232b)); for (int i = 0;
                i < suggestions.length(); i++) { JSONObject item = suggestions.optJSONObject(i);
                if (item == null) continue; String word = item.optString("word");
                a.addButton(details, word + " · " + item.optString("reason"), false,
                        new LibraryTask(this, word, entry, 4)); } }
    }
    /**
     * Appends a bold heading and, only when body is non-empty, a body paragraph under it.
     */
    public final void section(String title, String body) {
        a.gap(details, 16); details.addView(a.bold(title, 16, 0xff13232b));
        if (!body.isEmpty()) { a.gap(details, 6); details.addView(body(body, 15, 0xff13232b)); }
    }
    /**
     * Draws one row from EchoUi.readings, labelling UK and US regions and giving any other region
     * a generic label; e.g. two readings give "英 /x/    美 /y/". Each reading is also added to
     * pronunciationReadings, and no row is added when there are none.
     */
    public final void dictionaryReadings(LinearLayout target, JSONObject word, JSONArray ids, boolean includeAll) {
        ArrayList<DictionaryReading> readings = EchoUi.readings(word, ids, includeAll);
        ArrayList<String> labels = new ArrayList<>();
        for (DictionaryReading reading : readings) {
            pronunciationReadings.add(reading);
            labels.add((reading.region.equals("UK") ? "英" : reading.region.equals("US") ? "美" : "音标")
                    + " " + reading.ipa);
        } if (labels.isEmpty()) return; TextView row = english(String.join("    ", labels), 14, false);
        row.setTypeface(Typeface.DEFAULT); target.addView(new WordTitleRow(a, row));
    }
    /**
     * Stops only the OxfordAudio player, and only if one exists.
     */
    public final void stopAudio() { if (oxfordAudio != null) oxfordAudio.stop(); }
    /**
     * Opens a chosen candidate as a new history entry with its data already set, so no lookup runs
     * and back() returns to the candidate list. The word, sentence, source, translation and
     * example flag are copied from the current entry.
     */
    public final void chooseOwnCandidate(JSONObject data) {
        if (!alive() || current() == null) return;
        WordEntry current = current(); current.scrollY = scroll.getScrollY(); stopAudio();
        WordEntry entry = new WordEntry(current.word, current.sentence, current.sourceId, current.sourceTitle);
        entry.translation = current.translation; entry.exampleLookup = current.exampleLookup;
        entry.data = data; history.addLast(entry); render();
    }
    /**
     * A lookup result, on the UI thread. It is dropped once the dialog is gone, and re-renders
     * only the entry on screen. A word saved while its lookup ran gets the result as content.
     */
    public final void loaded(WordEntry entry, JSONObject data, String raw) {
        if (!alive()) return;
        entry.data = data; entry.error = "";
        Store.fillSavedWord(a.app.store.getWritableDatabase(), saveKey(entry), raw);
        if (current() == entry) render();
    }
    /**
     * Stores the message and whether the error is an unsupported version, which hides the retry
     * button; only the definition area is redrawn.
     */
    public final void failed(WordEntry entry, String message, Exception error) {
        if (!alive()) return;
        entry.error = message; entry.unsupported = error instanceof AiContract.UnsupportedVersion;
        if (current() == entry) renderDetails(entry);
    }
    /**
     * An ambiguous candidate (a whole result) opens without a lookup. A phrase {text, meaningZh}
     * is looked up in the current entry's context.
     */
    public final void applyOxford(JSONObject value) {
        if (value.has("entry")) chooseOwnCandidate(value);
        else new LibraryTask(this, value.optString("text"), current(), 4).run();
    }
    /**
     * Acts on the top entry, so the history must not be empty.
     */
    public final void setSectionExpanded(String key, boolean open) {
        if (open) current().expandedSections.add(key); else current().expandedSections.remove(key);
    }
    /** Speech playback attributes, shared by the pronunciation players. */
    public static AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    }
    /** Sign-in for the original page: then runs after a login, or at once when signed in. */
    public final class Account {
        public void openAccount(Consumer<MainActivity> then) { if (!a.requireLogin(() -> then.accept(a))) then.accept(a); }
    }
    public final Account ai = new Account();
    /**
     * Runs only once because of the closed flag. Audio is stopped and its noisy receiver
     * unregistered once, guarded by the audio's own closed flag. shutdownNow drops queued tasks
     * and attempts to interrupt running ones, and any result still posted later is ignored because
     * alive() is now false. The activity's words page is redrawn only for a non-embedded close
     * outside activity teardown.
     */
    public final void close() {
        if (closed) return; closed = true; originalNavigationGeneration++; clearOriginalView();
        if (oxfordAudio != null && !oxfordAudio.closed) {
            oxfordAudio.closed = true;
            oxfordAudio.stop();
            oxfordAudio.dialog.a.unregisterReceiver(oxfordAudio.noisy);
        }
        lookups.shutdownNow();
        translations.shutdownNow(); speech.shutdownNow();
        if (a.wordDialog == this) a.wordDialog = null;
        if (!destroying && !a.isDestroyed() && !a.isFinishing()
                && !embedded && a.page.equals("words")) a.render();
    }
    /**
     * Saves the web view's scroll into its entry, cancels pending requests, and detaches the web
     * view before destroying it, since a WebView should be removed from its parent before
     * destroy(). The view's closed flag keeps the teardown from running twice, and the field is
     * cleared either way.
     */
    public final void clearOriginalView() {
        if (originalView == null) return;
        if (!originalView.closed) {
            originalView.entry.originalWebScrollY = originalView.web.getScrollY();
            originalView.closed = true;
            for (BackendClient client : originalView.requests) client.cancel();
            originalView.requests.clear();
            originalView.web.stopLoading();
            originalView.removeView(originalView.web);
            originalView.web.removeJavascriptInterface("EchoOxfordHost");
            originalView.web.setWebViewClient(new WebViewClient());
            originalView.web.destroy();
        }
        originalView = null;
    }
    /**
     * Chinese-text label with the bundled regular sans font and no extra font padding.
     */
    public final TextView body(String value, int size, int color) {
        TextView view = a.text(value, size, color);
        view.setTypeface(a.getResources().getFont(R.font.source_han_sans_cn_regular));
        view.setIncludeFontPadding(false);
        return view;
    }
    /**
     * English text that is semibold and dark for headword-style text when entry is true, and
     * regular and grey otherwise.
     */
    public final TextView english(String value, int size, boolean entry) {
        TextView view = a.text(value, size, entry ? 0xff13232b : 0xff7b8594);
        view.setTypeface(a.getResources().getFont(
                entry ? R.font.inter_semibold : R.font.inter_regular));
        view.setIncludeFontPadding(false);
        return view;
    }
}
