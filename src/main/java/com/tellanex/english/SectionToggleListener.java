/*
 * Click handler that folds or unfolds one word-dialog section. It flips the content's visibility,
 * rotates the chevron and updates the title row's spoken description. The label is then added to
 * or removed from the entry's expandedSections.
 */
package com.tellanex.english;

import android.view.View;
import android.widget.LinearLayout;

public final class SectionToggleListener implements View.OnClickListener {
    public final WordDialog dialog;
    public final View content;
    public final UiIcon chevron;
    public final LinearLayout titleRow;
    public final String label;
    public final WordEntry entry;

    public SectionToggleListener(WordDialog dialog, View content, UiIcon chevron, LinearLayout titleRow, String label, WordEntry entry) {
        this.dialog = dialog;
        this.content = content;
        this.chevron = chevron;
        this.titleRow = titleRow;
        this.label = label;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // Inverts the section's visibility.
        boolean expand = content.getVisibility() != View.VISIBLE;
        content.setVisibility(expand ? View.VISIBLE : View.GONE);
        // The chevron turns to 180° when open and back to 0° when closed, over 140 ms.
        chevron.animate().rotation(expand ? 180.0f : 0.0f).setDuration(140L).start();
        // The title row's description names the new state for screen readers.
        titleRow.setContentDescription(label + (expand ? "，已展开" : "，已折叠"));
        // Recorded per entry, so a re-render restores the state.
        if (expand) entry.expandedSections.add(label);
        else entry.expandedSections.remove(label);
    }
}
