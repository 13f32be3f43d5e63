package com.tellanex.english;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;

import java.util.ArrayList;

public final class WordbookUi$4 implements TextWatcher {
    public final /* synthetic */ WordbookUi this$0;
    public final /* synthetic */ ArrayList val$visible;
    public final /* synthetic */ ArrayList val$all;
    public final /* synthetic */ ListView val$openedList;

    public WordbookUi$4(WordbookUi this$0, ArrayList visible, ArrayList all, ListView openedList) {
        this.this$0 = this$0;
        this.val$visible = visible;
        this.val$all = all;
        this.val$openedList = openedList;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // The query and each word pass through the same normalizedWord, so both sides are compared
        // in the same form.
        String query = Store.normalizedWord(text.toString());
        val$visible.clear();
        for (String word : (ArrayList<String>) val$all)
            if (Store.normalizedWord(word).contains(query))
                val$visible.add(word);
        this$0.adapter.notifyDataSetChanged();
        // Jumps to the top because old positions no longer point at the same words.
        val$openedList.setSelection(0);
    }

    @Override
    public final void afterTextChanged(Editable text) {
    }
}
