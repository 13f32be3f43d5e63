/*
 * Opens a word dialog on the tapped row of a word book list, replacing any word dialog already
 * open. It saves the list's scroll position first, which BookIndexLoadTask restores. The new
 * dialog gets a copy of the book's words, the tapped index and a MasteredSyncTask as its
 * book-change callback.
 */
package com.tellanex.english;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BookWordClickListener implements AdapterView.OnItemClickListener {
    public final WordbookUi ui;
    public final ListView list;
    public final String id;
    public final String title;
    public final ArrayList<String> words;
    public final int generation;
    public final JSONObject book;

    public BookWordClickListener(WordbookUi ui, ListView list, String id, String title, ArrayList<String> words, int generation, JSONObject book) {
        this.ui = ui;
        this.list = list;
        this.id = id;
        this.title = title;
        this.words = words;
        this.generation = generation;
        this.book = book;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // Taps do nothing while indexLoading is set; BookIndexLoadTask clears the flag once the
        // words are in.
        if (ui.indexLoading) {
            return;
        }
        ui.savedPosition = list.getFirstVisiblePosition();
        ui.savedOffset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        MainActivity mainActivity = ui.a;
        WordDialog wordDialog = mainActivity.wordDialog;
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
        wordDialog2.bookChanged = new MasteredSyncTask(ui, generation, id, book);
        // A copy, so later appends to the list's words leave the dialog's sequence unchanged.
        wordDialog2.bookWords = new ArrayList<>(words);
        wordDialog2.bookIndex = i;
        wordDialog2.bookTitle = this.title;
        wordDialog2.bookId = id;
        wordDialog2.show(words.get(i), "", "wordbook:" + id, wordDialog2.bookTitle);
        // The positive button exists only after show, so relabelling it to return to the book has
        // to follow that call.
        wordDialog2.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("返回词书");
    }
}
