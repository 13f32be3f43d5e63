/*
 * Handles a tap for one of two actions chosen by kind. Kind 0 flips the mastered flag of a
 * wordbook word in the progress table and relabels the tapped button. Any other kind pushes an
 * example lookup for an inflected form onto the WordDialog history. The first and second fields
 * carry the payload for that kind and are cast on each click.
 */
package com.tellanex.english;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

/**
 * Click picked by kind: 0 toggles a book word's mastered mark, other kinds open a form's example
 * lookup.
 */
public final class MasteredClickListener implements View.OnClickListener {
    public final int kind;
    public final WordDialog dialog;
    public final Object first;
    public final Object second;

    public MasteredClickListener(WordDialog dialog, Object first, Object second, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = dialog.a;
                WordEntry entry = (WordEntry) this.first;
                // The flag is read fresh at click time and the written value is its inverse; e.g.
                // a word stored as mastered is written with 0 and the button goes back to the
                // plain label.
                boolean mastered = mainActivity.app.wordbooks.mastered(dialog.bookId, entry.word);
                ContentValues values = new ContentValues();
                values.put("book", dialog.bookId);
                values.put("word", Store.entryKey(dialog.bookId, entry.word));
                values.put("mastered", mastered ? 0 : 1);
                mainActivity.app.wordbooks.getWritableDatabase().insertWithOnConflict("progress", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                ((Button) this.second).setText(mastered ? "标记已掌握" : "✓ 已掌握 · 点击取消");
                // bookChanged runs only after the row is written, so anything it re-reads sees the
                // new flag; it may be null.
                MasteredSyncTask runnable = dialog.bookChanged;
                if (runnable != null) runnable.run();
                return;
            default:
                // Keeps the current entry's sentence, source and translation so the form is looked
                // up in the same context, with the candidate's headword passed as the preferred
                // head.
                WordEntry current = dialog.current();
                JSONObject form = (JSONObject) this.first;
                dialog.push(form.optString("form"), current.sentence, current.sourceId, current.sourceTitle, current.translation, true, ((JSONObject) this.second).optString("headword"));
                return;
        }
    }
}
