package com.tellanex.english;

import java.util.ArrayList;

/**
 * The id picks the branch. 0 starts a refresh, 1 reports a catalog failure on the main thread, and
 * any other value loads the catalog on the worker.
 */
public final class WordbookUi$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WordbookUi f$0;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda1(WordbookUi wordbookUi, int i) {
        this.$r8$classId = i;
        this.f$0 = wordbookUi;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.refresh();
                break;
            case 1:
                WordbookUi wordbookUi = this.f$0;
                // Skipped once the screen is gone.
                if (wordbookUi.alive()) {
                    wordbookUi.loading = false;
                    wordbookUi.error = "目录加载失败，已下载词书仍可离线使用。";
                    wordbookUi.refreshView();
                    break;
                }
                break;
            default:
                WordbookUi wordbookUi2 = this.f$0;
                MainActivity mainActivity = wordbookUi2.a;
                try {
                    ArrayList books = EchoUi.books((LumaApp) wordbookUi2.downloads.app);
                    mainActivity.handler.post(new DownloadFinishedTask(wordbookUi2, books, 6));
                    return;
                } catch (Exception e) {
                    mainActivity.handler.post(new WordbookUi$$ExternalSyntheticLambda1(wordbookUi2, 1));
                    return;
                }
        }
    }
}
