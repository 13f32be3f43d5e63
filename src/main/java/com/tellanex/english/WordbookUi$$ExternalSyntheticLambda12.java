package com.tellanex.english;

import org.json.JSONObject;

/**
 * Two uses. Id 0 syncs a word's mastered mark after the word dialog changes it. Id 1 applies a
 * loaded article to a library row. f$3 holds a JSONObject or an Article depending on the
 * constructor.
 */
public final class WordbookUi$$ExternalSyntheticLambda12 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ String f$2;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda12(LibraryList$Holder holder, int i, Article article, String str) {
        this.$r8$classId = 1;
        this.f$0 = holder;
        this.f$1 = i;
        this.f$3 = article;
        this.f$2 = str;
    }

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda12(WordbookUi wordbookUi, int i, String str, JSONObject jSONObject) {
        this.$r8$classId = 0;
        this.f$0 = wordbookUi;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                WordbookUi wordbookUi = (WordbookUi) this.f$0;
                // Dropped if the list dialog was dismissed or reopened since the word dialog was
                // opened from it, because openGeneration has moved on.
                if (wordbookUi.alive() && this.f$1 == wordbookUi.openGeneration && wordbookUi.adapter != null) {
                    MainActivity mainActivity = wordbookUi.a;
                    // Uses the word the dialog currently shows, not the clicked row, and rereads
                    // mastered state from storage.
                    String word = mainActivity.wordDialog.current().word;
                    String str = this.f$2;
                    String entryKey = Store.entryKey(str, word);
                    if (mainActivity.app.wordbooks.mastered(str, word)) {
                        wordbookUi.currentMastered.add(entryKey);
                    } else {
                        wordbookUi.currentMastered.remove(entryKey);
                    }
                    wordbookUi.adapter.notifyDataSetChanged();
                    wordbookUi.updateStats((JSONObject) this.f$3);
                    break;
                }
                break;
            default:
                LibraryList$Holder holder = (LibraryList$Holder) this.f$0;
                // Cleared before the checks, so it is reset even when the list is no longer
                // current.
                holder.loading = false;
                LibraryList libraryList = holder.library;
                if (libraryList.current()) {
                    int i = this.f$1;
                    if (i == holder.generation) {
                        Article article = (Article) this.f$3;
                        if (article != null) {
                            holder.article = article;
                            holder.more.setEnabled(true);
                            HomeUi homeUi = libraryList.owner;
                            homeUi.coverKeys.put(holder.id, CoverArt.key(article, "echo-cover-2-cartoon"));
                            homeUi.summaries.put(holder.id, this.f$2);
                            MainActivity mainActivity = libraryList.a;
                            mainActivity.app.covers.bind(mainActivity, article, holder.cover);
                        }
                    }
                    // A stale generation or a set again flag starts another load.
                    if (holder.again || i != holder.generation) {
                        holder.load();
                    }
                    return;
                }
                return;
        }
    }
}
