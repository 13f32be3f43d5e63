/*
 * Caches word-lookup JSON in Store rows under two hashed keys: an exact key for a word in one
 * sentence and an alias key for the normalized word alone. find checks the alias, then saved
 * favorites, then exact keys for each spelling, then scans every cached row against sentences
 * gathered from history, favorites and example lists. Values pass through sourced, which requires
 * or stamps a version-1 "_lookup" record of word and sentence, and a newer version raises
 * UnsupportedVersion instead of counting as a miss. retainAt writes a key only when its current
 * row reads as a miss.
 */
package com.tellanex.english;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Word lookup cache keyed by word and sentence, with a per-word alias. Entries carry a "_lookup"
 * source; unsourced legacy JSON read without a sentence is treated as a miss.
 */
final class WordLookupCache {
    final Store store;
    WordLookupCache(Store store) { this.store = store; }

    /**
     * The word is lowercased but the sentence is hashed verbatim, so leading or trailing spaces
     * give a different key.
     */
    static String exactKey(String word, String sentence) throws Exception {
        return CloudClient.hash("word-v1\n" + word.toLowerCase(Locale.US) + "\n" + sentence);
    }

    static String anyKey(String word) throws Exception {
        return CloudClient.hash("word-any-v1\n" + Store.normalizedWord(word));
    }

    /**
     * Insertion order sets lookup order: lowercase as given, normalized, then normalized with
     * ASCII apostrophes turned into U+2019; duplicates collapse.
     */
    private static Set<String> spellings(String word) {
        Set<String> output = new LinkedHashSet<>();
        String folded = Store.normalizedWord(word);
        output.add(word.toLowerCase(Locale.US));
        output.add(folded);
        output.add(folded.replace('\'', '\u2019'));
        return output;
    }

    /**
     * With a record present, its version must be an Integer equal to 1 (otherwise
     * UnsupportedVersion, even for a string "1"), its word must equal the requested word's
     * normalized form and its sentence must be a string; the object is returned unchanged. Without
     * one, the object itself is stamped.
     */
    static JSONObject sourced(JSONObject word, String requestedWord, String sentence) throws JSONException {
        String expected = Store.normalizedWord(requestedWord);
        if (word.has("_lookup")) {
            JSONObject source = word.optJSONObject("_lookup");
            if (source == null) throw AiContract.invalid();
            Object version = source.opt("version");
            if (!(version instanceof Integer) || ((Integer) version) != 1) throw new AiContract.UnsupportedVersion();
            if (!(source.opt("word") instanceof String) || !expected.equals(source.opt("word"))
                    || !(source.opt("sentence") instanceof String)) throw AiContract.invalid();
            return word;
        }
        // Unsourced legacy data can only be bound to a known sentence.
        if (sentence == null) throw AiContract.invalid();
        return word.put("_lookup", new JSONObject().put("version", 1).put("word", expected).put("sentence", sentence));
    }

    private static JSONObject read(String content, String requestedWord, String sentence) throws JSONException {
        if (content == null || content.isEmpty()) return null;
        try {
            return sourced(AiContract.readWord(content), requestedWord, sentence);
        } catch (AiContract.UnsupportedVersion error) {
            // Rethrown ahead of the JSONException catch, so a newer entry stops the caller instead
            // of being treated as missing and overwritten.
            throw error;
        } catch (JSONException malformed) {
            // Miss covers malformed or unsourced sentence-less legacy JSON.
            return null;
        }
    }

    JSONObject find(String word, String sentence) throws Exception {
        // Read with a null sentence, so an unsourced alias row is a miss here.
        JSONObject legacy = read(store.word(anyKey(word)), word, null);
        if (legacy != null) return legacy;
        for (SavedWord saved : store.savedWords(word)) {
            // Favorites are bound to their own saved sentence, not the requested one.
            JSONObject favorite = read(saved.content, word, saved.sentence);
            if (favorite != null) return favorite;
        }
        Set<String> forms = spellings(word);
        for (String candidate : forms) {
            JSONObject reading = read(store.word(exactKey(candidate, sentence)), word, sentence);
            if (reading != null) return reading;
        }
        return historical(word, sentence, forms);
    }

    private JSONObject historical(String word, String sentence, Set<String> forms) throws Exception {
        Map<String, String> rows = store.wordCacheRows();
        if (rows.isEmpty()) return null;
        // Candidates are recorded lookup sentences, each favorite's sentence, and every "_lookup"
        // sentence and example sentence found in favorites and cached rows.
        Set<String> sentences = new LinkedHashSet<>(store.wordLookupSentences());
        for (SavedWord favorite : store.savedWords()) {
            sentences.add(favorite.sentence);
            candidates(favorite.content, sentences);
        }
        for (String content : rows.values()) candidates(content, sentences);
        // The exact path has already checked this sentence.
        sentences.remove(sentence);
        for (String candidateSentence : sentences) {
            for (String candidateWord : forms) {
                // Each pair is rehashed and looked up in the row map, so the cost grows with
                // sentences times spellings.
                String raw = rows.get(exactKey(candidateWord, candidateSentence));
                if (raw == null) continue;
                JSONObject reading = read(raw, word, candidateSentence);
                if (reading != null) return reading;
            }
        }
        return null;
    }

    private static void candidates(String json, Set<String> output) {
        try {
            JSONObject word = AiContract.object(json);
            JSONObject source = word.optJSONObject("_lookup");
            if (source != null && source.opt("sentence") instanceof String) {
                output.add((String) source.opt("sentence"));
            }
            JSONArray examples = word.optJSONArray("examples");
            if (examples == null) return;
            for (int i = 0; i < examples.length(); i++) {
                JSONObject item = examples.optJSONObject(i);
                if (item != null && item.opt("en") instanceof String) {
                    String English = (String) item.opt("en");
                    // Both raw and trimmed forms are kept because exactKey hashes the sentence
                    // verbatim.
                    output.add(English);
                    output.add(English.trim());
                }
            }
        } catch (JSONException ignored) {}
    }

    void promote(String word, JSONObject value) throws Exception {
        String anyKey = anyKey(word);
        // A value without a "_lookup" record fails here, as no sentence is given to stamp.
        String content = sourced(value, word, null).toString();
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            // An existing readable alias is left in place, so promote only fills an empty or
            // unreadable alias.
            retainAt(anyKey, content, word, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void put(String word, String sentence, JSONObject value) throws Exception {
        String exact = exactKey(word, sentence);
        String anyKey = anyKey(word);
        String content = sourced(value, word, sentence).toString();
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            // Aborts when the alias holds an entry of an unsupported newer version.
            read(store.word(anyKey), word, null);
            // The exact row is written only if it reads as a miss, while the alias below is
            // overwritten; the transaction commits both together.
            retainAt(exact, content, word, sentence);
            store.word(anyKey, content);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void retain(SavedWord word) throws Exception {
        if (word.content.isEmpty()) return;
        JSONObject current;
        try {
            // read stamps unsourced content with the favorite's sentence, so a non-null result
            // always carries a "_lookup" sentence.
            current = read(word.content, word.word, word.sentence);
        } catch (AiContract.UnsupportedVersion error) {
            // A newer favorite cannot be interpreted yet, but preserving it must not erase older
            // readable cache rows for the same word.
            retainAt(exactKey(word.word, word.sentence), word.content, word.word, word.sentence);
            retainAt(anyKey(word.word), word.content, word.word, null);
            return;
        }
        if (current == null) return;
        retainAt(exactKey(word.word, word.sentence), word.content, word.word, word.sentence);
        String sourceSentence = current.getJSONObject("_lookup").getString("sentence");
        String content = current.toString();
        // When the recorded sentence differs from the saved one, the content is also stored under
        // that sentence's exact key.
        if (!sourceSentence.equals(word.sentence)) {
            retainAt(exactKey(word.word, sourceSentence), word.content, word.word, sourceSentence);
        }
        // The alias gets the stamped form, which find can read with a null sentence.
        retainAt(anyKey(word.word), content, word.word, null);
    }

    /**
     * Skips the write when the row is readable or of a newer version; empty, malformed or, for
     * this sentence, unsourced rows are replaced.
     */
    private void retainAt(String key, String content, String word, String sentence) throws JSONException {
        JSONObject existing;
        try {
            existing = read(store.word(key), word, sentence);
        } catch (AiContract.UnsupportedVersion error) {
            return;
        }
        if (existing != null) return;
        store.word(key, content);
    }
}
