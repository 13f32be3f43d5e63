/*
 * Drives the wordbook screens: the catalog of books on the words page and a dialog that lists one
 * book's words. Catalog fetches and downloads share the worker executor, while word indexes load
 * on a separate indexWorker, so opening a book is not queued behind a download. Background tasks
 * call back into this object and check alive() and openGeneration so that results for a closed
 * screen or an older dialog are ignored. downloading holds the id of the one book being added and
 * is empty when there is none.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WordbookUi {
    public final MainActivity a;
    public final WordbookDownloads downloads;
    public final WordbookIndex indexSource;
    public final WordbookDownloadSource downloadSource;
    /**
     * Each single-thread executor runs its tasks one at a time, in the order they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ExecutorService indexWorker = Executors.newSingleThreadExecutor();
    public ArrayList catalog = new ArrayList();
    public final LinkedHashMap catalogCards = new LinkedHashMap();
    public ScrollView catalogScroll;
    public boolean closed, loading, requested, catalogRestorePending;
    public String error = "", downloading = "", catalogAnchor = "";
    /**
     * openGeneration counts calls to open(); tasks capture it so they can discard results meant
     * for a dialog that has since been replaced.
     */
    public int catalogAnchorOffset, catalogScrollY, openGeneration;
    public AlertDialog listDialog;
    public ListView list;
    public BookWordAdapter adapter;
    public TextView stats, downloadStatus;
    public boolean indexLoading;
    public String currentBook = "";
    public int savedPosition, savedOffset;
    public int percent;
    /**
     * Holds the Store.entryKey(book id, word) keys of the mastered words in the open book; it is
     * cleared on each open().
     */
    public final HashSet currentMastered = new HashSet();

    public WordbookUi(MainActivity a) {
        this.a = a;
        indexSource = new WordbookIndex(a);
        downloads = new WordbookDownloads(a.app);
        downloadSource = new WordbookDownloadSource(downloads);
        // catalog starts as the installed books, so the page has cards before any fetch finishes.
        catalog = a.app.wordbooks.books();
    }

    public final boolean alive() {
        // Callbacks check this before touching views; it is false after close and once the
        // activity is finishing or destroyed.
        return !closed && !a.isDestroyed() && !a.isFinishing();
    }

    public final void refresh() {
        if (loading || closed)
            return;
        loading = true;
        error = "";
        worker.execute(new WordbookCatalogTask(this, 2));
    }

    public final void download(JSONObject book, boolean autoOpen) {
        // Only one download runs at a time; a second request only shows a toast.
        if (!downloading.isEmpty()) {
            a.toast("另一本词书正在添加");
            return;
        }
        downloading = book.optString("id");
        percent = 0;
        // Re-renders before the task starts so the card already shows the progress text at 0%.
        refreshView();
        worker.execute(new WordbookDownloadTask(this, book, autoOpen));
    }

    public final void refreshView() {
        // Renders only while the words page is the one shown.
        if (alive() && a.page.equals("words"))
            a.render();
    }

    /**
     * Renders the catalog into the words page: a card per book with 添加 or 打开, or the download
     * progress. The first render requests the catalog; later ones restore the kept scroll.
     */
    public final void render(LinearLayout parent) {
        if (!requested) { requested = true; refresh(); }
        catalogScroll = a.scroll;
        catalogCards.clear();
        downloadStatus = null;
        parent.addView(a.bold("词书", 18, 0xff13232b));
        if (!error.isEmpty()) parent.addView(a.text(error, 13, 0xff7b8594));
        a.gap(parent, 10);
        HashSet<String> installed = new HashSet<>();
        // installed is rebuilt from the database on every render, so a finished download shows 打开
        // without a new catalog fetch.
        for (JSONObject book : a.app.wordbooks.books()) installed.add(book.optString("id"));
        for (JSONObject book : (ArrayList<JSONObject>) catalog) {
            String id = book.optString("id");
            LinearLayout card = a.card(parent);
            card.addView(a.bold(book.optString("title"), 17, 0xff13232b));
            card.addView(a.text(book.optInt("wordCount") + " 词", 13, 0xff7b8594));
            a.gap(card, 8);
            // The downloading card shows its progress instead of a button and is kept in
            // downloadStatus, which stays null when no card is downloading.
            if (id.equals(downloading)) card.addView(downloadStatus = a.text("正在添加 " + percent + "%", 14, 0xff0aab88));
            else if (installed.contains(id)) a.addButton(card, "打开", true, new CatalogBookAction(this, book, 1));
            else a.addButton(card, "添加", false, new CatalogBookAction(this, book, 0));
            catalogCards.put(id, card);
        }
        // The saved scroll can be applied only after layout gives the new cards their positions.
        if (catalogRestorePending) a.scroll.getViewTreeObserver().addOnGlobalLayoutListener(new CatalogLayoutListener(this, a.scroll));
    }

    /** Keeps the catalog's scroll as the first card still on screen and its offset. */
    public final void keepScroll() {
        // Card positions are not valid before layout, so the earlier anchor and offset are kept.
        if (!catalogScroll.isLaidOut()) return;
        catalogScrollY = catalogScroll.getScrollY();
        catalogAnchor = "";
        for (Object id : catalogCards.keySet()) {
            View card = (View) catalogCards.get(id);
            // Cards whose bottom is at or above the scroll top are off screen. For example, with
            // scrollY 300, a card with bottom 280 is skipped, and a next card with top 320 becomes
            // the anchor with offset 20.
            if (card.getBottom() <= catalogScrollY) continue;
            catalogAnchor = (String) id;
            catalogAnchorOffset = card.getTop() - catalogScrollY;
            break;
        }
        // Restore is requested even when no card is below the scroll top; catalogScrollY still
        // holds the position.
        catalogRestorePending = true;
    }

    public final void updateStats(JSONObject book) {
        if (stats != null)
            stats.setText(book.optInt("wordCount") + " 词 · 已掌握 " + currentMastered.size() + " 词");
    }

    public final void open(JSONObject book) {
        String id = book.optString("id"), title = book.optString("title");
        // Only one book dialog is open at a time.
        if (listDialog != null)
            listDialog.dismiss();
        // Tasks started for an earlier dialog now see a different generation and drop their
        // results.
        int generation = ++openGeneration;
        if (!currentBook.equals(id)) {
            // The saved list position carries over only when the same book is reopened.
            savedPosition = savedOffset = 0;
        }
        currentBook = id;
        indexLoading = true;
        currentMastered.clear();
        // all will hold the whole index and words the filtered view; both are filled later by the
        // load task.
        ArrayList all = new ArrayList(), words = new ArrayList();
        ViewGroup root = a.column();
        a.padding(root, 18);
        stats = a.text("正在加载单词…", 13, 0xff7b8594);
        root.addView(new LoadingUi.Row(a, stats));
        EchoUi.busy(stats, true);
        EditText search = new EditText(a);
        search.setSingleLine(true);
        search.setHint("搜索单词");
        // Search is disabled while the index loads; the load task is given the field.
        search.setEnabled(false);
        root.addView(search, new LinearLayout.LayoutParams(-1, a.dp(52)));
        list = new ListView(a);
        list.setDividerHeight(0);
        list.setFastScrollEnabled(true);
        list.setFastScrollAlwaysVisible(true);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        root.addView(list, new LinearLayout.LayoutParams(-1, a.dp(380)));
        // The adapter, the click listener and the search watcher all share words, so a refill by
        // the watcher shows up in the list directly.
        adapter = new BookWordAdapter(this, words, id);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new BookWordClickListener(this, list, id, title, words, generation, book));
        search.addTextChangedListener(new BookSearchWatcher(this, words, all, list));
        var dialog = new AlertDialog.Builder(a).setTitle(title).setView(root)
                .setPositiveButton("返回词书", null).create();
        listDialog = dialog;
        dialog.setOnDismissListener(new BookListDismissListener(this, dialog, list));
        dialog.show();
        EchoUi.dialog(a, dialog);
        // The index loads off the UI thread, tagged with this dialog's generation so a late result
        // can be told apart from the current one.
        indexWorker.execute(new BookIndexLoadTask(this, indexSource, id, generation, dialog, all, words, book, search, list));
    }
}
