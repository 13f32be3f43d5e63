/*
 * LinearLayout subclass that only has the context constructor.
 */
package com.tellanex.english;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

public final class EnglishDictionaryView extends LinearLayout {
	static {
		new LinkedHashMap<>(4, .75f, true);
	}

	public EnglishDictionaryView(Context context) {
		super(context);
	}
}
