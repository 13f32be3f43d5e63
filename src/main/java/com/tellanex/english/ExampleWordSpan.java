/*
 * Clickable word inside an example sentence. Tapping it pushes that word onto the word dialog
 * along with the sentence, the entry's source and the example's Chinese line. The span draws in a
 * dark colour without the default link underline.
 */
package com.tellanex.english;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import org.json.JSONObject;

public final class ExampleWordSpan extends ClickableSpan {
    public final WordDialog dialog;
    public final String word;
    public final String sentence;
    public final WordEntry entry;
    public final JSONObject example;

    public ExampleWordSpan(WordDialog dialog, String word, String sentence, WordEntry entry, JSONObject example) {
        this.dialog = dialog;
        this.word = word;
        this.sentence = sentence;
        this.entry = entry;
        this.example = example;
    }

    @Override
    public final void onClick(View widget) {
        // optString gives an empty string when the example has no "zh" key.
        dialog.push(word, sentence, entry.sourceId, entry.sourceTitle,
                example.optString("zh"));
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        paint.setColor(0xff13232b);
        paint.setUnderlineText(false);
    }
}
