/*
 * Builds one reading row: a vertical column with the English sentence, an 8dp spacer and the
 * Chinese line. Every match of WordDialog.WORD in the English text becomes a tappable span that
 * hands the matched word to the lookup callback. A hidden mic icon beside the sentence runs
 * onRecite. The column takes the row's full remaining width.
 */
package com.tellanex.english;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanex.english.recitation.R;

import java.util.regex.Matcher;

public final class SentenceRow extends LinearLayout {

    public final ReaderTextView en;

    public final TextView zh;

    public final LinearLayout words;

    public final View gap;

    public final MainActivity activity;

    public final UiIcon speak;

    public SentenceRow(MainActivity context, String enText, String zhText,
                java.util.function.Consumer<String> lookup, Runnable onRecite) {
        super(context);
        this.activity = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        words = context.column();
        en = new ReaderTextView(context);
        en.setTextSize(20.0f);
        en.setTextColor(0xFF969B9A);
        en.setTypeface(context.getResources().getFont(R.font.inter_regular));
        en.setLineSpacing(context.dp(5f), 1.13f);
        SpannableString link = new SpannableString(enText);
        // Each matched word becomes tappable and opens a lookup.
        Matcher m = WordDialog.WORD.matcher(enText);
        // find() resumes after the previous match, so the spans never overlap.
        while (m.find()) {
            String word = m.group();
            link.setSpan(new ClickableSpan() {
                @Override public final void onClick(View widget) { lookup.accept(word); }
                // The span keeps the view's own colour and drops the underline, so tappable words
                // look like plain text.
                @Override public final void updateDrawState(TextPaint ds) {
                    ds.setColor(en.getCurrentTextColor());
                    ds.setUnderlineText(false);
                }
            }, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        en.setText(link);
        // Without this movement method the ClickableSpans would not receive taps.
        en.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the press flash on a tapped word.
        en.setHighlightColor(0);
        // The same label serves as the icon's action description and its tooltip.
        String speakText = "句子跟读：" + enText;
        speak = new UiIcon(context, "mic", 0xFF0AB58E);
        speak.action(speakText, onRecite);
        speak.setTooltipText(speakText);
        speak.iconSize = 20.0f;
        // INVISIBLE rather than GONE, so the icon still reserves its space and the sentence layout
        // does not shift when it appears.
        speak.setVisibility(INVISIBLE);
        words.addView(new InlineActionRow(context, en, new UiIcon[] {speak}));
        gap = new View(context);
        int g = context.dp(8f);
        // Spacer is 1 pixel wide and 8dp tall, separating the English and Chinese lines.
        words.addView(gap, new LayoutParams(1, g));
        zh = context.text(zhText, 15, 0xFFA0A6A3);
        zh.setTypeface(context.getResources().getFont(R.font.source_han_sans_cn_regular));
        words.addView(zh);
        // Zero width with weight 1 lets the column fill whatever width the row has left.
        addView(words, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        zh.setVisibility(VISIBLE);
        gap.setVisibility(VISIBLE);
        MainActivity act = this.activity;
        int h = act.dp(1f);
        // 1dp horizontal and 22dp vertical padding around the column.
        words.setPadding(h, act.dp(22f), act.dp(1f), act.dp(22f));
    }
}
