package com.tellanex.english;

public final class WordNavigationTask implements Runnable {
    public final int kind;
    public final WordDialog dialog;

    public WordNavigationTask(WordDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // 0 goes back, 1 switches between concise and original modes, 2 steps to the previous book
        // word, other values step to the next.
        switch (this.kind) {
            case 0:
                this.dialog.back();
                return;
            case 1:
                WordDialog wordDialog = this.dialog;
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
                wordDialog.scroll.post(new WordLookupTask(wordDialog, entry, 2));
                return;
            case 2:
                this.dialog.bookStep(-1);
                return;
            default:
                this.dialog.bookStep(1);
                return;
        }
    }
}
