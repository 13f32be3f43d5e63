/*
 * Carries a background result back into UI state and drops it when it is stale. Each branch
 * compares the generation captured when the task was built with the owner's current generation.
 */
package com.tellanex.english;

import org.json.JSONObject;

/**
 * Two uses. Kind 0 syncs a word's mastered mark after the word dialog changes it. Kind 1 applies a
 * loaded article to a library row. item holds a JSONObject or an Article depending on the
 * constructor.
 */
public final class MasteredSyncTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int generation;
    public final Object item;
    public final String text;

    public MasteredSyncTask(LibraryHolder holder, int generation, Article article, String summary) {
        this.kind = 1;
        this.owner = holder;
        this.generation = generation;
        this.item = article;
        this.text = summary;
    }

    public MasteredSyncTask(WordbookUi ui, int generation, String bookId, JSONObject book) {
        this.kind = 0;
        this.owner = ui;
        this.generation = generation;
        this.text = bookId;
        this.item = book;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WordbookUi wordbookUi = (WordbookUi) this.owner;
                // Skips the update if the screen is gone, if another book list was opened since
                // (open() increments openGeneration), or if no adapter exists yet.
                if (wordbookUi.alive() && this.generation == wordbookUi.openGeneration && wordbookUi.adapter != null) {
                    MainActivity mainActivity = wordbookUi.a;
                    // The word is read from the word dialog when the task runs rather than being
                    // captured, so it is whichever word that dialog currently shows.
                    String word = mainActivity.wordDialog.current().word;
                    String entryKey = Store.entryKey(text, word);
                    // Re-reads the stored mastered flag instead of toggling, so running the task
                    // twice leaves the same result.
                    if (mainActivity.app.wordbooks.mastered(text, word)) {
                        wordbookUi.currentMastered.add(entryKey);
                    } else {
                        wordbookUi.currentMastered.remove(entryKey);
                    }
                    wordbookUi.adapter.notifyDataSetChanged();
                    // The stats line counts currentMastered, so it must be updated after the set
                    // changes.
                    wordbookUi.updateStats((JSONObject) this.item);
                    break;
                }
                break;
            default:
                LibraryHolder holder = (LibraryHolder) this.owner;
                // loading is cleared first, on every path, even when the result is later
                // discarded.
                holder.loading = false;
                LibraryList libraryList = holder.library;
                if (libraryList.current()) {
                    if (generation == holder.generation) {
                        Article article = (Article) this.item;
                        // A null article changes nothing here but still reaches the reload check
                        // below.
                        if (article != null) {
                            holder.article = article;
                            holder.more.setEnabled(true);
                            HomeUi homeUi = libraryList.owner;
                            homeUi.coverKeys.put(holder.id, CoverArt.key(article, "echo-cover-2-cartoon"));
                            homeUi.summaries.put(holder.id, this.text);
                            MainActivity mainActivity = libraryList.a;
                            mainActivity.app.covers.bind(mainActivity, article, holder.cover);
                        }
                    }
                    // Reloads when holder.again is set or when the generation moved on. For
                    // example, with holder.generation 5 and task generation 4, the article is
                    // discarded and load() runs again.
                    if (holder.again || generation != holder.generation) {
                        holder.load();
                    }
                    return;
                }
                return;
        }
    }
}
