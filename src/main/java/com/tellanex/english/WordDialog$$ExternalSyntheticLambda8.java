package com.tellanex.english;

import android.view.View;

public final class WordDialog$$ExternalSyntheticLambda8 implements View.OnClickListener {
    public final int $r8$classId;
    public final WordDialog f$0;

    public WordDialog$$ExternalSyntheticLambda8(WordDialog arg0, int arg1) {
        this.$r8$classId = arg1;
        this.f$0 = arg0;
    }

    @Override
    public final void onClick(View view) {
        // 0 steps to the previous book word, 1 goes back, other values step to the next.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.bookStep(-1);
                return;
            case 1:
                this.f$0.back();
                return;
            default:
                this.f$0.bookStep(1);
                return;
        }
    }
}
