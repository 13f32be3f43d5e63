package com.tellanex.english;

import android.text.Editable;
import android.text.TextWatcher;

// Keeps the search button's enabled state in step with the query validity and
// mirrors the editor text onto the activity draft field on every change.
final class WordSearchTextWatcher implements TextWatcher {
    private final WordSearchDialog owner;

    WordSearchTextWatcher(WordSearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence value, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence value, int start, int before, int count) {
        // The button is enabled only for text query accepts. The draft keeps the raw text, not the
        // cleaned word.
        owner.search.setEnabled(!WordSearchDialog.query(value.toString()).isEmpty());
        owner.a.wordSearchDraft = value.toString();
    }

    @Override
    public void afterTextChanged(Editable value) { }
}
