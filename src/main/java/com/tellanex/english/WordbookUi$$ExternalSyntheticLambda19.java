package com.tellanex.english;

import android.widget.TextView;

public final class WordbookUi$$ExternalSyntheticLambda19 implements Runnable {
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda19(WordbookUi wordbookUi, int i) {
        this.f$0 = wordbookUi;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WordbookUi wordbookUi = this.f$0;
        // Repeated values are skipped, so the text changes only when the percent does.
        // downloadStatus is null while no status view exists.
        if (wordbookUi.alive() && wordbookUi.percent != this.f$1) {
            wordbookUi.percent = this.f$1;
            TextView textView = wordbookUi.downloadStatus;
            if (textView != null) {
                textView.setText("正在添加 " + wordbookUi.percent + "%");
            }
        }
    }
}
