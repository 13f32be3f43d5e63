package com.tellanex.english;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

// Submits the search from either the IME action or a physical/hardware Enter
// key-up; anything else falls through so the input keeps its default handling.
final class WordSearchEditorListener implements TextView.OnEditorActionListener {
    private final WordSearchDialog owner;

    WordSearchEditorListener(WordSearchDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only Enter key-up counts, so one press submits once. Returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP)) {
            owner.submit();
            return true;
        }
        return false;
    }
}
