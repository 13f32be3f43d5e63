/*
 * Pairs a WordDialog with one JSON candidate, so that running it later calls chooseOwnCandidate
 * with that same object.
 */
package com.tellanex.english;

import org.json.JSONObject;

public final class OwnDictionaryChoice implements Runnable {
    public final WordDialog dialog;
    public final JSONObject object;

    public OwnDictionaryChoice(WordDialog dialog, JSONObject object) {
        this.dialog = dialog;
        this.object = object;
    }

    @Override public void run() {
        dialog.chooseOwnCandidate(object);
    }
}
