package com.tellanex.english;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

public final class WordDialog$$ExternalSyntheticLambda24 implements Runnable {
    public final WordDialog f$0;
    public final WordDialog$Entry f$1;
    public final int f$2;
    public final WordbookDownloads f$3;
    public final String f$4;
    public final JSONObject f$5;
    public final String f$6;

    public WordDialog$$ExternalSyntheticLambda24(WordDialog arg0, WordDialog$Entry arg1, int arg2, WordbookDownloads arg3, String arg4, JSONObject arg5, String arg6) {
        this.f$0 = arg0;
        this.f$1 = arg1;
        this.f$2 = arg2;
        this.f$3 = arg3;
        this.f$4 = arg4;
        this.f$5 = arg5;
        this.f$6 = arg6;
    }

    @Override
    public final void run() {
        WordDialog wordDialog = this.f$0;
        WordDialog$Entry entry = this.f$1;
        int i = this.f$2;
        WordbookDownloads wordbookDownloads = this.f$3;
        String str = this.f$4;
        JSONObject jSONObject = this.f$5;
        String str2 = this.f$6;
        // Applies only while the dialog is alive, this entry is still current, and no navigation
        // has happened since f$2 was captured.
        if (wordDialog.alive() && wordDialog.current() == entry && i == wordDialog.originalNavigationGeneration) {
            OxfordOriginalView oxfordOriginalView = wordDialog.originalView;
            // If the same source is already open and the anchor is non-empty, only the fragment
            // changes. "…/page#old" with anchor "a b" becomes "…/page#a%20b". Nothing happens if
            // the view is not attached.
            if (oxfordOriginalView != null && ((String) wordbookDownloads.app).equals(oxfordOriginalView.sourceKey) && !str.isEmpty()) {
                OxfordOriginalView oxfordOriginalView2 = wordDialog.originalView;
                if (oxfordOriginalView2.attached()) {
                    WebView webView = oxfordOriginalView2.web;
                    webView.loadUrl(webView.getUrl().split("#", 2)[0] + "#" + Uri.encode(str));
                    return;
                }
                return;
            }
            // Otherwise pushes a new entry that opens directly in original mode at the given key
            // and anchor.
            WordDialog$Entry entry2 = new WordDialog$Entry((String) wordbookDownloads.app, entry.sentence, entry.sourceId, entry.sourceTitle);
            entry2.translation = entry.translation;
            entry2.data = jSONObject;
            entry2.originalDefinition = true;
            entry2.originalKey = str2;
            entry2.originalAnchor = str;
            wordDialog.history.addLast(entry2);
            wordDialog.render();
        }
    }
}
