/*
 * Packages WordDialog's lookup, retry, scroll-restore and save-toggle steps as Runnables, so they
 * can be queued on the lookups executor or posted to a view. Kind 0 runs on the worker and hands
 * its result to loaded or failed through the activity handler. Kinds 1 and 3 queue a new kind 0
 * task. Kind 2 and the save toggle touch views, so they must run on the UI thread.
 */
package com.tellanex.english;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * One Runnable type whose behaviour is chosen by kind: 0 lookup, 1 retry, 2 restore scroll,
 * 3 re-queue lookup, other values toggle saved state.
 */
public final class WordLookupTask implements Runnable {
    public final int kind;
    public final WordDialog dialog;
    public final WordEntry entry;

    public WordLookupTask(WordDialog dialog, WordEntry entry, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.entry = entry;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = dialog.a;
        WordEntry entry = this.entry;
        switch (kind) {
            case 0:
                try {
                    // Example lookups pass the preferred headword, and the result is serialized on
                    // this thread before posting.
                    JSONObject result = entry.exampleLookup ? EchoUi.lookupExample(mainActivity, entry.word, entry.preferredHead) : EchoUi.lookup(mainActivity, entry.word);
                    String text = result.toString();
                    mainActivity.handler.post(() -> dialog.loaded(entry, result, text));
                    return;
                } catch (Exception e) {
                    String message = Playlist.error(e);
                    mainActivity.handler.post(() -> dialog.failed(entry, message, e));
                    return;
                }
            case 1:
                // The error is cleared before redrawing, so the loading row shows while the queued
                // lookup runs.
                entry.error = "";
                dialog.lookups.execute(new WordLookupTask(dialog, entry, 0));
                dialog.renderDetails(entry);
                return;
            case 2:
                // Restoring is skipped if the dialog has closed or another entry is now on top.
                if (dialog.alive() && dialog.current() == entry) {
                    dialog.scroll.scrollTo(0, entry.scrollY);
                    return;
                }
                return;
            case 3:
                // Queues the lookup only if the dialog is alive and the entry is still on screen.
                if (dialog.alive() && dialog.current() == entry) dialog.lookups.execute(new WordLookupTask(dialog, entry, 0));
                return;
            default:
                // Save toggle for the entry on screen only. A saved key has its normalized matches
                // removed in one transaction. Otherwise the word is saved with its data as text,
                // or with an empty string while data is null. Any failure shows the failure toast.
                if (!dialog.alive()) return;
                try {
                    WordEntry shown = dialog.current();
                    if (entry != shown) return;
                    String key = WordDialog.saveKey(entry);
                    if (mainActivity.app.store.savedWord(key) != null) {
                        Store store = mainActivity.app.store;
                        SQLiteDatabase db = store.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            store.removeSavedWordsNormalized(db, Store.normalizedWord(key));
                            db.setTransactionSuccessful();
                        } catch (RuntimeException protectedFailure) {
                            throw protectedFailure;
                        } catch (Exception failure) {
                            throw new IllegalStateException("无法保留本地单词释义，请重试。", failure);
                        } finally {
                            db.endTransaction();
                        }
                        dialog.updateSaved(entry);
                        mainActivity.toast("已移出单词本");
                        return;
                    }
                    mainActivity.app.store.saveWord(key, entry.sentence, entry.sourceId, entry.sourceTitle, entry.data == null ? "" : entry.data.toString());
                    dialog.updateSaved(entry);
                    mainActivity.toast("已加入单词本");
                    return;
                } catch (Exception unused) {
                    mainActivity.toast("操作失败，请重试");
                    return;
                }
        }
    }
}
