package com.tellanex.english;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Two-stage index load. Id 0 runs on indexWorker and reads the book's words and mastered keys. Id
 * 1 runs on the main thread and fills the dialog. The second constructor puts the visible list in
 * f$1 and the mastered set in f$2, so their types depend on the id.
 */
public final class WordbookUi$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Serializable f$2;
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ AlertDialog f$4;
    public final /* synthetic */ ArrayList f$5;
    public final /* synthetic */ ArrayList f$6;
    public final /* synthetic */ JSONObject f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ ListView f$9;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda7(WordbookUi wordbookUi, WordbookIndex connectionPool, String str, int i, AlertDialog alertDialog, ArrayList arrayList, ArrayList arrayList2, JSONObject jSONObject, EditText editText, ListView listView) {
        this.$r8$classId = 0;
        this.f$0 = wordbookUi;
        this.f$1 = connectionPool;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = alertDialog;
        this.f$5 = arrayList;
        this.f$6 = arrayList2;
        this.f$7 = jSONObject;
        this.f$8 = editText;
        this.f$9 = listView;
    }

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda7(WordbookUi wordbookUi, int i, AlertDialog alertDialog, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, HashSet hashSet, JSONObject jSONObject, EditText editText, ListView listView) {
        this.$r8$classId = 1;
        this.f$0 = wordbookUi;
        this.f$3 = i;
        this.f$4 = alertDialog;
        this.f$5 = arrayList;
        this.f$6 = arrayList2;
        this.f$1 = arrayList3;
        this.f$2 = hashSet;
        this.f$7 = jSONObject;
        this.f$8 = editText;
        this.f$9 = listView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WordbookUi wordbookUi = this.f$0;
                final MainActivity mainActivity = wordbookUi.a;
                try {
                    // Both reads must succeed. If either throws, only the failure callback is
                    // posted.
                    final ArrayList words = ((WordbookIndex) this.f$1).words((String) this.f$2);
                    final HashSet masteredWords = ((WordbookIndex) this.f$1).masteredWords((String) this.f$2);
                    mainActivity.handler.post(new WordbookUi$$ExternalSyntheticLambda7(wordbookUi, this.f$3, this.f$4, this.f$5, words, this.f$6, masteredWords, this.f$7, this.f$8, this.f$9));
                    return;
                } catch (Exception unused) {
                    // The failure path gets the generation and dialog so it can check they are
                    // still current.
                    mainActivity.handler.post(new OxfordAudioTask(wordbookUi, this.f$3, this.f$4, 3));
                    return;
                }
            default:
                WordbookUi wordbookUi2 = this.f$0;
                // Applies only to the dialog this load started for. A dismissal or reopen changes
                // openGeneration or listDialog.
                if (wordbookUi2.alive() && this.f$3 == wordbookUi2.openGeneration && wordbookUi2.listDialog == this.f$4) {
                    ArrayList arrayList = this.f$5;
                    HashSet hashSet = (HashSet) this.f$2;
                    // The loaded words go into both all and the visible list, so every word shows
                    // before any search text is typed.
                    arrayList.addAll(this.f$6);
                    ((ArrayList) this.f$1).addAll(this.f$6);
                    wordbookUi2.currentMastered.addAll(hashSet);
                    // Clicks are enabled only after both lists hold the words and the mastered set
                    // is filled.
                    wordbookUi2.indexLoading = false;
                    EchoUi.busy(wordbookUi2.stats, false);
                    wordbookUi2.updateStats(this.f$7);
                    this.f$8.setEnabled(true);
                    wordbookUi2.adapter.notifyDataSetChanged();
                    // Restores the saved scroll. For a different book savedPosition is 0, so the
                    // list starts at the top.
                    int i = wordbookUi2.savedPosition;
                    int i2 = wordbookUi2.savedOffset;
                    this.f$9.setSelectionFromTop(i, i2);
                    return;
                }
                return;
        }
    }
}
