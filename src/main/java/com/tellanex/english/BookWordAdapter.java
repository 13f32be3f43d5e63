/*
 * Feeds a ListView with the words in the shared visible list, one TextView row per word. A word
 * gets a check mark when the key built from the book id and that word is in the wordbook UI's
 * currentMastered set.
 */
package com.tellanex.english;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class BookWordAdapter extends BaseAdapter {
    public final WordbookUi ui;
    public final ArrayList visible;
    public final String id;

    public BookWordAdapter(WordbookUi ui, ArrayList visible, String id) {
        this.ui = ui;
        this.visible = visible;
        this.id = id;
    }

    @Override
    public final int getCount() {
        return visible.size();
    }

    @Override
    public final Object getItem(int position) {
        return visible.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they shift whenever the search filter refills the list.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MainActivity a = ui.a;
        // A recycled row is reused only when it is a TextView, which is the only kind of row this
        // adapter creates.
        TextView row = convertView instanceof TextView
                ? (TextView) convertView
                : a.text("", 18, 0xff13232b);
        String word = (String) visible.get(position);
        // Mastered state is read from the in-memory set, so a row changes only after that set is
        // updated and notifyDataSetChanged runs.
        boolean mastered = ui.currentMastered.contains(Store.entryKey(id, word));
        row.setText(word + (mastered ? "   ✓" : ""));
        row.setPadding(a.dp(10), a.dp(16), a.dp(10), a.dp(16));
        row.setMinHeight(a.dp(56));
        // The spoken label carries the mastered note as words instead of the check mark.
        row.setContentDescription(word + (mastered ? "，已掌握" : ""));
        return row;
    }
}
