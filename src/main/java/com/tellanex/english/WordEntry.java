/*
 * Holds the state of one word on the WordDialog history stack. It keeps the query context, the
 * lookup result or error, and per-entry view state. That state covers which definition mode is
 * shown, a scroll offset for each mode, and which collapsible sections are open. WordDialog reads
 * it back whenever it redraws the entry.
 */
package com.tellanex.english;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public final class WordEntry {
    public final String sentence;
    public final String word;
    public final String sourceId;
    public final String sourceTitle;
    public JSONObject data;
    public boolean unsupported;
    public boolean exampleLookup;
    public boolean originalDefinition;
    public int conciseScrollY;
    public int originalScrollY;
    public int originalWebScrollY;
    public String originalKey = "";
    public String originalAnchor = "";
    /**
     * volatile so a write on one thread is visible to reads on another.
     */
    public volatile String originalUiState = "[]";
    /**
     * Two section titles start expanded; clicks add or remove titles here.
     */
    public final HashSet<String> expandedSections = new HashSet<>(Arrays.asList("单词课本", "默认引擎"));
    public String translation = "";
    public String error = "";
    public String preferredHead = "";
    public int scrollY;

    public WordEntry(String word, String sentence, String sourceId, String sourceTitle) {
        this.word = word;
        this.sentence = sentence;
        this.sourceId = sourceId;
        this.sourceTitle = sourceTitle;
    }

    public final String headword() {
        return EchoUi.isOwnDictionary(this.data) ? this.data.optString("headword", this.word) : this.word;
    }
}
