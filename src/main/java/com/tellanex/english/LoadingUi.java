/*
 * Provides a tinted, indeterminate spinner and a horizontal Row that puts it beside an existing
 * status TextView. busy() finds the Row through the text's parent, so it does nothing for text
 * that was never wrapped.
 */
package com.tellanex.english;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Shared accessible progress spinner for status texts. */
final class LoadingUi {
  static ProgressBar spinner(Context context, String description) {
    ProgressBar spinner = new ProgressBar(context);
    spinner.setIndeterminate(true);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFF0AB58E));
    spinner.setContentDescription(description);
    // The spinner is hidden from accessibility services, so its description is not announced and
    // the status text alone is read.
    spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    spinner.setClickable(false); spinner.setFocusable(false);
    return spinner;
  }

  /** Place the existing status text beside a spinner without invalidating its identity. */
  static Row wrap(MainActivity a, TextView text) { return new Row(a, text); }

  static void busy(TextView text, boolean busy) {
    if (text == null || !(text.getParent() instanceof Row)) return;
    Row row = (Row) text.getParent();
    row.spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
    // The row takes the visibility of its text, so hiding the text also hides the spinner and the
    // space around it.
    row.setVisibility(text.getVisibility());
  }

  static final class Row extends LinearLayout {
    final ProgressBar spinner;
    Row(MainActivity a, TextView text) {
      super(a); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
      spinner = spinner(a, "正在处理"); spinner.setVisibility(GONE);
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
      sp.rightMargin = a.dp(8); addView(spinner, sp);
      // The text is moved into the row, so it must not already have a parent. A zero width with
      // weight 1 lets it fill the space left by the 18 dp spinner.
      addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
  }
}
