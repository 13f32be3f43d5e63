/*
 * Handles one dialog button chosen by kind over two untyped arguments. Kind 0 records a deferral
 * of an offered release. Kind 1 removes saved words by the normalized form stored for the chosen
 * word, in one transaction, and then refreshes the activity. Any other kind deletes an article and
 * clears the activity's references to it.
 */
package com.tellanex.english;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

/**
 * Dialog button picked by kind: 0 defers the offered update, 1 removes a saved word, other kinds
 * delete an article.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    /**
     * Each case casts first and second to the types it expects, so a mismatched pair fails with
     * ClassCastException on click.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DialogButtonListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface p, int w) {
        switch (this.kind) {
            // Writes the same deferred and deferredAt keys as the offer dialog's negative button,
            // so automatic checks skip this release code for DEFERRAL_MS.
            case 0:
                ((AppUpdates) this.first).prefs.edit().putInt("deferred",((AppRelease)this.second).code)
                        .putLong("deferredAt",System.currentTimeMillis()).apply();
                return;
            case 1:
                MainActivity activity = (MainActivity) this.first;
                Store store = activity.app.store;
                long id = ((SavedWord) this.second).id;
                SQLiteDatabase db = store.getWritableDatabase();
                // Reading the normalized form and removing by it share one transaction.
                // endTransaction in the finally rolls back unless setTransactionSuccessful was
                // reached.
                db.beginTransaction();
                try {
                    String normalized = null;
                    android.database.Cursor cursor = db.rawQuery("SELECT normalized FROM saved_word WHERE id=?",
                            new String[]{Long.toString(id)});
                    try {
                        if (cursor.moveToFirst()) normalized = cursor.getString(0);
                    } catch (Throwable rowFailure) {
                        // On a failure while reading the row, the cursor is closed with any close
                        // failure attached as suppressed, and the original failure is rethrown.
                        if (cursor != null) {
                            try { cursor.close(); } catch (Throwable closeFailure) { rowFailure.addSuppressed(closeFailure); }
                        }
                        throw rowFailure;
                    }
                    cursor.close();
                    // When no row has this id nothing is removed, yet the transaction still
                    // commits.
                    if (normalized != null) store.removeSavedWordsNormalized(db, normalized);
                    db.setTransactionSuccessful();
                } catch (RuntimeException protectedFailure) {
                    // Unchecked failures pass through unchanged and checked ones are wrapped with
                    // a Chinese message. Either way the render, emit and toast below are skipped.
                    throw protectedFailure;
                } catch (Exception failure) {
                    throw new IllegalStateException("无法保留本地单词释义，请重试。", failure);
                } finally {
                    db.endTransaction();
                }
                activity.render();
                activity.app.emit();
                activity.toast("已移出单词本");
                return;
            default:
                MainActivity activity2 = (MainActivity) this.first;
                String id2 = ((Article) this.second).id;
                // Deleting an article also drops its translations, every screen reference to its
                // id and its playback, then returns to the library.
                try {
                activity2.app.imports.deleteArticle(id2);
                activity2.app.translations.forget(id2);
                if(id2.equals(activity2.articleId))activity2.articleId=null;
                if(id2.equals(activity2.importId))activity2.importId=null;
                // The reader's start position is reset to 0 together with its id.
                if(id2.equals(activity2.readerStartId)){activity2.readerStartId=null;activity2.readerStart=0;}
                if(id2.equals(activity2.editingId)){activity2.editingId=null;
                    activity2.titleInput=activity2.bodyInput=null;activity2.editBaseBody="";activity2.formTitle="";activity2.formBody="";}
                activity2.page = "library";
                activity2.render();
                // A run reading the deleted article ends with it.
                if (PlaybackService.instance != null) PlaybackService.instance.reconcilePlaylist();
                activity2.toast("文章已删除");
                } catch (Exception error) { activity2.message("未能删除文章", Playlist.error(error)); }
                return;
        }
    }
}
