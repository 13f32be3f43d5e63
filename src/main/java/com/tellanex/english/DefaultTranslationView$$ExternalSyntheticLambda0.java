package com.tellanex.english;

import android.view.View;
import android.widget.LinearLayout;

public final class DefaultTranslationView$$ExternalSyntheticLambda0 implements View.OnClickListener {
	public final /* synthetic */ LinearLayout f$0;
	public final /* synthetic */ UiIcon f$1;
	public final /* synthetic */ LinearLayout f$2;
	public final /* synthetic */ WordDialog$Entry f$3;

	public /* synthetic */ DefaultTranslationView$$ExternalSyntheticLambda0(LinearLayout linearLayout, UiIcon icon, LinearLayout linearLayout2, WordDialog$Entry entry) {
		this.f$0 = linearLayout;
		this.f$1 = icon;
		this.f$2 = linearLayout2;
		this.f$3 = entry;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		LinearLayout linearLayout = this.f$0;
		UiIcon icon = this.f$1;
		LinearLayout linearLayout2 = this.f$2;
		WordDialog$Entry entry = this.f$3;
		// 0 is View.VISIBLE and 8 is View.GONE, so a hidden section expands and a visible one
		// collapses.
		boolean expand = linearLayout.getVisibility() != 0;
		linearLayout.setVisibility(expand ? 0 : 8);
		// The icon turns to 180° while expanded and back to 0 when collapsed.
		icon.animate().rotation(expand ? 180.0f : 0.0f).setDuration(140).start();
		linearLayout2.setContentDescription("默认引擎" + (expand ? "，已展开" : "，已折叠"));
		if (expand) {
			// Open sections are tracked on the entry under the same label used in the content
			// description.
			entry.expandedSections.add("默认引擎");
		} else {
			entry.expandedSections.remove("默认引擎");
		}
	}
}
