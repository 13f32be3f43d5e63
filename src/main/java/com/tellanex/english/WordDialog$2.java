package com.tellanex.english;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import org.json.JSONObject;

/**
 * Click target for one word inside an example sentence.
 */
public final class WordDialog$2 extends ClickableSpan {
    public final WordDialog this$0;
    public final String val$word;
    public final String val$sentence;
    public final WordDialog$Entry val$entry;
    public final JSONObject val$example;

    public WordDialog$2(WordDialog dialog, String word, String sentence, WordDialog$Entry entry, JSONObject example) {
        this.this$0 = dialog;
        this.val$word = word;
        this.val$sentence = sentence;
        this.val$entry = entry;
        this.val$example = example;
    }

    @Override
    public final void onClick(View widget) {
        // Passes the example's translation so the new entry does not need its own translation
        // lookup.
        this$0.push(val$word, val$sentence, val$entry.sourceId, val$entry.sourceTitle,
                val$example.optString("zh"));
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // Plain text colour with no underline, so the sentence reads as normal text.
        paint.setColor(0xff13232b);
        paint.setUnderlineText(false);
    }
}
