package com.tellanex.english;

import org.json.JSONObject;

/**
 * Deferred action on a catalog book. Kind 0 downloads it and then opens it, 1 opens it, and any
 * other value downloads it without opening.
 */
public final class CatalogBookAction implements Runnable {
    public final int kind;
    public final WordbookUi ui;
    public final JSONObject book;

    public CatalogBookAction(WordbookUi ui, JSONObject book, int kind) {
        this.kind = kind;
        this.ui = ui;
        this.book = book;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ui.download(book, true);
                break;
            case 1:
                ui.open(book);
                break;
            default:
                ui.download(book, false);
                break;
        }
    }
}
