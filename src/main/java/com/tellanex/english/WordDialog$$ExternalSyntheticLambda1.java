package com.tellanex.english;

public final class WordDialog$$ExternalSyntheticLambda1 implements Runnable {
    public final int $r8$classId;
    public final WordDialog f$0;

    public WordDialog$$ExternalSyntheticLambda1(WordDialog arg0, int arg1) {
        this.$r8$classId = arg1;
        this.f$0 = arg0;
    }

    @Override
    public final void run() {
        // 0 goes back, 1 switches between concise and original modes, 2 steps to the previous book
        // word, other values step to the next.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.back();
                return;
            case 1:
                WordDialog wordDialog = this.f$0;
                WordDialog$Entry entry = wordDialog.current();
                if (entry == null || !wordDialog.alive()) return;
                // Drops pending loads for the mode being left. Each mode keeps its own scroll
                // position.
                wordDialog.originalNavigationGeneration++;
                wordDialog.stopAudio();
                if (entry.originalDefinition) entry.originalScrollY = wordDialog.scroll.getScrollY();
                else entry.conciseScrollY = wordDialog.scroll.getScrollY();
                entry.originalDefinition = !entry.originalDefinition;
                entry.scrollY = entry.originalDefinition ? entry.originalScrollY : entry.conciseScrollY;
                wordDialog.renderDetails(entry);
                wordDialog.scroll.post(new WordDialog$$ExternalSyntheticLambda0(wordDialog, entry, 2));
                return;
            case 2:
                this.f$0.bookStep(-1);
                return;
            default:
                this.f$0.bookStep(1);
                return;
        }
    }
}
