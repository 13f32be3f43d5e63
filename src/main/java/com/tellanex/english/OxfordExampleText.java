/*
 * Renders one example sentence as tappable English text plus a Chinese translation, each coloured
 * and bolded over the [start, end) offset pairs in the example's "highlightEn" and "highlightZh"
 * arrays. bind cuts the English into word matches and hands each to clickable, whose tap sends the
 * word, both sentences, the dialog's current source and an optional note to the dialog. marked and
 * fullyMarked test a span against the highlight pairs; marked needs any overlap, fullyMarked needs
 * full containment.
 */
package com.tellanex.english;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OxfordExampleText {
    /**
     * Runs of letters and combining marks, optionally joined by straight or curly apostrophes, so
     * "well-known" yields "well" and "known" while "don't" stays whole.
     */
    public static final Pattern COMPOUND_PART = Pattern.compile("[\\p{L}\\p{M}]+(?:['’][\\p{L}\\p{M}]+)*");

    public static void bind(WordDialog dialog, TextView enText, TextView zhText, JSONObject example, String currentWord) {
        enText.setTag("oxford-example-en");
        String english = example.optString("en");
        String chinese = example.optString("zh");

        SpannableString en = new SpannableString(english);
        JSONArray highlights = example.optJSONArray("highlightEn");
        // Match offsets index into english, the same string the highlight pairs refer to.
        Matcher matcher = WordDialog.WORD.matcher(english);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String token = matcher.group();
            // A partly highlighted hyphenated compound is split into separately clickable parts.
            if (token.indexOf('-') >= 0 && marked(highlights, start, end) && !fullyMarked(highlights, start, end)) {
                Matcher parts = COMPOUND_PART.matcher(token);
                while (parts.find()) {
                    // Part offsets are relative to the token, so adding start maps them back into
                    // the sentence.
                    clickable(dialog, en, example, currentWord, start + parts.start(), start + parts.end());
                }
            } else {
                clickable(dialog, en, example, currentWord, start, end);
            }
        }
        decorate(en, highlights);
        enText.setText(en);
        // LinkMovementMethod routes taps to the ClickableSpans; without it onClick never runs.
        enText.setMovementMethod(LinkMovementMethod.getInstance());
        enText.setHighlightColor(0x22C53F47);

        zhText.setTag("oxford-example-zh");
        SpannableString zh = new SpannableString(chinese);
        decorate(zh, example.optJSONArray("highlightZh"));
        zhText.setText(zh);
    }

    /**
     * start and end must be offsets into the example's "en" string, since word and the tap checks
     * are cut from it.
     */
    public static void clickable(WordDialog dialog, SpannableString text, JSONObject example, String currentWord, int start, int end) {
        String english = example.optString("en");
        String chinese = example.optString("zh");
        String word = english.substring(start, end);
        JSONArray highlights = example.optJSONArray("highlightEn");
        // Read once here, so the span's colour stays fixed for its lifetime.
        boolean fullyMarked = fullyMarked(highlights, start, end);
        text.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                WordEntry current = dialog.current();
                // With no current entry there is no source to attach, so the tap is ignored.
                if (current == null) return;
                String note;
                // A highlighted word under a single-word headword takes the headword as its note;
                // a headword containing a space falls through to the empty note.
                if (marked(example.optJSONArray("highlightEn"), start, end) && !currentWord.contains(" ")) {
                    note = currentWord;
                } else {
                    note = "";
                    String sentence = example.optString("en");
                    // Sentence-initial "May" followed by a pronoun is the modal verb, not the month.
                    if (start >= 0 && end <= sentence.length() &&
                            sentence.substring(start, end).equals("May")) {
                        // Steps back over whitespace; before below zero means "May" opens the
                        // text.
                        int before = start - 1;
                        while (before >= 0 && Character.isWhitespace(sentence.charAt(before))) before--;
                        if ((before < 0 || sentence.charAt(before) == '"' || sentence.charAt(before) == '\'' ||
                                "‘“([{.!?;:".indexOf(sentence.charAt(before)) >= 0) &&
                                Pattern.compile("^\\s+(?:I|we|you|he|she|it|they)\\s+[\\p{L}]").matcher(sentence.substring(end)).find()) {
                            note = "may";
                        }
                    }
                }
                dialog.push(word, english, current.sourceId, current.sourceTitle, chinese, true, note);
            }

            @Override public void updateDrawState(TextPaint ds) {
                // Fully highlighted words draw in the highlight red, all others in the dark text
                // colour, never underlined.
                ds.setColor(fullyMarked ? 0xFFC53F47 : 0xFF13232B);
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Pairs that are not two-element arrays, that are reversed or empty, or that run past the text
     * are skipped.
     */
    public static void decorate(SpannableString text, JSONArray ranges) {
        if (ranges == null) return;
        for (int index = 0; index < ranges.length(); index++) {
            JSONArray range = ranges.optJSONArray(index);
            if (range == null || range.length() != 2) continue;
            int start = range.optInt(0, -1);
            int end = range.optInt(1, -1);
            if (start < 0 || start >= end || end > text.length()) continue;
            text.setSpan(new ForegroundColorSpan(0xFFC53F47), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Half-open overlap: pair [4, 9] marks token [8, 12] because 4 < 12 and 9 > 8, while [4, 8]
     * does not.
     */
    public static boolean marked(JSONArray ranges, int start, int end) {
        if (ranges == null) return false;
        for (int index = 0; index < ranges.length(); index++) {
            JSONArray range = ranges.optJSONArray(index);
            if (range != null && range.length() == 2 && range.optInt(0) < end && range.optInt(1) > start) return true;
        }
        return false;
    }

    /**
     * Containment test: pair [4, 12] covers token [5, 9].
     */
    public static boolean fullyMarked(JSONArray ranges, int start, int end) {
        if (ranges == null) return false;
        for (int index = 0; index < ranges.length(); index++) {
            JSONArray range = ranges.optJSONArray(index);
            if (range != null && range.optInt(0) <= start && range.optInt(1) >= end) return true;
        }
        return false;
    }
}
