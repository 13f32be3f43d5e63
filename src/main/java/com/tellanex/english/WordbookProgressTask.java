/*
 * Writes a download percent into the wordbook status text.
 */
package com.tellanex.english;

import android.widget.TextView;

public final class WordbookProgressTask implements Runnable {
    public final WordbookUi ui;
    public final int percent;

    public WordbookProgressTask(WordbookUi ui, int percent) {
        this.ui = ui;
        this.percent = percent;
    }

    @Override
    public final void run() {
        // A repeated percent is skipped, so 40 then 40 updates once. With a null status view the
        // percent is still stored, but no text changes.
        if (ui.alive() && ui.percent != this.percent) {
            ui.percent = this.percent;
            TextView status = ui.downloadStatus;
            if (status != null) {
                status.setText("正在添加 " + ui.percent + "%");
            }
        }
    }
}
