/*
 * Finishes a jump to an Oxford original page inside the word dialog. It acts only if the dialog
 * still shows the same entry and the navigation generation has not moved on. If the open original
 * view already holds the same source page, it scrolls that view to the anchor. Otherwise it pushes
 * a new original-definition entry, copied from the current one, onto the dialog's history and
 * re-renders.
 */
package com.tellanex.english;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

public final class OriginalPageTask implements Runnable {
    public final WordDialog dialog;
    public final WordEntry entry;
    public final int generation;
    public final WordbookDownloads page;
    public final String anchor;
    public final JSONObject data;
    public final String key;

    public OriginalPageTask(WordDialog dialog, WordEntry entry, int generation, WordbookDownloads page, String anchor, JSONObject data, String key) {
        this.dialog = dialog;
        this.entry = entry;
        this.generation = generation;
        this.page = page;
        this.anchor = anchor;
        this.data = data;
        this.key = key;
    }

    @Override
    public final void run() {
        // Applies only while the dialog is alive, this entry is still current, and no navigation
        // has happened since generation was captured.
        if (dialog.alive() && dialog.current() == entry && generation == dialog.originalNavigationGeneration) {
            OxfordOriginalView original = dialog.originalView;
            // Scrolling in place needs a matching source key and a non-empty anchor. When the page
            // matches but the view is not attached, the task ends without scrolling or rendering.
            if (original != null && ((String) page.app).equals(original.sourceKey) && !anchor.isEmpty()) {
                if (original.attached()) {
                    WebView webView = original.web;
                    // Any existing fragment is cut from the current URL before the encoded anchor
                    // is added, so "page#a" with anchor "b c" becomes "page#b%20c" rather than
                    // keeping two fragments.
                    webView.loadUrl(webView.getUrl().split("#", 2)[0] + "#" + Uri.encode(anchor));
                    return;
                }
                return;
            }
            // The new entry is keyed by the page's source key but keeps the current entry's
            // sentence, source and translation.
            WordEntry next = new WordEntry((String) page.app, entry.sentence, entry.sourceId, entry.sourceTitle);
            next.translation = entry.translation;
            next.data = data;
            next.originalDefinition = true;
            next.originalKey = key;
            next.originalAnchor = anchor;
            dialog.history.addLast(next);
            dialog.render();
        }
    }
}
