/*
 * Dialog button handler that retries a wordbook download by calling ui.download with the same book
 * and auto-open flag; the clicked button and its index are ignored.
 */
package com.tellanex.english;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class RetryDownloadListener implements DialogInterface.OnClickListener {
    public final WordbookUi ui;
    public final JSONObject book;
    public final boolean autoOpen;

    public RetryDownloadListener(WordbookUi ui, JSONObject book, boolean autoOpen) {
        this.ui = ui;
        this.book = book;
        this.autoOpen = autoOpen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.ui.download(this.book, this.autoOpen);
    }
}
