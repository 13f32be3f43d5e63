/*
 * Forwards each percent from the download worker to the main handler as a WordbookProgressTask, so
 * views are touched only on the main thread.
 */
package com.tellanex.english;

import java.util.function.IntConsumer;

public final class WordbookProgress implements IntConsumer {
    public final WordbookUi ui;

    public WordbookProgress(WordbookUi ui) {
        this.ui = ui;
    }

    @Override
    public final void accept(int percent) {
        ui.a.handler.post(new WordbookProgressTask(ui, percent));
    }
}
