package com.tellanex.english;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class WordDialog$$ExternalSyntheticLambda5 implements View.OnClickListener {
    public final int $r8$classId;
    public final WordDialog f$0;
    public final Object f$1;
    public final Object f$2;

    public WordDialog$$ExternalSyntheticLambda5(WordDialog arg0, Object arg1, Object arg2, int arg3) {
        this.$r8$classId = arg3;
        this.f$0 = arg0;
        this.f$1 = arg1;
        this.f$2 = arg2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Reads the mastered flag at click time and writes the inverse. It then updates
                // the label and runs bookChanged when set.
                WordDialog wordDialog = this.f$0;
                MainActivity mainActivity = wordDialog.a;
                WordDialog$Entry entry = (WordDialog$Entry) this.f$1;
                boolean zMastered = mainActivity.app.wordbooks.mastered(wordDialog.bookId, entry.word);
                ContentValues values = new ContentValues();
                values.put("book", wordDialog.bookId);
                values.put("word", Store.entryKey(wordDialog.bookId, entry.word));
                values.put("mastered", zMastered ? 0 : 1);
                mainActivity.app.wordbooks.getWritableDatabase().insertWithOnConflict("progress", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                ((Button) this.f$2).setText(zMastered ? "标记已掌握" : "✓ 已掌握 · 点击取消");
                WordbookUi$$ExternalSyntheticLambda12 runnable = wordDialog.bookChanged;
                if (runnable != null) runnable.run();
                return;
            default:
                // Pushes an example lookup for the form, with the candidate's headword as the
                // preferred head. Sentence, source and translation come from the current entry.
                WordDialog wordDialog2 = this.f$0;
                WordDialog$Entry entryCurrent = wordDialog2.current();
                JSONObject jSONObject = (JSONObject) this.f$1;
                wordDialog2.push(jSONObject.optString("form"), entryCurrent.sentence, entryCurrent.sourceId, entryCurrent.sourceTitle, entryCurrent.translation, true, ((JSONObject) this.f$2).optString("headword"));
                return;
        }
    }
}
