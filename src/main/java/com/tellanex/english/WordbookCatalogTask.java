package com.tellanex.english;

import java.util.ArrayList;

/**
 * The kind picks the branch. 0 starts a refresh, 1 reports a catalog failure on the main thread, and
 * any other value loads the catalog on the worker.
 */
public final class WordbookCatalogTask implements Runnable {
    public final int kind;
    public final WordbookUi ui;

    public WordbookCatalogTask(WordbookUi ui, int kind) {
        this.kind = kind;
        this.ui = ui;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.ui.refresh();
                break;
            case 1:
                // Skipped once the screen is gone.
                if (ui.alive()) {
                    ui.loading = false;
                    ui.error = "目录加载失败，已下载词书仍可离线使用。";
                    ui.refreshView();
                    break;
                }
                break;
            default:
                MainActivity mainActivity = ui.a;
                try {
                    ArrayList books = EchoUi.books((LumaApp) ui.downloads.app);
                    mainActivity.handler.post(new DownloadFinishedTask(ui, books, 6));
                    return;
                } catch (Exception e) {
                    mainActivity.handler.post(new WordbookCatalogTask(ui, 1));
                    return;
                }
        }
    }
}
