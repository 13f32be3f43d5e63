package com.tellanex.english;

import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;

public final class WordDialog$$ExternalSyntheticLambda22 implements View.OnClickListener {
    public final WordDialog f$0;
    public final View f$1;
    public final UiIcon f$2;
    public final LinearLayout f$3;
    public final String f$4;
    public final WordDialog$Entry f$5;

    public WordDialog$$ExternalSyntheticLambda22(WordDialog arg0, View arg1, UiIcon arg2, LinearLayout arg3, String arg4, WordDialog$Entry arg5) {
        this.f$0 = arg0;
        this.f$1 = arg1;
        this.f$2 = arg2;
        this.f$3 = arg3;
        this.f$4 = arg4;
        this.f$5 = arg5;
    }

    @Override
    public final void onClick(View view) {
        WordDialog wordDialog = this.f$0;
        wordDialog.getClass();
        View view2 = this.f$1;
        // 0 is View.VISIBLE and 8 is View.GONE, so this inverts the section's visibility.
        boolean z = view2.getVisibility() != 0;
        view2.setVisibility(z ? 0 : 8);
        this.f$2.animate().rotation(z ? 180.0f : 0.0f).setDuration(140L).start();
        String str = this.f$4;
        String strConcat = str.concat(z ? "，已展开" : "，已折叠");
        LinearLayout linearLayout = this.f$3;
        linearLayout.setContentDescription(strConcat);
        // Recorded per entry, so a re-render restores the state.
        HashSet<String> hashSet = this.f$5.expandedSections;
        if (z) hashSet.add(str);
        else hashSet.remove(str);
    }
}
