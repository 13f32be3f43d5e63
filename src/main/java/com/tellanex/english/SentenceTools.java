package com.tellanex.english;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits English paragraphs into sentences. Abbreviations and single-letter initials at the end of
 * a segment are joined with the following segment.
 */
public final class SentenceTools {
    private SentenceTools() {}

    /** Splits each paragraph into sentences; paragraphs are never merged. */
    public static List<String> split(String article) {
        List<String> out = new ArrayList<>();
        // Stripping "\r" lets CRLF text split like LF, and "\n+" treats any run of line breaks as
        // one paragraph boundary.
        for (String paragraph : article.replace("\r", "").split("\n+")) {
            String text = paragraph.trim();
            if (text.isEmpty()) continue;
            java.text.BreakIterator it = java.text.BreakIterator.getSentenceInstance(Locale.US);
            it.setText(text);
            int start = it.first();
            String sentence = "";
            // Each segment from the iterator is trimmed and appended to the pending sentence, so a
            // sentence held open across segments is joined with single spaces.
            for (int end = it.next(); end != java.text.BreakIterator.DONE; end = it.next()) {
                String segment = text.substring(start, end).trim();
                sentence = sentence.isEmpty() ? segment : sentence + " " + segment;
                // A segment ending in an uppercase initial is kept together with the next segment.
                boolean initial = sentence.matches("(?s).*\\b[A-Z]\\.$");
                // The abbreviation match ignores case, so "ETC." or "st." also hold the sentence
                // open for the next segment.
                if (!sentence.matches("(?is).*\\b(?:Mr|Mrs|Ms|Dr|Prof|Sr|Jr|St|vs|etc)\\.$") && !initial) {
                    addBounded(out, sentence);
                    sentence = "";
                }
                start = end;
            }
            // A sentence still held open by a trailing abbreviation or initial is flushed when its
            // paragraph ends.
            if (!sentence.isEmpty()) addBounded(out, sentence);
        }
        return out;
    }

    // Cuts text into pieces of at most 1000 characters, preferably at a space.
    private static void addBounded(List<String> out, String text) {
        while (text.length() > 1000) {
            int cut = text.lastIndexOf(' ', 1000);
            // A result below 1 means there is no usable space (-1, or only index 0, which would
            // give an empty piece), so the text is cut hard at 1000.
            if (cut < 1) cut = 1000;
            // Never cut a surrogate pair into two halves.
            if (cut < text.length() && Character.isHighSurrogate(text.charAt(cut - 1))) cut--;
            out.add(text.substring(0, cut).trim());
            text = text.substring(cut).trim();
        }
        if (!text.isEmpty()) out.add(text);
    }

    /**
     * Moves cyclically over the cues. In bilingual mode only every second cue (odd index) may end
     * playback at the deadline; returns -1 when playback should stop.
     */
    public static int nextCue(int index, int length, boolean chinese, long deadline, long now) {
        // With a deadline of 0 or less, playback never stops. Otherwise, in bilingual mode only
        // odd indexes may stop it. Example: index 3, length 4 returns 0.
        boolean boundary = !chinese || index % 2 == 1;
        if (deadline > 0 && now >= deadline && boundary) return -1;
        return (index + 1) % length;
    }
}
