/*
 * Runs a wordbook download in two steps. The worker task saves the book, then posts a main-thread
 * task built with the swapped constructor. If saving fails, it posts an UpdateCheckTask of kind 2
 * with the error text from Playlist.error. The main-thread task clears the downloading marker,
 * refreshes the view and shows a toast. It opens the book only when auto-open was requested and
 * the words page is showing.
 */
package com.tellanex.english;

import org.json.JSONObject;

/**
 * Download job. Kind 0 runs on the worker. Kind 1 runs on the main thread after a successful save.
 */
public final class WordbookDownloadTask implements Runnable {
    public final int kind;
    public final WordbookUi ui;
    public final JSONObject book;
    public final boolean autoOpen;

    public WordbookDownloadTask(WordbookUi ui, JSONObject book, boolean autoOpen) {
        this.kind = 0;
        this.ui = ui;
        this.book = book;
        this.autoOpen = autoOpen;
    }

    /**
     * Only the argument order (autoOpen before book) tells this constructor apart from the kind-0
     * one, so swapping arguments at a call site changes which branch runs.
     */
    public WordbookDownloadTask(WordbookUi ui, boolean autoOpen, JSONObject book) {
        this.kind = 1;
        this.ui = ui;
        this.autoOpen = autoOpen;
        this.book = book;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity mainActivity = ui.a;
                try {
                    // Progress goes through WordbookProgress, so the worker thread never touches views.
                    ui.downloadSource.download(book, new WordbookProgress(ui));
                    mainActivity.handler.post(new WordbookDownloadTask(ui, autoOpen, book));
                    return;
                } catch (Exception e) {
                    String error = Playlist.error(e);
                    mainActivity.handler.post(new UpdateCheckTask(ui, error, book, autoOpen, 2));
                    return;
                }
            default:
                // When the UI is no longer alive, nothing is reset, including the downloading
                // marker.
                if (ui.alive()) {
                    ui.downloading = "";
                    ui.refreshView();
                    MainActivity mainActivity2 = ui.a;
                    mainActivity2.toast("词书已保存，可离线使用");
                    if (autoOpen && mainActivity2.page.equals("words")) {
                        ui.open(book);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
