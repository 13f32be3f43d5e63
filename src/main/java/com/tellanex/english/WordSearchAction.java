package com.tellanex.english;

import android.view.inputmethod.InputMethodManager;

// Dispatches the word-search callbacks by id: submit, clear history, or reopen
// the IME; the last must no-op once the dialog is gone, hence the default branch.
final class WordSearchAction implements Runnable {
    private final WordSearchDialog owner;
    private final int id;

    WordSearchAction(WordSearchDialog owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        // Ids: 0 submits, 1 clears stored history and re-renders, anything else shows the IME.
        switch (id) {
            case 0:
                owner.submit();
                break;
            case 1:
                owner.prefs.edit().remove("recent").apply();
                owner.renderRecent();
                break;
            default:
                WordSearchDialog word = owner;
                // May run after the dialog closed or a detail dialog opened, so it rechecks the
                // same state as submit first.
                if (word.closed || word.a.wordSearch != word
                        || word.a.isFinishing() || word.a.isDestroyed()
                        || word.a.wordDialog != null) return;
                word.a.getSystemService(InputMethodManager.class)
                    .showSoftInput(word.input, InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }
}
