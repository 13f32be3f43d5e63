/*
 * Filters a word list as the user types. On each text change it refills the shared visible list
 * with the words from the full list whose normalized form contains the normalized query, then
 * tells the wordbook adapter to redraw and jumps the list back to its first row.
 */
package com.tellanex.english;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import java.util.ArrayList;

public final class BookSearchWatcher implements TextWatcher {
    public final WordbookUi ui;
    public final ArrayList visible;
    public final ArrayList all;
    public final ListView openedList;

    public BookSearchWatcher(WordbookUi ui, ArrayList visible, ArrayList all, ListView openedList) {
        this.ui = ui;
        this.visible = visible;
        this.all = all;
        this.openedList = openedList;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        String query = Store.normalizedWord(text.toString());
        // visible is the adapter's backing list, so it is cleared and refilled in place rather
        // than replaced.
        visible.clear();
        for (String word : (ArrayList<String>) all)
            if (Store.normalizedWord(word).contains(query))
                visible.add(word);
        ui.adapter.notifyDataSetChanged();
        openedList.setSelection(0);
    }

    @Override
    public final void afterTextChanged(Editable text) {
    }
}
