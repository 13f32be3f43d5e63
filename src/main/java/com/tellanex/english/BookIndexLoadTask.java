/*
 * Loads a word book's index off the main thread and applies it to the list dialog that asked for
 * it. The kind-0 task reads the words and mastered keys from WordbookIndex and posts a kind-1 task
 * through the activity's handler; if reading fails, it posts an OxfordAudioTask of kind 3 instead.
 * The kind-1 task applies the result only if the UI is alive, generation still equals
 * openGeneration and the dialog is still listDialog, so a closed or reopened list drops a stale
 * load.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Two-stage index load. Kind 0 runs on indexWorker and reads the book's words and mastered keys. Kind
 * 1 runs on the main thread and fills the dialog. The second constructor puts the visible list in
 * first and the mastered set in second, so their types depend on the kind.
 */
public final class BookIndexLoadTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Serializable second;
    public final WordbookUi ui;
    public final int generation;
    public final AlertDialog dialog;
    public final ArrayList all;
    public final ArrayList words;
    public final JSONObject book;
    public final EditText search;
    public final ListView list;

    public BookIndexLoadTask(WordbookUi ui, WordbookIndex index, String id, int generation, AlertDialog dialog, ArrayList all, ArrayList words, JSONObject book, EditText search, ListView list) {
        this.kind = 0;
        this.ui = ui;
        this.first = index;
        this.second = id;
        this.generation = generation;
        this.dialog = dialog;
        this.all = all;
        this.words = words;
        this.book = book;
        this.search = search;
        this.list = list;
    }

    public BookIndexLoadTask(WordbookUi ui, int generation, AlertDialog dialog, ArrayList all, ArrayList words, ArrayList visible, HashSet mastered, JSONObject book, EditText search, ListView list) {
        this.kind = 1;
        this.ui = ui;
        this.generation = generation;
        this.dialog = dialog;
        this.all = all;
        this.words = words;
        this.first = visible;
        this.second = mastered;
        this.book = book;
        this.search = search;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity mainActivity = ui.a;
                try {
                    final ArrayList words = ((WordbookIndex) this.first).words((String) this.second);
                    final HashSet masteredWords = ((WordbookIndex) this.first).masteredWords((String) this.second);
                    // The arguments shift here. The loaded words fill the new task's words field,
                    // and this task's words list becomes its visible list in first, so kind 1
                    // appends the loaded words into this task's words list.
                    mainActivity.handler.post(new BookIndexLoadTask(ui, this.generation, this.dialog, this.all, words, this.words, masteredWords, this.book, this.search, this.list));
                    return;
                } catch (Exception unused) {
                    mainActivity.handler.post(new OxfordAudioTask(ui, this.generation, this.dialog, 3));
                    return;
                }
            default:
                if (ui.alive() && this.generation == ui.openGeneration && ui.listDialog == this.dialog) {
                    HashSet masteredSet = (HashSet) this.second;
                    // Both the full list and the visible list receive every loaded word, and the
                    // mastered keys merge into currentMastered.
                    all.addAll(this.words);
                    ((ArrayList) this.first).addAll(this.words);
                    ui.currentMastered.addAll(masteredSet);
                    // Clearing indexLoading lets BookWordClickListener accept taps on the list
                    // again.
                    ui.indexLoading = false;
                    EchoUi.busy(ui.stats, false);
                    ui.updateStats(this.book);
                    this.search.setEnabled(true);
                    ui.adapter.notifyDataSetChanged();
                    // Restores the scroll position last saved by the dismiss or word-click
                    // listener, so the list reopens at the same row.
                    int position = ui.savedPosition;
                    int offset = ui.savedOffset;
                    this.list.setSelectionFromTop(position, offset);
                    return;
                }
                return;
        }
    }
}
