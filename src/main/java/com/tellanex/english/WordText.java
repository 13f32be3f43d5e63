/*
 * Turns word-lookup values of any JSON shape into display text: strings holding a whole JSON
 * object or array are parsed and formatted, arrays become numbered lines, objects become labelled
 * lines with Chinese labels for known keys, numbers print as they are and other values print
 * nothing. normalize applies this in place to fixed fields of a word and of its examples.
 */
package com.tellanex.english;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Flattens structured word values (nested JSON objects, arrays or JSON-looking strings) into plain
 * text with Chinese labels for known keys.
 */
final class WordText {
    /** Depth is finite so a self-embedding JSON string cannot recurse forever. */
    static String format(Object value) {
        return format(value, 0);
    }

    private static String format(Object value, int depth) {
        // Past depth 12 a value is dropped as empty, which also bounds recursion for deeply nested
        // data.
        if (value == null || value == JSONObject.NULL || depth > 12) return "";
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    JSONTokener tokenizer = new JSONTokener(text);
                    Object nested = tokenizer.nextValue();
                    // nextClean() returning 0 means nothing follows the value, so "[1] extra"
                    // stays literal text.
                    if ((nested instanceof JSONObject || nested instanceof JSONArray)
                            && tokenizer.nextClean() == 0) return format(nested, depth + 1);
                } catch (JSONException ignored) {
                    // Display malformed JSON-looking text literally.
                }
            }
            return text;
        }
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                String child = format(values.opt(i), depth + 1);
                if (!child.isEmpty()) {
                    // Numbers count only non-empty children, so ["a", "", "b\nc"] gives "1. a",
                    // "2. b" and "   c"; the three-space indent keeps continuation lines under the
                    // text.
                    String prefix = (lines.size() + 1) + ". ";
                    lines.add(prefix + child.replace("\n", "\n   "));
                }
            }
            return String.join("\n", lines);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> lines = new ArrayList<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String child = format(object.opt(key), depth + 1);
                if (child.isEmpty()) continue;
                String label;
                // Matching ignores case, so "Noun" and "NOUN" get the same label; unknown keys
                // keep their own name.
                switch (key.toLowerCase(java.util.Locale.US)) {
                    case "n.":
                    case "noun": label = "名词"; break;
                    case "v.":
                    case "verb": label = "动词"; break;
                    case "adj.":
                    case "adjective": label = "形容词"; break;
                    case "adv.":
                    case "adverb": label = "副词"; break;
                    case "pos":
                    case "partofspeech":
                    case "part_of_speech": label = "词性"; break;
                    case "definition":
                    case "meaning": label = "释义"; break;
                    case "definitions":
                    case "meanings":
                    case "senses": label = "义项"; break;
                    case "usage": label = "用法"; break;
                    default: label = key; break;
                }
                // Arrays and multi-line values start on their own line.
                boolean block = object.opt(key) instanceof JSONArray;
                // Single-line values follow a full-width colon; empty children were skipped above,
                // so no label appears without content.
                lines.add(label + (child.contains("\n") || block ? "\n" : "：") + child);
            }
            return String.join("\n", lines);
        }
        // Booleans and other types format as empty and are thereby omitted by their parent.
        return value instanceof Number ? value.toString() : "";
    }

    /**
     * Mutates and returns the same object; listed fields that are present become strings, absent
     * ones stay absent, and non-object example entries are skipped.
     */
    static JSONObject normalize(JSONObject word) throws JSONException {
        for (String key : new String[] {"senses", "meaning", "ipa", "usage"}) {
            if (word.has(key)) word.put(key, format(word.opt(key)));
        }
        JSONArray examples = word.optJSONArray("examples");
        if (examples != null) {
            for (int i = 0; i < examples.length(); i++) {
                JSONObject example = examples.optJSONObject(i);
                if (example == null) continue;
                for (String key : new String[] {"en", "zh", "analysis"}) {
                    if (example.has(key)) example.put(key, format(example.opt(key)));
                }
            }
        }
        return word;
    }
}
