/*
 * Runs one of several small jobs chosen by kind over two untyped arguments, each case casting them
 * to the types it needs. Case 0 ends an update download and calls install when the foreground
 * activity is visible. Cases 1 and 2 do store or network work and pass the outcome to the
 * activity's handler as LibraryTask, a failure callback or LoginErrorTask. The remaining cases act
 * on views: a confirmation dialog, the editor, a repeated search, merging the wordbook catalog and
 * restoring its scroll.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable picked by kind: 0 finishes the update download, 1 loads the library rows, 2 requests
 * the sign-in SMS, 3 confirms removing a saved word, 4 opens the editor, 5 repeats a recent search,
 * 6 merges the wordbook catalog, other kinds restore the catalog's scroll.
 */
public final class DownloadFinishedTask implements Runnable {
    /**
     * Meaning depends on kind; a pair of the wrong types fails with ClassCastException when run.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DownloadFinishedTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdates updates = (AppUpdates) this.first;
                AlertDialog owned = (AlertDialog) this.second;
                updates.downloading = false; updates.downloadCall = null;
                // The download dialog is dismissed only while it is still the tracked one; a
                // dialog that replaced it stays open.
                if (updates.dialog != owned) owned = null;
                if (owned != null) {
                    if (updates.dialog == owned) { updates.dialog = null; updates.dialogOwner = null; }
                    owned.dismiss();
                }
                MainActivity current = updates.app.foreground;
                // readyOffered is set only when install is actually called; with no visible
                // foreground activity it stays false.
                if (current != null && updates.visible(current)) { updates.readyOffered = true; updates.install(current); }
                return;
            case 1:
                LibraryList list = (LibraryList) this.first;
                MainActivity owner = list.a;
                ArrayList loaded;
                List read;
                try {
                    // A load failure posts list::failed and stops, so no LibraryTask is sent.
                    loaded = owner.app.store.libraryRows();
                    read = Collections.emptyList();
                } catch (Exception e) { owner.handler.post(list::failed); return; }
                // The imports revision is read after the rows and handed over with them, together
                // with an empty read list.
                int tags = owner.app.imports.revision.get(); owner.handler.post(new LibraryTask(list, loaded, (HomeUi) this.second, tags, read));
                return;
            case 2:
                LoginDialog dialog = (LoginDialog) this.first;
                String number = (String) this.second;
                MainActivity owner2 = dialog.a;
                try {
                    AuthManager auth = owner2.app.auth;
                    // The phone number goes to the SMS sign-in endpoint. The response is handed
                    // back as LibraryTask kind 2 and an error as LoginErrorTask kind 0.
                    JSONObject response = auth.call("/v1/auth/sms", new JSONObject().put("phone", number));
                    owner2.handler.post(new LibraryTask(dialog,response,number,2));
                } catch (Exception error) {
                    owner2.handler.post(new LoginErrorTask(dialog, error, 0));
                }
                return;
            case 3:
                MainActivity owner3 = (MainActivity) this.first;
                // Confirming runs DialogButtonListener kind 1, which does the removal; cancelling
                // does nothing.
                new AlertDialog.Builder(owner3).setTitle("移出单词本")
                        .setMessage("将 " + ((SavedWord) this.second).word + " 移出单词本？").setNegativeButton("取消", null)
                        .setPositiveButton("移出", new DialogButtonListener(owner3, (SavedWord) this.second, 1)).show();
                return;
            case 4:
                // The calling dialog is dismissed before the editor opens with no article.
                MainActivity activity = (MainActivity) this.first;
                ((Dialog) this.second).dismiss();
                activity.openEditor(null);
                return;
            case 5:
                WordSearchDialog search = (WordSearchDialog) this.first;
                search.input.setText((String) this.second);
                // The cursor is moved to the end of the inserted term before the search is
                // submitted.
                search.input.setSelection(search.input.length());
                search.submit();
                return;
            case 6:
                WordbookUi ui = (WordbookUi) this.first;
                // Skipped once the wordbook screen is no longer alive.
                if (ui.alive()) {
                    ui.catalog = (ArrayList) this.second;
                    // Books from the app's wordbooks whose id is missing from the fetched catalog
                    // are appended after it: catalog a, b with local b, c gives a, b, c.
                    for (JSONObject local : ui.a.app.wordbooks.books()) {
                        boolean exists = false;
                        for (JSONObject item : (ArrayList<JSONObject>) ui.catalog) if (item.optString("id").equals(local.optString("id"))) exists = true;
                        if (!exists) ui.catalog.add(local);
                    }
                    ui.loading = false; ui.refreshView();
                }
                return;
            default:
                WordbookUi ui2 = ((CatalogLayoutListener) this.first).ui;
                // Scroll is restored only while this scroll view is still both catalogScroll and
                // a.scroll.
                if (ui2.alive() && ui2.catalogScroll == this.second && ui2.a.scroll == this.second) {
                    // The target is the anchor card's top minus its saved offset, or the saved Y
                    // when the lookup gives null, clamped at 0. For example, top 900 with offset
                    // 120 gives 780.
                    View anchor = (View) ui2.catalogCards.get(ui2.catalogAnchor);
                    ((ScrollView) this.second).scrollTo(0, Math.max(0, anchor == null ? ui2.catalogScrollY : anchor.getTop() - ui2.catalogAnchorOffset));
                    ui2.catalogRestorePending = false;
                }
                return;
        }
    }
}
