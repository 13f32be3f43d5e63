/*
 * Wraps WordDialog navigation in Runnables chosen by kind: 0 goes back, 1 switches between concise
 * and original definition mode, 2 steps backward through the wordbook and any other value steps
 * forward.
 */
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
        switch (this.kind) {
            case 0:
                this.dialog.back();
                return;
            case 1:
                WordEntry entry = dialog.current();
                if (entry == null || !dialog.alive()) return;
                dialog.originalNavigationGeneration++;
                dialog.stopAudio();
                // Saves the scroll of the mode being left; after the redraw, a posted kind 2
                // WordLookupTask restores the other mode's offset once layout has run.
                if (entry.originalDefinition) entry.originalScrollY = dialog.scroll.getScrollY();
                else entry.conciseScrollY = dialog.scroll.getScrollY();
                entry.originalDefinition = !entry.originalDefinition;
                entry.scrollY = entry.originalDefinition ? entry.originalScrollY : entry.conciseScrollY;
                dialog.renderDetails(entry);
                dialog.scroll.post(new WordLookupTask(dialog, entry, 2));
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
