package com.tellanex.english;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class WordbookUi$$ExternalSyntheticLambda5 implements AdapterView.OnItemClickListener {
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ ListView f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ArrayList f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ JSONObject f$6;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda5(WordbookUi wordbookUi, ListView listView, String str, String str2, ArrayList arrayList, int i, JSONObject jSONObject) {
        this.f$0 = wordbookUi;
        this.f$1 = listView;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = arrayList;
        this.f$5 = i;
        this.f$6 = jSONObject;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        WordbookUi wordbookUi = this.f$0;
        if (wordbookUi.indexLoading) {
            return;
        }
        ListView listView = this.f$1;
        // Saves the scroll position for the next open. The offset is the first child's top, or 0
        // when no rows are laid out.
        wordbookUi.savedPosition = listView.getFirstVisiblePosition();
        wordbookUi.savedOffset = listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();
        MainActivity mainActivity = wordbookUi.a;
        WordDialog wordDialog = mainActivity.wordDialog;
        // Only one word dialog exists at a time. The old one is marked destroying, dismissed and
        // closed before the new one replaces it.
        if (wordDialog != null) {
            wordDialog.destroying = true;
            Dialog dialog = wordDialog.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            wordDialog.close();
        }
        WordDialog wordDialog2 = new WordDialog(mainActivity, false, false);
        mainActivity.wordDialog = wordDialog2;
        ArrayList<String> arrayList = this.f$4;
        final String str = this.f$2;
        final JSONObject jSONObject = this.f$6;
        final int i2 = this.f$5;
        wordDialog2.bookChanged = new WordbookUi$$ExternalSyntheticLambda12(wordbookUi, i2, str, jSONObject);
        // A copy, so later search filtering of the shared list does not change the dialog's word
        // list.
        wordDialog2.bookWords = new ArrayList<>(arrayList);
        // i indexes the filtered list, the same list just copied, not the full index.
        wordDialog2.bookIndex = i;
        wordDialog2.bookTitle = this.f$3;
        wordDialog2.bookId = str;
        wordDialog2.show(arrayList.get(i), "", "wordbook:" + str, wordDialog2.bookTitle);
        // The dialog is already shown here; AlertDialog returns no button before that.
        wordDialog2.dialog.getButton(-1).setText("返回词书");
    }
}
