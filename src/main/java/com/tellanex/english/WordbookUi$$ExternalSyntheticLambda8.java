package com.tellanex.english;

import org.json.JSONObject;

/**
 * Download job. Id 0 runs on the worker. Id 1 runs on the main thread after a successful save.
 */
public final class WordbookUi$$ExternalSyntheticLambda8 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ boolean f$2;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda8(WordbookUi wordbookUi, JSONObject jSONObject, boolean z) {
        this.$r8$classId = 0;
        this.f$0 = wordbookUi;
        this.f$1 = jSONObject;
        this.f$2 = z;
    }

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda8(WordbookUi wordbookUi, boolean z, JSONObject jSONObject) {
        this.$r8$classId = 1;
        this.f$0 = wordbookUi;
        this.f$2 = z;
        this.f$1 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        JSONObject jSONObject = this.f$1;
        WordbookUi wordbookUi = this.f$0;
        boolean z = this.f$2;
        switch (i) {
            case 0:
                MainActivity mainActivity = wordbookUi.a;
                try {
                    // Progress goes through Lambda15, so the worker thread never touches views.
                    wordbookUi.downloadSource.download(jSONObject, new WordbookUi$$ExternalSyntheticLambda15(wordbookUi));
                    mainActivity.handler.post(new WordbookUi$$ExternalSyntheticLambda8(wordbookUi, z, jSONObject));
                    return;
                } catch (Exception e) {
                    // The error text, the book and the autoOpen flag are handed to the failure
                    // handler on the main thread.
                    String error = Playlist.error(e);
                    mainActivity.handler.post(new UpdateCheckTask(wordbookUi, error, jSONObject, z, 2));
                    return;
                }
            default:
                // Clearing downloading allows the next download to start.
                if (wordbookUi.alive()) {
                    wordbookUi.downloading = "";
                    wordbookUi.refreshView();
                    MainActivity mainActivity2 = wordbookUi.a;
                    mainActivity2.toast("词书已保存，可离线使用");
                    // The book opens automatically only if the words page is still showing.
                    if (z && mainActivity2.page.equals("words")) {
                        wordbookUi.open(jSONObject);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
