/*
 * Click handler for a word entry's collapsible "默认引擎" section. It flips the content's visibility,
 * turns the chevron to 180° when open or 0° when closed, rewrites the title row's spoken
 * description and keeps the open state in entry.expandedSections.
 */
package com.tellanex.english;

import android.view.View;
import android.widget.LinearLayout;

public final class DefaultTranslationToggle implements View.OnClickListener {
	public final LinearLayout content;
	public final UiIcon chevron;
	public final LinearLayout titleRow;
	public final WordEntry entry;

	public DefaultTranslationToggle(LinearLayout content, UiIcon chevron, LinearLayout titleRow, WordEntry entry) {
		this.content = content;
		this.chevron = chevron;
		this.titleRow = titleRow;
		this.entry = entry;
	}

	@Override
	public final void onClick(View view) {
		// A hidden section expands and a visible one collapses.
		boolean expand = content.getVisibility() != View.VISIBLE;
		content.setVisibility(expand ? View.VISIBLE : View.GONE);
		chevron.animate().rotation(expand ? 180.0f : 0.0f).setDuration(140).start();
		titleRow.setContentDescription("默认引擎" + (expand ? "，已展开" : "，已折叠"));
		if (expand) {
			// The section is keyed by its title string, the same value that both add and remove
			// use.
			entry.expandedSections.add("默认引擎");
		} else {
			entry.expandedSections.remove("默认引擎");
		}
	}
}
