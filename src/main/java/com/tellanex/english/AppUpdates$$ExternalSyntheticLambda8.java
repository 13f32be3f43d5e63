package com.tellanex.english;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

public final class AppUpdates$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda8(Object obj, Object obj2, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void onClick(DialogInterface p, int w) {
        switch (this.$r8$classId) {
            case 0:
                ((AppUpdates) this.f$0).prefs.edit().putInt("deferred",((AppRelease)this.f$1).code)
                        .putLong("deferredAt",System.currentTimeMillis()).apply();
                return;
            case 1:
                MainActivity activity = (MainActivity) this.f$0;
                Store store = activity.app.store;
                long id = ((SavedWord) this.f$1).id;
                SQLiteDatabase db = store.getWritableDatabase();
                // Everything between begin and endTransaction is rolled back unless
                // setTransactionSuccessful is reached.
                db.beginTransaction();
                try {
                    String normalized = null;
                    // The id is turned into its normalized form, so every saved entry with that
                    // form is removed together.
                    android.database.Cursor cursor = db.rawQuery("SELECT normalized FROM saved_word WHERE id=?",
                            new String[]{Long.toString(id)});
                    try {
                        if (cursor.moveToFirst()) normalized = cursor.getString(0);
                    } catch (Throwable rowFailure) {
                        // The cursor is closed on both the error path and the normal path.
                        if (cursor != null) {
                            try { cursor.close(); } catch (Throwable closeFailure) { rowFailure.addSuppressed(closeFailure); }
                        }
                        throw rowFailure;
                    }
                    cursor.close();
                    if (normalized != null) store.removeSavedWordsNormalized(db, normalized);
                    db.setTransactionSuccessful();
                } catch (RuntimeException protectedFailure) {
                    throw protectedFailure;
                } catch (Exception failure) {
                    throw new IllegalStateException("无法保留本地单词释义，请重试。", failure);
                } finally {
                    db.endTransaction();
                }
                // These run only after the transaction ends without an exception. A missing row
                // still commits with nothing removed.
                activity.render();
                activity.app.emit();
                activity.toast("已移出单词本");
                return;
            default:
                MainActivity activity2 = (MainActivity) this.f$0;
                String id2 = ((Article) this.f$1).id;
                // Deleting an article also drops its translations, every screen reference to its
                // id and its playback, then returns to the library.
                try {
                activity2.app.imports.deleteArticle(id2);
                activity2.app.translations.forget(id2);
                if(id2.equals(activity2.articleId))activity2.articleId=null;
                if(id2.equals(activity2.importId))activity2.importId=null;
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
