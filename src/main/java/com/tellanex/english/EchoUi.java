/*
 * Holds the app's static dictionary and display helpers. It validates dictionary JSON from text
 * (object, supported, read, readWord) and flattens it for display (meaning, examples, format). It
 * resolves words against a bundled read-only SQLite lexicon: lookup and lookupExample pick
 * headwords through ordered fallbacks, and found assembles the result objects. db() copies the
 * lexicon out of the app assets once and checks its SHA-256 before opening it. It also downloads
 * verified image byte ranges, splits text into bounded sentences and builds small UI pieces. All
 * lexicon queries share the static database that db() opens, so db() is the entry point for every
 * SQLite read.
 */
package com.tellanex.english;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Abstract only because of clean(); every other member is static and is called on the class
 * without an instance.
 */
public abstract class EchoUi {
    /**
     * Null until db() first succeeds, then reused by every query; it is opened read-only.
     */
    public static SQLiteDatabase database;
    /**
     * Parsed from the asset manifest by db(); it supplies the schema check, the expected SHA-256
     * and the byte count for the lexicon copy.
     */
    public static JSONObject manifest;

    /**
     * optString returns an empty string for a missing key, so an object without a schema gives
     * false rather than throwing.
     */
    public static boolean isEchoDictionary(JSONObject dictionary) {
        return dictionary != null && "echo.dictionary".equals(dictionary.optString("schema"));
    }

    /**
     * Gatekeeper for parsed word JSON: echo dictionaries get the full structural check in read(),
     * and other objects get only version checks. An object with neither schema nor schemaVersion
     * passes untouched. For example {"definitionVersion":3} and {"definitionVersion":"1"} both
     * throw UnsupportedVersion, the second because a string is not an Integer.
     */
    public static void supported(JSONObject dictionary) throws JSONException {
        if (isEchoDictionary(dictionary)) {
            read(dictionary);
            return;
        }
        // The instanceof test runs before getInt because org.json's getInt would coerce a numeric
        // string, which would let "1" through.
        if (dictionary.has("definitionVersion")
                && (!(dictionary.opt("definitionVersion") instanceof Integer)
                || dictionary.getInt("definitionVersion") < 1
                || dictionary.getInt("definitionVersion") > 2)) {
            throw new AiContract.UnsupportedVersion();
        }
        // Objects without version markers are accepted as the older plain format and are
        // normalized later by readWord.
        if (!dictionary.has("schema") && !dictionary.has("schemaVersion")) {
            return;
        }
        // A fractional value such as 1.0 parses as a Double, so it fails the Integer test even
        // though it equals one.
        Object version = dictionary.opt("schemaVersion");
        if (!"luma.word".equals(dictionary.opt("schema"))
                || !(version instanceof Integer)
                || (Integer) version != 1) {
            throw new AiContract.UnsupportedVersion();
        }
    }

    /**
     * Walks the whole echo dictionary and throws at the first rule it breaks: invalid() for shape
     * errors, UnsupportedVersion for a wrong schemaVersion. It returns nothing and changes
     * nothing, so callers run it purely as a check before using the object.
     */
    public static void read(JSONObject dictionary) throws JSONException {
        if (!isEchoDictionary(dictionary)) throw invalid();
        if (!(dictionary.opt("schemaVersion") instanceof Integer)
                || dictionary.getInt("schemaVersion") != 1) {
            throw new AiContract.UnsupportedVersion();
        }
        // The query must be a non-blank string; it is read again below with getString to match
        // forms and pronunciations against it.
        text(dictionary, "query", true);
        String status = text(dictionary, "status", true);
        if (!Arrays.asList("found", "uncertain", "not_found").contains(status)) {
            throw invalid();
        }
        // The message key must exist and hold either JSON null or a string; a number or a missing
        // key fails.
        if (!dictionary.has("message") || !dictionary.isNull("message")
                && !(dictionary.opt("message") instanceof String)) {
            throw invalid();
        }
        // array() requires the key to hold an array no longer than the limit, so at most 16
        // entries and 5 suggestions; an empty array is allowed here.
        JSONArray entries = array(dictionary, "entries", 16);
        JSONArray suggestions = array(dictionary, "spellingSuggestions", 5);
        // Status ties the parts together: "found" needs at least one entry, "not_found" needs
        // none, and both "uncertain" and "not_found" need a non-blank message. "uncertain" may
        // carry any number of entries up to the limit.
        if (status.equals("found") && entries.length() == 0
                || status.equals("not_found") && entries.length() != 0
                || !status.equals("found")
                && (dictionary.isNull("message") || dictionary.optString("message").trim().isEmpty())) {
            throw invalid();
        }
        for (int index = 0; index < suggestions.length(); index++) {
            JSONObject suggestion = suggestions.getJSONObject(index);
            text(suggestion, "word", true);
            text(suggestion, "reason", true);
        }
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject entry = entries.getJSONObject(entryIndex);
            text(entry, "headword", true);
            String kind = text(entry, "kind", true);
            if (!Arrays.asList(
                            "word", "proper_noun", "abbreviation", "contraction", "expression")
                    .contains(kind)) {
                throw invalid();
            }
            // Pronunciation ids must be unique within an entry; the collected set is what refs()
            // checks form and sense references against.
            JSONArray pronunciations = array(entry, "pronunciations", 32);
            HashSet<String> pronunciationIds = new HashSet<>();
            for (int index = 0; index < pronunciations.length(); index++) {
                JSONObject pronunciation = pronunciations.getJSONObject(index);
                if (!pronunciationIds.add(text(pronunciation, "id", true))) throw invalid();
                text(pronunciation, "form", true);
                text(pronunciation, "appliesTo", true);
                String ipa = text(pronunciation, "ipa", true);
                // The IPA text must be wrapped in slashes, for example "/kæt/"; bracketed forms
                // such as "[kæt]" fail.
                if (!ipa.startsWith("/") || !ipa.endsWith("/")) {
                    throw invalid();
                }
                if (!Arrays.asList("US", "UK", "other")
                        .contains(text(pronunciation, "region", true))) {
                    throw invalid();
                }
            }
            // Each entry needs at least one input form, which is the spelling that connects the
            // entry to the query.
            JSONArray inputForms = array(entry, "inputForms", 16);
            if (inputForms.length() == 0) throw invalid();
            // Input forms (at most 16) and inflections (at most 80) share the same checks:
            // required form and type, an optional note string, and pronunciationIds that name
            // known ids without repeats.
            for (JSONArray forms
                    : new JSONArray[] {inputForms, array(entry, "inflections", 80)}) {
                for (int index = 0; index < forms.length(); index++) {
                    JSONObject form = forms.getJSONObject(index);
                    text(form, "form", true);
                    text(form, "type", true);
                    text(form, "note", false);
                    refs(array(form, "pronunciationIds", 32), pronunciationIds);
                }
            }
            // Collects the pronunciations whose form equals the query after word() normalization,
            // ignoring case; input forms may only point at these.
            HashSet<String> matchingPronunciationIds = new HashSet<>();
            for (int index = 0; index < pronunciations.length(); index++) {
                JSONObject pronunciation = pronunciations.getJSONObject(index);
                if (word(pronunciation.getString("form"))
                        .equalsIgnoreCase(word(dictionary.getString("query")))) {
                    matchingPronunciationIds.add(pronunciation.getString("id"));
                }
            }
            // Every input form must spell the query, and if any pronunciation matches the query
            // each input form must list at least one id, all drawn from the matching set. Example:
            // query "read" with p1 form "read" and p2 form "reading"; an input form listing ["p2"]
            // fails.
            for (int index = 0; index < inputForms.length(); index++) {
                JSONObject inputForm = inputForms.getJSONObject(index);
                JSONArray ids = inputForm.getJSONArray("pronunciationIds");
                if (!word(inputForm.getString("form"))
                        .equalsIgnoreCase(word(dictionary.getString("query")))
                        || !matchingPronunciationIds.isEmpty() && ids.length() == 0) {
                    throw invalid();
                }
                for (int item = 0; item < ids.length(); item++) {
                    if (!matchingPronunciationIds.contains(ids.getString(item))) {
                        throw invalid();
                    }
                }
            }
            // At least one sense is required, and sense ids must be unique within the entry.
            JSONArray senses = array(entry, "senses", 64);
            if (senses.length() == 0) throw invalid();
            HashSet<String> senseIds = new HashSet<>();
            for (int index = 0; index < senses.length(); index++) {
                JSONObject sense = senses.getJSONObject(index);
                if (!senseIds.add(text(sense, "id", true))) throw invalid();
                text(sense, "partOfSpeech", true);
                text(sense, "definitionZh", true);
                // Labels may be empty as a list, but each label must be a non-blank string.
                strings(array(sense, "labels", 16));
                refs(array(sense, "pronunciationIds", 32), pronunciationIds);
                // Up to 8 examples per sense, each needing non-blank English and Chinese text.
                JSONArray examples = array(sense, "examples", 8);
                for (int item = 0; item < examples.length(); item++) {
                    JSONObject example = examples.getJSONObject(item);
                    text(example, "en", true);
                    text(example, "zh", true);
                }
            }
            JSONArray collocations = array(entry, "collocations", 32);
            for (int index = 0; index < collocations.length(); index++) {
                JSONObject collocation = collocations.getJSONObject(index);
                text(collocation, "en", true);
                text(collocation, "zh", true);
            }
            // Notes follow the same rule as labels: at most 32, each a non-blank string.
            strings(array(entry, "notes", 32));
        }
    }

    /**
     * Matches the schema that base() writes, so it recognizes results produced by the local
     * lookups.
     */
    public static boolean isOwnDictionary(JSONObject dictionary) {
        return dictionary != null && "echo.own-dictionary".equals(dictionary.optString("schema"));
    }

    /**
     * base() always sets this sourceKind, so every local lookup result passes.
     */
    public static boolean isLocalOxford(JSONObject dictionary) {
        return dictionary != null && "local_oxford".equals(dictionary.optString("sourceKind"));
    }

    /** True for the bundled lexicon's results, whose lexemes carry abbreviation and summaryZh. */
    public static boolean is(JSONObject dictionary) {
        // Same test as isLocalOxford, so any object built on base() qualifies.
        return isLocalOxford(dictionary);
    }

    /**
     * True only for local results whose status is "found", as set by found(), complete() and the
     * phrase branch of lookupIfSupported.
     */
    public static boolean hasEntry(JSONObject dictionary) {
        return isOwnDictionary(dictionary) && "found".equals(dictionary.optString("status"));
    }

    /**
     * Maps stored codes for parts of speech, inflection types, entry kinds and regions to Chinese
     * display labels. Any code not listed comes back unchanged, so a new code shows as raw text
     * instead of failing. Callers pass optString results, which are never null, so the switch does
     * not see null from them.
     */
    public static String label(String value) {
        switch (value) {
            case "noun":
                return "名词 n.";
            case "verb":
                value = "动词 v.";
                break;
            case "base":
                value = "原形";
                break;
            case "third_person_singular":
                value = "第三人称单数";
                break;
            case "present_participle":
                value = "现在分词";
                break;
            case "past":
                value = "过去式";
                break;
            case "past_participle":
                value = "过去分词";
                break;
            case "plural":
                value = "复数";
                break;
            case "adjective":
                value = "形容词 adj.";
                break;
            case "comparative":
                value = "比较级";
                break;
            case "superlative":
                value = "最高级";
                break;
            case "adverb":
                value = "副词 adv.";
                break;
            case "preposition":
                value = "介词 prep.";
                break;
            case "determiner":
                value = "限定词 det.";
                break;
            case "proper_name":
            case "proper_noun":
                value = "专有名词";
                break;
            case "possessive_determiner":
                value = "形容词性物主代词";
                break;
            case "reflexive":
                value = "反身代词";
                break;
            case "pronoun":
                value = "代词 pron.";
                break;
            case "possessive_pronoun":
                value = "名词性物主代词";
                break;
            case "objective":
                value = "宾格";
                break;
            case "abbreviation":
                value = "缩写";
                break;
            case "conjunction":
                value = "连词 conj.";
                break;
            case "auxiliary":
                value = "助动词 aux.";
                break;
            case "numeral":
                value = "数词 num.";
                break;
            case "article":
                value = "冠词 art.";
                break;
            case "particle":
                value = "小品词 part.";
                break;
            case "contraction":
                value = "缩略形式";
                break;
            case "interjection":
                value = "感叹词 interj.";
                break;
            case "expression":
                value = "多词表达";
                break;
            case "singular":
                value = "单数";
                break;
            case "indefinite_plural":
                value = "概数复数";
                break;
            case "word":
                value = "英语单词";
                break;
            case "present_first_person":
                value = "第一人称单数现在时";
                break;
            case "present":
                value = "现在时";
                break;
            case "US":
                value = "美式";
                break;
            case "UK":
                value = "英式";
                break;
            case "other":
                value = "其他";
                break;
            // Unknown codes fall through here and keep their original value.
            default:
                break;
        }
        return value;
    }

    /**
     * Skeleton shared by every local lookup result; callers add status and the fields that go with
     * it. headword starts as the query, and found() or the phrase branch replace it with the real
     * headword.
     */
    public static JSONObject base(String query) throws JSONException {
        return new JSONObject()
                .put("schema", "echo.own-dictionary")
                .put("schemaVersion", 1)
                .put("sourceKind", "local_oxford")
                .put("query", query)
                .put("headword", query)
                .put("matchedForms", new JSONArray());
    }

    /**
     * Normalizes the input with word() and rejects empty text or text longer than 191 characters.
     * Checked exceptions go out through rethrow(), so callers see the original exception without
     * this method declaring it.
     */
    public static JSONObject lookup(Context context, String query) {
        try {
            String word = word(query);
            if (word.isEmpty() || word.length() > 191) {
                throw new IOException("请输入有效单词");
            }
            return lookupIfSupported(context, word);
        } catch (IOException | JSONException | NoSuchAlgorithmException error) {
            throw rethrow(error);
        }
    }

    /**
     * Resolves a word by ordered fallbacks, and the first stage that matches returns: the binary
     * index_word row, an exact entry headword, case-insensitive matches, spelling variants, the
     * form table, the phrase table, and finally a source_missing result. A match on several
     * headwords yields status "ambiguous" with one full result per candidate.
     */
    public static JSONObject lookupIfSupported(Context context, String word)
            throws IOException, JSONException, NoSuchAlgorithmException {
        SQLiteDatabase db = db(context);
        // An index_word row settles the answer: a "found" status loads the entry and uses the
        // row's kind column as matchKind; any other status gives source_missing with no message.
        try (Cursor indexed = db.rawQuery(
                "SELECT headword,status,kind FROM index_word WHERE word=? COLLATE BINARY",
                new String[] {word})) {
            if (indexed.moveToFirst()) {
                return "found".equals(indexed.getString(1))
                        ? found(db, word, indexed.getString(0), indexed.getString(2))
                        : base(word).put("status", "source_missing");
            }
        }
        // A headword spelled exactly like the query, case included, wins before any case-folding.
        try (Cursor exact = db.rawQuery(
                "SELECT headword FROM entry WHERE headword=? COLLATE BINARY", new String[] {word})) {
            if (exact.moveToFirst()) {
                return found(db, word, exact.getString(0), "exact");
            }
        }
        // LinkedHashSet keeps the SQL order and drops repeats, so candidate order is stable
        // between calls.
        Set<String> headwords = new LinkedHashSet<>();
        try (Cursor caseInsensitive = db.rawQuery(
                "SELECT headword FROM index_word WHERE word=? COLLATE NOCASE AND status='found' UNION "
                        + "SELECT headword FROM entry WHERE headword=? COLLATE NOCASE",
                new String[] {word, word})) {
            while (caseInsensitive.moveToNext()) {
                headwords.add(caseInsensitive.getString(0));
            }
        }
        // Spelling variants are tried only when no case-insensitive headword exists. One variant
        // returns its entry directly; several return an ambiguous result listing all of them.
        if (headwords.isEmpty()) {
            Set<String> variants = new LinkedHashSet<>();
            String normalized = word.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
            try (Cursor variant = db.rawQuery(
                    "SELECT DISTINCT headword FROM form WHERE form=? AND type='source_variant' ORDER BY headword",
                    new String[] {normalized})) {
                while (variant.moveToNext()) variants.add(variant.getString(0));
            }
            if (variants.size() == 1) {
                // complete() sets matchKind to "example_lemma", and this put replaces it so the
                // caller can see that a spelling variant matched.
                return complete(db, word, variants.iterator().next())
                        .put("matchKind", "source_spelling_variant");
            }
            if (variants.size() > 1) {
                JSONArray candidates = new JSONArray();
                for (String headword : variants) {
                    candidates.put(complete(db, word, headword)
                            .put("matchKind", "source_spelling_variant"));
                }
                return base(word).put("status", "ambiguous").put("candidates", candidates);
            }
        }
        // Case-insensitive hits keep "source_variant"; if there were none, the form table is
        // searched with the lowercased word and the kind becomes "form".
        String matchKind = "source_variant";
        if (headwords.isEmpty()) {
            try (Cursor headforms = db.rawQuery(
                    "SELECT DISTINCT headword FROM form WHERE form=? ORDER BY headword",
                    new String[] {word.toLowerCase(Locale.ROOT)})) {
                while (headforms.moveToNext()) {
                    headwords.add(headforms.getString(0));
                }
            }
            matchKind = "form";
        }
        // One headword loads directly; several become candidates, each a full found() result with
        // the same matchKind.
        if (headwords.size() == 1) {
            return found(db, word, headwords.iterator().next(), matchKind);
        }
        if (headwords.size() > 1) {
            JSONArray candidates = new JSONArray();
            for (String headword : headwords) {
                candidates.put(found(db, word, headword, matchKind));
            }
            return base(word).put("status", "ambiguous").put("candidates", candidates);
        }
        // The phrase table matches without regard to case, but ORDER BY word=? COLLATE BINARY DESC
        // puts an exact-case row first, because the equality gives 1 for it and 0 otherwise.
        try (Cursor phrase = db.rawQuery(
                "SELECT body FROM phrase WHERE word=? COLLATE NOCASE ORDER BY word=? COLLATE BINARY DESC LIMIT 1",
                new String[] {word, word})) {
            if (phrase.moveToFirst()) {
                // The stored body must contain a headword, or getString throws JSONException,
                // which lookup() rethrows.
                JSONObject entry = new JSONObject(phrase.getString(0));
                return base(word)
                        .put("status", "found")
                        .put("matchKind", "source_column_phrase")
                        .put("headword", entry.getString("headword"))
                        .put("entry", entry);
            }
        }
        // Reached only when every earlier stage found nothing.
        return base(word).put("status", "source_missing").put("message", "词典暂未收录这个词。");
    }

    /**
     * Builds the "found" result for one headword. It loads the entry body, lists the form rows
     * that connect a differently spelled query to that headword, and copies the stored example
     * highlights into the entry's examples by position. A missing entry row throws JSONException.
     */
    public static JSONObject found(
            SQLiteDatabase db, String query, String headword, String matchKind)
            throws JSONException {
        try (Cursor body = db.rawQuery(
                "SELECT body FROM entry WHERE headword=?", new String[] {headword})) {
            // This happens when an index or form row names a headword that has no entry row.
            if (!body.moveToFirst()) throw new JSONException("词条关联无效");
            JSONArray matches = new JSONArray();
            // When the query is the headword ignoring case, matchedForms stays empty; complete()
            // relies on this by passing the headword as the query.
            if (!query.equalsIgnoreCase(headword)) {
                try (Cursor form = db.rawQuery(
                        "SELECT lexeme,reading,type FROM form WHERE form=? AND headword=? ORDER BY "
                                + "lexeme,reading,type",
                        new String[] {query.toLowerCase(Locale.ROOT), headword})) {
                    while (form.moveToNext()) {
                        matches.put(new JSONObject()
                                .put("lexemeId", form.getString(0))
                                .put("pronunciationId", form.getString(1))
                                .put("type", form.getString(2)));
                    }
                }
            }
            JSONObject entry = new JSONObject(body.getString(0));
            try (Cursor marks = db.rawQuery(
                    "SELECT body FROM example_markup WHERE headword=?", new String[] {headword})) {
                // Highlights pair with examples by index up to the shorter list; with 3 stored
                // items and 5 examples, only the first 3 examples gain highlightEn and
                // highlightZh.
                if (marks.moveToFirst()) {
                    JSONArray stored = new JSONArray(marks.getString(0));
                    // getJSONArray throws if markup exists but the entry has no examples array.
                    JSONArray examples = entry.getJSONArray("examples");
                    for (int index = 0;
                            index < Math.min(stored.length(), examples.length());
                            index++) {
                        JSONObject value = stored.getJSONObject(index);
                        examples
                                .getJSONObject(index)
                                .put("highlightEn", value.getJSONArray("en"))
                                .put("highlightZh", value.getJSONArray("zh"));
                    }
                }
            }
            return base(query)
                    .put("status", "found")
                    .put("headword", headword)
                    .put("matchKind", matchKind)
                    .put("matchedForms", matches)
                    .put("entry", entry);
        }
    }

    /**
     * Resolves a word tapped inside an example sentence, using the optional headword hint from
     * that sentence to settle ambiguity. It tries, in order: the hint itself, contractions mapped
     * to their verbs, the 's and 'd pairs, A versus a, possessives, exact-case headwords, the
     * example_form table, the hint again, and finally the general lookup.
     */
    public static JSONObject lookupExample(MainActivity activity, String rawQuery, String headword) {
        try {
            String query = word(rawQuery);
            if (query.isEmpty() || query.length() > 191) {
                throw new IOException("请输入有效单词");
            }
            SQLiteDatabase db = db(activity);
            // Lowercase form with a straight apostrophe; the pattern checks below compare against
            // this key, while results keep the original query.
            String key = query.toLowerCase(Locale.ROOT).replace('\u2019', '\'');
            if (headword != null && !headword.isEmpty()) {
                boolean exact = query.equalsIgnoreCase(headword);
                // Example: query "He's" with hint "he" gives key "he's", which matches the pattern
                // and starts with "he'", so the entry for "he" is used directly.
                boolean contraction =
                        key.matches(
                                        "(i|you|he|she|it|we|they|that|there|who|what)'(m|re|ve|ll|s|d)")
                                && key.startsWith(headword.toLowerCase(Locale.ROOT) + "'");
                boolean pronoun = headword.equals("I") && query.equals("Is");
                if (exact || contraction || pronoun) {
                    // Binary collation keeps "I" and "i" apart, so the hint must name an existing
                    // headword with exactly that case.
                    try (Cursor selected = db.rawQuery(
                            "SELECT headword FROM entry WHERE headword=? COLLATE BINARY",
                            new String[] {headword})) {
                        if (selected.moveToFirst()) {
                            return complete(db, query, selected.getString(0));
                        }
                    }
                }
            }
            // Maps a contraction to the verb it contains; an empty string means no mapping. For
            // the n't group, dropping the last three characters turns "isn't" into "is" and
            // "don't" into "do".
            String lookup = "";
            if (key.equals("i'm")) {
                lookup = "am";
            } else if (key.matches("(you|we|they)'re")) {
                lookup = "are";
            } else if (key.matches("(i|you|we|they)'ve")) {
                lookup = "have";
            } else if (key.matches("(i|you|he|she|it|we|they)'ll")) {
                lookup = "will";
            } else if (key.matches("(is|are|was|were|has|have|had|do|does|did|could|should|would|must|need|might)n't")) {
                lookup = key.substring(0, key.length() - 3);
            } else if (key.equals("can't") || key.equals("cannot")) {
                lookup = "can";
            } else if (key.equals("won't")) {
                lookup = "will";
            } else if (key.equals("shan't")) {
                lookup = "shall";
            }
            if (!lookup.isEmpty()) {
                // The recursive call stores the mapped word as its query, so this put restores the
                // text the user tapped.
                return lookupExample(activity, lookup, headword).put("query", query);
            }
            // An 's after these words can stand for "is" or "has", so unless the hint names be or
            // have, both entries are offered.
            if (key.matches("(he|she|it|that|there|who|what)'s")) {
                if ("be".equals(headword) || "have".equals(headword)) {
                    return complete(db, query, headword);
                }
                return base(query)
                        .put("status", "ambiguous")
                        .put("candidates", new JSONArray()
                                .put(complete(db, query, "be"))
                                .put(complete(db, query, "have")));
            }
            // Likewise 'd can stand for "had" or "would", so it resolves to have or would, or
            // offers both.
            if (key.matches("(i|you|he|she|it|we|they)'d")) {
                if ("have".equals(headword) || "would".equals(headword)) {
                    return complete(db, query, headword);
                }
                return base(query)
                        .put("status", "ambiguous")
                        .put("candidates", new JSONArray()
                                .put(complete(db, query, "have"))
                                .put(complete(db, query, "would")));
            }
            if (key.equals("a's")) {
                return complete(db, query, "A");
            }
            // A capital "A" may be the letter entry or the article, so the hint picks one, or both
            // are listed with "A" first.
            if (query.equals("A")) {
                if ("a".equals(headword) || "A".equals(headword)) {
                    return complete(db, query, headword);
                }
                return base(query)
                        .put("status", "ambiguous")
                        .put("candidates", new JSONArray()
                                .put(complete(db, query, "A"))
                                .put(complete(db, query, "a")));
            }
            // Drops the last two characters while keeping the original case, so "Tom's" becomes
            // "Tom". It recurses only when an entry exists for the stem in any case.
            if (key.endsWith("'s")) {
                String base = query.substring(0, query.length() - 2);
                try (Cursor direct = db.rawQuery(
                        "SELECT 1 FROM entry WHERE headword=? COLLATE NOCASE LIMIT 1",
                        new String[] {base})) {
                    if (direct.moveToFirst()) {
                        return lookupExample(activity, base, headword).put("query", query);
                    }
                }
            }
            // The key differs from the query when the query has capitals, because word() already
            // folded the apostrophe. An entry with exactly that capitalization, such as a proper
            // noun, is then chosen first.
            if (!query.equals(key)) {
                try (Cursor selected = db.rawQuery(
                        "SELECT headword FROM entry WHERE headword=? COLLATE BINARY",
                        new String[] {query})) {
                    if (selected.moveToFirst()) {
                        return complete(db, query, selected.getString(0));
                    }
                }
            }
            // Headwords whose example forms match the query in any case; the capital "A" entry is
            // kept only when the query itself starts with "A".
            Set<String> headwords = new LinkedHashSet<>();
            try (Cursor selected = db.rawQuery(
                    "SELECT DISTINCT headword FROM example_form WHERE form=? COLLATE NOCASE ORDER BY headword",
                    new String[] {query})) {
                while (selected.moveToNext()) {
                    String value = selected.getString(0);
                    if (!value.equals("A") || query.startsWith("A")) {
                        headwords.add(value);
                    }
                }
            }
            // The hint is accepted when it equals the query ignoring case, is among the
            // example_form headwords, or both are multi-word expressions, provided an entry exists
            // for it.
            if (headword != null
                    && !headword.isEmpty()
                    && (query.equalsIgnoreCase(headword)
                            || headwords.contains(headword)
                            || headword.contains(" ") && query.contains(" "))) {
                try (Cursor selected = db.rawQuery(
                        "SELECT headword FROM entry WHERE headword=?",
                        new String[] {headword})) {
                    if (selected.moveToFirst()) {
                        return complete(db, query, headword);
                    }
                }
            }
            // Without any example_form match, the tap is treated as an ordinary lookup.
            if (headwords.isEmpty()) {
                return lookupIfSupported(activity, query);
            }
            // Adds entries that match the query in any case, exact-case rows first. Capitalized
            // headwords count only when spelled exactly like the query, cross-reference entries
            // are skipped, and an entry counts only if one lexeme has a part of speech other than
            // form or expression. Example: query "polish" skips a "Polish" entry.
            try (Cursor selected = db.rawQuery(
                    "SELECT headword,body FROM entry WHERE headword=? COLLATE NOCASE "
                            + "ORDER BY headword=? COLLATE BINARY DESC",
                    new String[] {query, query})) {
                while (selected.moveToNext()) {
                    String value = selected.getString(0);
                    if (!value.equals(value.toLowerCase(Locale.ROOT)) && !value.equals(query)) {
                        continue;
                    }
                    JSONObject entry = new JSONObject(selected.getString(1));
                    if (entry.optJSONObject("sourceMeta") != null
                            && !entry
                                    .getJSONObject("sourceMeta")
                                    .optString("crossReference")
                                    .isEmpty()) {
                        continue;
                    }
                    JSONArray lexemes = entry.getJSONArray("lexemes");
                    for (int index = 0; index < lexemes.length(); index++) {
                        String partOfSpeech = lexemes.getJSONObject(index).optString("partOfSpeech");
                        if (!partOfSpeech.equals("form") && !partOfSpeech.equals("expression")) {
                            headwords.add(value);
                            break;
                        }
                    }
                }
            }
            // The set cannot be empty here, because an empty set returned earlier, so the result
            // is either a single entry or an ambiguous list.
            if (headwords.size() == 1) {
                return complete(db, query, headwords.iterator().next());
            }
            JSONArray candidates = new JSONArray();
            for (String value : headwords) {
                candidates.put(complete(db, query, value));
            }
            return base(query).put("status", "ambiguous").put("candidates", candidates);
        } catch (IOException | JSONException | NoSuchAlgorithmException error) {
            throw rethrow(error);
        }
    }

    /**
     * Loads the headword as its own query, so matchedForms is empty and matchKind is
     * "example_lemma", then records the text the caller actually looked up.
     */
    public static JSONObject complete(SQLiteDatabase db, String query, String headword) throws JSONException {
        return found(db, headword, headword, "example_lemma").put("query", query);
    }

    /**
     * A missing key or a non-array value fails the same way as an over-long array.
     */
    public static JSONArray array(JSONObject source, String key, int max) throws JSONException {
        JSONArray value = source.optJSONArray(key);
        if (value == null || value.length() > max) throw invalid();
        return value;
    }

    /**
     * Each reference must be a non-blank string, name a known id and appear only once; for example
     * ["p1","p1"] fails on the second item.
     */
    public static void refs(JSONArray values, HashSet<String> known) throws JSONException {
        HashSet<String> refs = new HashSet<>();
        strings(values);
        for (int index = 0; index < values.length(); index++) {
            String ref = values.getString(index);
            if (!known.contains(ref) || !refs.add(ref)) throw invalid();
        }
    }

    public static void strings(JSONArray values) throws JSONException {
        for (int index = 0; index < values.length(); index++) {
            // instanceof String rejects numbers and booleans that getString would otherwise turn
            // into text.
            if (!(values.opt(index) instanceof String) || values.getString(index).trim().isEmpty()) {
                throw invalid();
            }
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalid() and the
     * compiler knows the branch ends. Every rule violation carries the same user-facing message.
     */
    public static JSONException invalid() {
        return new JSONException("数据不符合当前格式，原有内容已保留，请重试。");
    }

    /**
     * Trims and replaces the right single quotation mark with an ASCII apostrophe, so "don’t" and
     * "don't" look up the same way.
     */
    public static String word(String value) {
        return value.trim().replace('\u2019', '\'');
    }

    /**
     * The value must really be a string: null, numbers and objects fail even when required is
     * false. Text over 8000 characters fails, and blank text fails only when required. The
     * returned text is not trimmed.
     */
    public static String text(JSONObject source, String key, boolean required) throws JSONException {
        Object value = source.opt(key);
        if (!(value instanceof String)) throw invalid();
        String text = (String) value;
        if (text.length() > 8000 || required && text.trim().isEmpty()) throw invalid();
        return text;
    }

    /**
     * Turns a field into display text. Null yields "" unless required. Structured values are
     * checked by tree() and flattened by format(); plain values must be strings and are trimmed.
     * Output still starting with a brace, bracket or code fence is rejected. Example:
     * {"noun":"cat"} becomes "名词：cat".
     */
    public static String text(Object value, boolean structured, boolean required) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            if (required) throw invalid();
            return "";
        }
        if (structured) {
            tree(value, 0);
        } else if (!(value instanceof String)) {
            throw invalid();
        }
        String text = structured ? format(value, 0) : ((String) value).trim();
        if (text.length() > 16000 || required && text.isEmpty()) throw invalid();
        if (text.startsWith("{") || text.startsWith("[")) throw invalid();
        if (text.startsWith("```")) throw invalid();
        return text;
    }

    /**
     * Accepts only strings, objects, arrays and nulls, nested no deeper than 10; numbers and
     * booleans anywhere fail. A string starting with a brace or bracket must parse as exactly one
     * complete object or array, which is then checked in turn.
     */
    public static void tree(Object value, int depth) throws JSONException {
        if (depth > 10) throw invalid();
        if (value instanceof String) {
            String text = (String) value;
            if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
                JSONTokener tokener = new JSONTokener(text);
                Object parsed = tokener.nextValue();
                // nextClean() returning 0 means the input ended, so trailing text such as "{}
                // extra" fails.
                if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)
                        || tokener.nextClean() != 0) {
                    throw invalid();
                }
                tree(parsed, depth + 1);
                return;
            }
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                tree(object.opt(keys.next()), depth + 1);
            }
        } else if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            for (int index = 0; index < items.length(); index++) {
                tree(items.opt(index), depth + 1);
            }
        } else if (value != null && value != JSONObject.NULL && !(value instanceof String)) {
            throw invalid();
        }
    }

    /**
     * Flattens JSON into readable lines. Strings are trimmed, and strings that hold complete JSON
     * are expanded in place; array items are numbered; object keys become titles, with common keys
     * translated. Numbers print as text, while booleans and anything nested deeper than 12 become
     * "". Example: ["a",{"pos":"n."}] gives "1. a\n2. 词性：n.".
     */
    public static String format(Object value, int depth) {
        if (value == null || value == JSONObject.NULL || depth > 12) return "";
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    JSONTokener tokener = new JSONTokener(text);
                    Object parsed = tokener.nextValue();
                    if ((parsed instanceof JSONObject || parsed instanceof JSONArray)
                            && tokener.nextClean() == 0) {
                        text = format(parsed, depth + 1);
                    }
                } catch (JSONException ignored) {
                    // 不是完整 JSON 时按原文显示。
                }
            }
            return text;
        }
        ArrayList<String> lines = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value;
            for (int index = 0; index < items.length(); index++) {
                String item = format(items.opt(index), depth + 1);
                if (!item.isEmpty()) {
                    // Numbering counts only kept items, so ["", "x"] gives "1. x". Continuation
                    // lines get three spaces so they line up under the item text.
                    lines.add(lines.size() + 1 + ". " + item.replace("\n", "\n   "));
                }
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String item = format(object.opt(key), depth + 1);
                if (item.isEmpty()) continue;
                String title;
                // Locale.US lowercasing keeps keys like "POS" matching no matter what the device
                // language is.
                switch (key.toLowerCase(Locale.US)) {
                    case "partofspeech":
                    case "part_of_speech":
                    case "pos":
                        title = "词性";
                        break;
                    case "adverb":
                    case "adv.":
                        title = "副词";
                        break;
                    case "definitions":
                    case "meanings":
                    case "senses":
                        title = "义项";
                        break;
                    case "definition":
                    case "meaning":
                        title = "释义";
                        break;
                    case "n.":
                    case "noun":
                        title = "名词";
                        break;
                    case "v.":
                    case "verb":
                        title = "动词";
                        break;
                    case "adj.":
                    case "adjective":
                        title = "形容词";
                        break;
                    case "usage":
                        title = "用法";
                        break;
                    default:
                        title = key;
                        break;
                }
                // A full-width colon joins single-line values; multi-line values and arrays go on
                // the next line under their title.
                lines.add(title
                        + (!item.contains("\n") && !(object.opt(key) instanceof JSONArray) ? "：" : "\n")
                        + item);
            }
        } else {
            // Booleans and any other non-number values produce an empty string, which callers
            // skip.
            return value instanceof Number ? value.toString() : "";
        }
        return String.join("\n", lines);
    }

    /**
     * Renders HTML into styled text. Every link span is removed, and dic links are put back as
     * click targets that pass the decoded word to open. Runs of several blank lines collapse to
     * one, and leading and trailing whitespace is trimmed.
     */
    public static SpannableStringBuilder format(String html, Consumer<String> open) {
        SpannableStringBuilder text =
                new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            Uri uri = Uri.parse(link.getURL());
            text.removeSpan(link);
            if ("dic".equals(uri.getScheme())) {
                // dic:// 链接改为点击查词，其余链接去掉。
                String word = Uri.decode(link.getURL().substring(6));
                text.setSpan(
                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                open.accept(word);
                            }
                        },
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // 连续多个空行压缩为一个空行。
        Matcher matcher = Pattern.compile("\\n[ \\t\\r]*\\n(?:[ \\t\\r]*\\n)+").matcher(text);
        ArrayList<int[]> ranges = new ArrayList<>();
        while (matcher.find()) {
            ranges.add(new int[] {matcher.start(), matcher.end()});
        }
        // Matches are replaced from last to first, so each replacement leaves the offsets of
        // earlier matches valid while the text shrinks.
        for (int index = ranges.size() - 1; index >= 0; index--) {
            int[] range = ranges.get(index);
            text.replace(range[0], range[1], "\n\n");
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(0))) {
            text.delete(0, 1);
        }
        while (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
            text.delete(text.length() - 1, text.length());
        }
        return text;
    }

    /**
     * True only when the stored revision equals the fixed string here; a missing preference reads
     * as "" and gives false.
     */
    public static boolean accepted(ContextWrapper wrapper) {
        return "2026-10-19-local-v2".equals(wrapper
                .getSharedPreferences("legal_consent", Context.MODE_PRIVATE)
                .getString("revision", ""));
    }

    /**
     * Parses text into a word object and normalizes it in place. Echo dictionaries gain flattened
     * meaning, senses, ipa, usage and examples fields. Older objects have their text fields
     * flattened, must have senses or meaning, and keep at most ten usable examples.
     */
    public static JSONObject readWord(String value) throws JSONException {
        JSONObject dictionary = object(value);
        supported(dictionary);
        if (isEchoDictionary(dictionary)) {
            // Picks the IPA for the first input form: the first referenced pronunciation becomes
            // the fallback, and the first referenced US pronunciation replaces it and stops every
            // loop. Example: ids [p1,p2] with p1 UK "/a/" and p2 US "/b/" gives "/b/".
            String ipa = "";
            JSONArray entries = dictionary.optJSONArray("entries");
            if (entries != null) {
                detect:
                for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
                    JSONObject entry = entries.optJSONObject(entryIndex);
                    if (entry == null) continue;
                    JSONArray forms = entry.optJSONArray("inputForms");
                    JSONArray pronunciations = entry.optJSONArray("pronunciations");
                    if (forms == null || forms.length() == 0 || pronunciations == null) {
                        continue;
                    }
                    // Only the first input form's pronunciation ids are considered for each entry.
                    JSONArray ids = forms.optJSONObject(0).optJSONArray("pronunciationIds");
                    if (ids == null) continue;
                    for (int pronunciationIndex = 0;
                            pronunciationIndex < pronunciations.length();
                            pronunciationIndex++) {
                        JSONObject sound = pronunciations.optJSONObject(pronunciationIndex);
                        if (sound == null) continue;
                        for (int offset = 0; offset < ids.length(); offset++) {
                            if (!sound.optString("id").equals(ids.optString(offset))) continue;
                            if (ipa.isEmpty()) ipa = sound.optString("ipa");
                            if (sound.optString("region").equals("US")) {
                                ipa = sound.optString("ipa");
                                break detect;
                            }
                        }
                    }
                }
            }
            // senses and meaning get the same joined text, so readers of either field see the
            // sense list.
            return dictionary
                    .put("meaning", meaning(dictionary))
                    .put("senses", meaning(dictionary))
                    .put("ipa", ipa)
                    .put("usage", "")
                    .put("examples", examples(dictionary));
        }
        // Each field is flattened with structured=true and required=false, so missing fields
        // become "" and raw JSON strings are expanded.
        for (String key : new String[] {"senses", "meaning", "usage"}) {
            dictionary.put(key, text(dictionary.opt(key), true, false));
        }
        dictionary.put("ipa", text(dictionary.opt("ipa"), true, false));
        if (dictionary.getString("senses").isEmpty()
                && dictionary.getString("meaning").isEmpty()) {
            throw invalid();
        }
        JSONArray source = dictionary.optJSONArray("examples");
        JSONArray examples = new JSONArray();
        if (source != null) {
            // Only the first ten positions are examined, and null or invalid slots still count
            // toward the ten.
            for (int index = 0; index < Math.min(10, source.length()); index++) {
                JSONObject example = source.optJSONObject(index);
                if (example == null) continue;
                // Each example is rebuilt with only en, zh and analysis, and other keys are
                // dropped. en must be a non-empty plain string; an example that breaks a rule is
                // skipped instead of failing the word.
                try {
                    examples.put(new JSONObject()
                            .put("en", text(example.opt("en"), false, true))
                            .put("zh", text(example.opt("zh"), true, false))
                            .put("analysis", text(example.opt("analysis"), true, false)));
                } catch (JSONException ignored) {
                    // 单条例句不完整时跳过。
                }
            }
        }
        dictionary.put("examples", examples);
        return dictionary;
    }

    /**
     * Collects every example of every sense of every entry into one array in document order;
     * entries or senses without arrays are passed over.
     */
    public static JSONArray examples(JSONObject entry) {
        JSONArray examples = new JSONArray();
        JSONArray entries = entry.optJSONArray("entries");
        if (entries == null) return examples;
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject nextEntry = entries.optJSONObject(entryIndex);
            JSONArray senses = nextEntry == null ? null : nextEntry.optJSONArray("senses");
            if (senses == null) continue;
            for (int senseIndex = 0; senseIndex < senses.length(); senseIndex++) {
                JSONObject sense = senses.optJSONObject(senseIndex);
                JSONArray source = sense == null ? null : sense.optJSONArray("examples");
                if (source == null) continue;
                for (int exampleIndex = 0; exampleIndex < source.length(); exampleIndex++) {
                    examples.put(source.opt(exampleIndex));
                }
            }
        }
        return examples;
    }

    /**
     * One line per sense in the form "label：definitionZh", for example "名词 n.：猫". When there are
     * no entries or no senses, it returns the message field, or "" if that is missing.
     */
    public static String meaning(JSONObject dictionary) {
        ArrayList<String> lines = new ArrayList<>();
        JSONArray entries = dictionary.optJSONArray("entries");
        if (entries == null) return dictionary.optString("message", "");
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONObject entry = entries.optJSONObject(entryIndex);
            JSONArray senses = entry == null ? null : entry.optJSONArray("senses");
            if (senses == null) continue;
            for (int senseIndex = 0; senseIndex < senses.length(); senseIndex++) {
                JSONObject sense = senses.optJSONObject(senseIndex);
                if (sense == null) continue;
                lines.add(label(sense.optString("partOfSpeech"))
                        + "："
                        + sense.optString("definitionZh"));
            }
        }
        return lines.isEmpty() ? dictionary.optString("message", "") : String.join("\n", lines);
    }

    /**
     * Returns the single entry only when the answer has exactly one entry, of kind "word", whose
     * headword equals the query ignoring case, and whose senses do not use different
     * pronunciations; otherwise null.
     */
    public static JSONObject headerEntry(JSONObject dictionary) {
        JSONArray entries = dictionary.optJSONArray("entries");
        if (entries == null || entries.length() != 1) return null;
        JSONObject entry = entries.optJSONObject(0);
        if (entry != null
                && entry.optString("kind").equals("word")
                && entry.optString("headword").equalsIgnoreCase(dictionary.optString("query"))
                && !splitReadings(entry)) {
            return entry;
        }
        return null;
    }

    /**
     * Parses model or file text into one JSON object, at most 100000 characters. A fence of the
     * form ```json plus newline, or ``` plus newline, that closes with ``` is stripped first.
     * Example: "```json\n{\"a\":1}\n```" gives {"a":1}.
     */
    public static JSONObject object(String value) throws JSONException {
        if (value == null || value.length() > 100000) throw invalid();
        String text = value.trim();
        if (text.startsWith("```json\n") && text.endsWith("```")) {
            text = text.substring(8, text.length() - 3).trim();
        } else if (text.startsWith("```\n") && text.endsWith("```")) {
            text = text.substring(4, text.length() - 3).trim();
        }
        JSONTokener tokener = new JSONTokener(text);
        Object parsed = tokener.nextValue();
        // Anything other than a single object with nothing after it, such as an array or "{} x",
        // is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
        return (JSONObject) parsed;
    }

    /**
     * Example: path "/v1/x" with query "a=1" gives "/v1/x?a=1"; both parts stay percent-encoded as
     * they were in the URL.
     */
    public static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        return query == null ? path : path + "?" + query;
    }

    public static boolean permitsRequestBody(String method) {
        // The comparison is case-sensitive, so only the exact uppercase GET and HEAD are treated
        // as bodiless.
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * Opens the bundled lexicon once and caches it. The manifest is checked for schema, version
     * and hash format. The asset is then copied to a file named after its hash, verified against
     * the manifest's byte count and SHA-256, and renamed into place. The method is synchronized so
     * that concurrent first calls do not copy the asset twice.
     */
    public static synchronized SQLiteDatabase db(Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // A failed attempt leaves database null, so the next call runs the whole check again.
        if (database != null) return database;
        try (InputStream in = context.getAssets().open("oxford-dictionary/manifest.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int size; (size = in.read(buffer)) != -1; ) out.write(buffer, 0, size);
            manifest = new JSONObject(out.toString("UTF-8"));
        }
        if (!"echo.oxford.package".equals(manifest.getString("schema"))
                || manifest.getInt("schemaVersion") != 1) {
            throw new IOException("离线词典版本不支持");
        }
        String sha = manifest.getString("sha256");
        // Only 64 lowercase hex digits pass, which also matches the lowercase digest built below.
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("词典校验信息错误");
        File directory = new File(context.getFilesDir(), "oxford-dictionary");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法保存离线词典");
        File file = new File(directory, sha + ".sqlite3");
        // An existing file with the hash name is opened without being hashed again; a new asset
        // hash yields a new file name.
        if (!file.isFile()) {
            // 先写临时文件，校验长度和摘要后再改名。
            File temporary = File.createTempFile("lexicon-", ".tmp", directory);
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long size = 0;
                try (InputStream in = context.getAssets().open("oxford-dictionary/lexicon.sqlite3");
                     OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        size += read;
                        digest.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                }
                StringBuilder actual = new StringBuilder();
                // value & 255 turns the signed byte into 0–255, so -1 prints as "ff" rather than a
                // negative number.
                for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
                if (size != manifest.getLong("bytes") || !sha.equals(actual.toString())) {
                    throw new IOException("离线词典校验失败");
                }
                if (!temporary.renameTo(file)) throw new IOException("离线词典保存失败");
            } finally {
                // After a successful rename the temporary file no longer exists; after any failure
                // the partial copy is removed.
                if (temporary.exists()) temporary.delete();
            }
        }
        // NO_LOCALIZED_COLLATORS leaves only SQLite's built-in collations such as BINARY and
        // NOCASE, which are the ones the queries use.
        return database = SQLiteDatabase.openDatabase(
                file.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The columns give the hash, object key, offset and byte count that build the Track, in that
     * order; a name with no row is handed to the original store's audio lookup.
     */
    public static OxfordAudioCache.Track audio(Context context, String name)
            throws IOException, NoSuchAlgorithmException, JSONException {
        try (Cursor cursor = db(context).rawQuery(
                "SELECT sha256,object_key,cloud_offset,bytes FROM audio WHERE name=?",
                new String[] {name})) {
            if (!cursor.moveToFirst()) {
                return OxfordOriginalStore.get(context).audio(name);
            }
            return new OxfordAudioCache.Track(
                    cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
        }
    }

    public static ArrayList<JSONObject> books(Context context)
            throws IOException, NoSuchAlgorithmException, JSONException {
        ArrayList<JSONObject> books = new ArrayList<>();
        // One fixed book id sorts first, and the rest follow by id.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT id,title,word_count,version FROM book ORDER BY CASE WHEN id='cet4_eudic' THEN 0 ELSE 1 END,id",
                null)) {
            while (cursor.moveToNext()) {
                // wordCount and authoredCount are both filled from the word_count column.
                books.add(new JSONObject()
                        .put("id", cursor.getString(0))
                        .put("title", cursor.getString(1))
                        .put("wordCount", cursor.getInt(2))
                        .put("authoredCount", cursor.getInt(2))
                        .put("version", cursor.getString(3))
                        .put("contentKind", "word-index")
                        .put("source", "词汇索引"));
            }
        }
        return books;
    }

    /**
     * Words of one book in stored position order, each with its unit number; an unknown book gives
     * an empty array.
     */
    public static JSONArray index(Context context, String book)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONArray words = new JSONArray();
        try (Cursor cursor = db(context).rawQuery(
                "SELECT word,unit FROM book_word WHERE book=? ORDER BY position",
                new String[] {book})) {
            while (cursor.moveToNext()) {
                words.put(new JSONObject()
                        .put("word", cursor.getString(0))
                        .put("unit", cursor.getInt(1)));
            }
        }
        return words;
    }

    /**
     * Splits text into sentences. Carriage returns are removed and each newline-separated
     * paragraph is handled separately. A piece ending in a listed abbreviation or a single capital
     * initial is held and joined to the next piece. Example: if the iterator breaks after "Dr.",
     * "Dr. Smith left. He ran." still gives "Dr. Smith left." and "He ran.".
     */
    public static ArrayList<String> split(String value) {
        ArrayList<String> sentences = new ArrayList<>();
        for (String paragraph : value.replace("\r", "").split("\n+")) {
            String text = paragraph.trim();
            if (text.isEmpty()) continue;
            BreakIterator boundary = BreakIterator.getSentenceInstance(Locale.US);
            boundary.setText(text);
            int start = boundary.first(), end = boundary.next();
            StringBuilder pending = new StringBuilder();
            while (end != BreakIterator.DONE) {
                String sentence = text.substring(start, end).trim();
                if (pending.length() != 0) sentence = pending.toString() + ' ' + sentence;
                // The first pattern ignores case; the second needs one capital letter before the
                // period, as in "J.".
                if (sentence.matches("(?is).*\\b(?:Mr|Mrs|Ms|Dr|Prof|Sr|Jr|St|vs|etc)\\.$")
                        || sentence.matches("(?s).*\\b[A-Z]\\.$")) {
                    pending.setLength(0);
                    pending.append(sentence);
                } else {
                    addBounded(sentences, sentence);
                    pending.setLength(0);
                }
                start = end;
                end = boundary.next();
            }
            // A held piece left at the end of a paragraph is kept rather than lost.
            if (pending.length() != 0) addBounded(sentences, pending.toString());
        }
        return sentences;
    }

    /**
     * Adds the text in pieces of at most 1000 characters, cutting at the last space at or before
     * index 1000. With no usable space it cuts at 1000, moving back one character so a surrogate
     * pair is not split. Example: 2500 characters without spaces give pieces of 1000, 1000 and
     * 500.
     */
    public static void addBounded(ArrayList<String> output, String value) {
        String text = value;
        while (text.length() > 1000) {
            int space = text.lastIndexOf(' ', 1000);
            int split = space < 1 ? 1000 : space;
            if (split < text.length() && Character.isHighSurrogate(text.charAt(split - 1))) {
                split--;
            }
            output.add(text.substring(0, split).trim());
            text = text.substring(split).trim();
        }
        if (!text.isEmpty()) output.add(text);
    }

    /**
     * Downloads one original image to a cache file named by its hash. It asks the backend for a
     * lease, checks the lease and its URL against the resource, fetches exactly the image's byte
     * range, and verifies length and SHA-256 before renaming. A valid cached file is returned
     * without any request.
     */
    public static File fetch(
            Context context, OxfordOriginalResource resource, BackendClient backend)
            throws IOException,
                    URISyntaxException,
                    InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    KeyStoreException,
                    NoSuchAlgorithmException,
                    NoSuchProviderException,
                    UnrecoverableKeyException,
                    CertificateException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException,
                    JSONException {
        // Masking the sign bit keeps negative hash codes in range: -5 becomes 2147483643, which
        // picks lock 59 of the shared 64. Downloads of the same hash therefore run one at a time.
        synchronized (OxfordAudioCache.LOCKS[(resource.sha.hashCode() & 0x7fffffff) % 64]) {
            backend.check();
            File file = new File(new File(context.getFilesDir(), "oxford-images"), resource.sha + ".png");
            if (valid(file, resource)) return file;
            Request request = backend.request(
                            "/v1/oxford/resources/" + resource.sha + "/url")
                    .method("GET", null)
                    .build();
            JSONObject lease = new JSONObject(new String(backend.exchange(request, true), StandardCharsets.UTF_8));
            // Each lease field must repeat the resource's hash, key, offset, length and object
            // size, and expiresAt must still lie ahead in milliseconds.
            if (!resource.sha.equals(lease.getString("sha256"))
                    || !resource.key.equals(lease.getString("objectKey"))
                    || resource.offset != lease.getLong("offset")
                    || resource.bytes != lease.getLong("bytes")
                    || resource.total != lease.getLong("objectBytes")
                    || lease.getLong("expiresAt") <= System.currentTimeMillis()) {
                throw new IOException("插图下载信息无效");
            }
            URI uri = new URI(lease.getString("url"));
            // The URL must use https to a fixed host on the default port, with no user info or
            // fragment, and its path must be exactly "/" plus the object key.
            if (!"https".equals(uri.getScheme())
                    || !"objects.cdn.example".equals(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getFragment() != null
                    || !("/" + resource.key).equals(uri.getPath())) {
                throw new IOException("插图下载地址无效");
            }
            // 只下载对象中属于该插图的字节区间。
            long end = resource.offset + resource.bytes - 1;
            Call call = backend.http.newCall(new Request.Builder()
                    .url(uri.toASCIIString())
                    .header("Range", "bytes=" + resource.offset + "-" + end)
                    .header("Accept-Encoding", "identity")
                    .method("GET", null)
                    .build());
            // The call stays listed in backend.calls until the finally block removes it.
            backend.calls.add(call);
            File directory = file.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法保存原插图");
            File temporary = File.createTempFile("original-", ".tmp", directory);
            try (Response response = call.execute()) {
                backend.check();
                ResponseBody body = response.body();
                String range = response.header("Content-Range");
                // The server must answer 206 with exactly "bytes offset-end/total"; a 200 response
                // with the whole object fails here.
                if (response.code() != 206
                        || !("bytes " + resource.offset + "-" + end + "/" + resource.total).equals(range)
                        || body == null) {
                    throw new IOException("插图下载范围无效");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long size;
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    size = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        backend.check();
                        size += read;
                        // Reading stops as soon as more bytes arrive than the range holds, before
                        // the excess is written.
                        if (size > resource.bytes) throw new IOException("插图数据超出范围");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                    // The data is synced to disk before the rename, so the final file name only
                    // ever points at complete content.
                    output.getFD().sync();
                }
                if (size != resource.bytes
                        || !resource.sha.equals(OxfordAudioCache.hex(digest.digest()))) {
                    throw new IOException("原插图校验失败");
                }
                backend.check();
                if (!temporary.renameTo(file)) throw new IOException("无法保存原插图");
                return file;
            } finally {
                backend.calls.remove(call);
                if (temporary.exists()) temporary.delete();
            }
        }
    }

    public static boolean valid(File file, OxfordOriginalResource resource) throws IOException, NoSuchAlgorithmException {
        // A missing file or a wrong length returns false before any hashing; otherwise the whole
        // file is hashed.
        if (!file.isFile() || file.length() != resource.bytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        return resource.sha.equals(OxfordAudioCache.hex(digest.digest()));
    }

    public static void busy(TextView button, boolean active) {
        // Only buttons placed directly in a LoadingUi.Row are affected; others are ignored.
        if (button == null || !(button.getParent() instanceof LoadingUi.Row)) return;
        LoadingUi.Row row = (LoadingUi.Row) button.getParent();
        row.spinner.setVisibility(active ? View.VISIBLE : View.GONE);
        // The row copies the button's visibility, so hiding the button also hides its spinner row.
        row.setVisibility(button.getVisibility());
    }

    /**
     * An indeterminate, tinted spinner that carries a label but is excluded from accessibility and
     * takes no clicks or focus.
     */
    public static ProgressBar spinner(Context context, String label) {
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF0AB58E));
        bar.setContentDescription(label);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bar.setClickable(false);
        bar.setFocusable(false);
        return bar;
    }

    /**
     * Builds display rows for an entry's pronunciations, restricted to the selected ids unless
     * selected is null. Rows with identical text are merged, keeping the first. Example: a US
     * "/rɛd/" whose form matches headword "read" shows as "美式 /rɛd/".
     */
    public static ArrayList<DictionaryReading> readings(
            JSONObject entry, JSONArray selected, boolean context) {
        LinkedHashMap<String, DictionaryReading> output = new LinkedHashMap<>();
        JSONArray source = entry.optJSONArray("pronunciations");
        // Groups distinct form-and-IPA pairs by region; a region with more than one pair marks a
        // conflict, and only then is the appliesTo note shown.
        HashMap<String, Set<String>> regions = new HashMap<>();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject value = source.optJSONObject(index);
                if (value == null) continue;
                regions.computeIfAbsent(value.optString("region"), ignored -> new HashSet<>())
                        .add(value.optString("form") + "\n" + value.optString("ipa"));
            }
        }
        boolean conflict = false;
        for (Set<String> values : regions.values()) conflict |= values.size() > 1;
        if (source == null) return new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject value = source.optJSONObject(index);
            if (value == null) continue;
            if (selected != null) {
                boolean keep = false;
                for (int item = 0; item < selected.length(); item++) {
                    keep |= value.optString("id").equals(selected.optString(item));
                }
                if (!keep) continue;
            }
            String form = value.optString("form");
            String applies = value.optString("appliesTo").trim();
            // Pronunciations in the "other" region show a generic phonetics label when the entry's
            // boolean flag is set; otherwise the region label is used.
            String kind =
                    entry.optBoolean("eudicPhonetics")
                                    && value.optString("region").equals("other")
                            ? "音标"
                            : label(value.optString("region"));
            String display = kind + " " + value.optString("ipa");
            // The spelling is appended only when it differs from the headword, for example a
            // plural form.
            if (!form.equalsIgnoreCase(entry.optString("headword"))) {
                display += " · " + form;
            }
            if (context
                    && conflict
                    && !applies.isEmpty()
                    && !applies.equalsIgnoreCase(form)
                    && !applies.equalsIgnoreCase(entry.optString("headword"))) {
                display += "（" + applies + "）";
            }
            output.putIfAbsent(
                    display,
                    new DictionaryReading(
                            display, value.optString("region"), value.optString("ipa")));
        }
        return new ArrayList<>(output.values());
    }

    /**
     * True when senses point at different sets of pronunciations, compared by their sorted display
     * labels. A sense without pronunciationIds counts as using all of them; a sense whose ids
     * match nothing is ignored. headerEntry uses this to avoid one header reading for such
     * entries.
     */
    public static boolean splitReadings(JSONObject entry) {
        HashSet<String> contexts = new HashSet<>();
        JSONArray senses = entry.optJSONArray("senses");
        if (senses == null) return false;
        for (int index = 0; index < senses.length(); index++) {
            JSONObject sense = senses.optJSONObject(index);
            if (sense == null) continue;
            ArrayList<String> labels = new ArrayList<>();
            for (DictionaryReading reading :
                    readings(entry, sense.optJSONArray("pronunciationIds"), false)) {
                labels.add(reading.label);
            }
            if (labels.isEmpty()) continue;
            Collections.sort(labels);
            contexts.add(String.join("\n", labels));
        }
        return contexts.size() > 1;
    }

    /**
     * Two-colour left-to-right gradient; the radius is given in dp and converted with activity.dp.
     */
    public static GradientDrawable primary(MainActivity activity, int radius) {
        GradientDrawable shape =
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] {0xFF08AD91, 0xFF12BF91});
        shape.setCornerRadius(activity.dp(radius));
        return shape;
    }

    public static GradientDrawable surface(MainActivity activity, int color, int radius) {
        GradientDrawable shape = activity.shape(color, radius);
        shape.setStroke(activity.dp(1), 0xFFEDF1F3);
        return shape;
    }

    /**
     * Pressing scales the view to 97% over 90 ms, and release returns it to full size over 150 ms.
     * The empty state set matches every state, so it must come after the pressed entry, because
     * the first matching entry is used.
     */
    public static void press(View view) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(
                new int[] {android.R.attr.state_pressed},
                ObjectAnimator.ofPropertyValuesHolder(
                                view,
                                PropertyValuesHolder.ofFloat("scaleX", 0.97f),
                                PropertyValuesHolder.ofFloat("scaleY", 0.97f))
                        .setDuration(90));
        animator.addState(
                new int[] {},
                ObjectAnimator.ofPropertyValuesHolder(
                                view,
                                PropertyValuesHolder.ofFloat("scaleX", 1f),
                                PropertyValuesHolder.ofFloat("scaleY", 1f))
                        .setDuration(150));
        view.setStateListAnimator(animator);
    }

    /** The pale gradient behind a dialog's content, rounded by round(). */
    public static GradientDrawable background() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFE8F8F3, 0xFFFBFDFC});
    }

    /** Rounds the corners of the view's gradient background and clips the children to them. */
    public static void round(MainActivity activity, View view) {
        // Only gradient backgrounds get the 26 dp radius; clipping is turned on either way and
        // follows the view's outline.
        if (view.getBackground() instanceof GradientDrawable)
            ((GradientDrawable) view.getBackground()).setCornerRadius(activity.dp(26));
        view.setClipToOutline(true);
    }

    /** The small spaced-out label above a page's or dialog's title, such as "ECHO WORDS". */
    public static TextView eyebrow(MainActivity activity, String label) {
        TextView view = activity.bold(label, 12, 0xFF0AB58E);
        // Letter spacing is in ems, so 0.12 adds 12% of the text size between letters.
        view.setLetterSpacing(0.12f);
        return view;
    }

    /**
     * Adds a tappable card row: a 44 dp icon, a title and detail column, and a trailing arrow
     * icon. A tap runs action, and the title doubles as the content description.
     */
    public static void option(
            MainActivity activity, LinearLayout output, String iconName, String title, String detail, Runnable action) {
        LinearLayout option = activity.card(output);
        option.setPadding(activity.dp(12), activity.dp(12), activity.dp(8), activity.dp(12));
        ViewGroup row = activity.row();
        UiIcon icon = new UiIcon(activity, iconName, 0xFF0AB58E);
        icon.setBackground(activity.shape(0xFFE8F8F3, 100));
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        LinearLayout text = activity.column();
        text.setPadding(activity.dp(12), 0, activity.dp(6), 0);
        text.addView(activity.bold(title, 17, 0xFF13232B));
        text.addView(activity.text(detail, 12, 0xFF7B8594));
        // Zero width with weight 1 lets the text column take the space left between the two icons.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(
                new UiIcon(activity, "next", 0xFF7B8594),
                new LinearLayout.LayoutParams(activity.dp(32), activity.dp(40)));
        option.addView(row);
        option.setContentDescription(title);
        option.setFocusable(true);
        option.setOnClickListener(view -> action.run());
        press(option);
    }

    /**
     * Sizes the dialog window to the screen width minus 24 dp, capped at 560 dp, and 88% of the
     * screen height, then plays the entry animation. Example: 1080 px wide at density 3 gives
     * min(1008, 1680) = 1008 px.
     */
    public static void dialog(MainActivity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(activity.shape(0xFFFFFFFF, 26));
            window.setLayout(
                    Math.min(
                            activity.getResources().getDisplayMetrics().widthPixels
                                    - activity.dp(24),
                            activity.dp(560)),
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * .88));
        }
        enter(dialog.getWindow().getDecorView());
    }

    public static void enter(final View view) {
        // With animations turned off the method returns before the alpha is set to 0, so the view
        // is not left invisible.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        view.setAlpha(0);
        // The view starts 10 dp below its place, fully transparent, and slides up while fading in
        // over 220 ms.
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 10);
        view.animate()
                .alpha(1)
                .translationY(0)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Score ring of the practice result: an arc of score/100 round a grey track, the rounded
     * score in the middle; a missing score (NaN) leaves the track and shows a dash.
     */
    public static final class ScoreRing extends View {
        final MainActivity activity;
        final double score;
        /**
         * One Paint is reused for every draw and is reconfigured each time for the track, the arc
         * and the text.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ScoreRing(MainActivity activity, double score) {
            super(activity);
            this.activity = activity;
            this.score = score;
            setContentDescription(Double.isNaN(score) ? "暂无得分" : "得分 " + Math.round(score));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The ring uses the shorter side, drawn from the top-left corner. The box is inset by
            // half the stroke so the 10 dp stroke stays inside the view.
            float stroke = activity.dp(10), size = Math.min(getWidth(), getHeight());
            RectF box = new RectF(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFE7ECEF);
            canvas.drawArc(box, 0, 360, false, paint);
            if (!Double.isNaN(score)) {
                // Scores below 75 take the first colour. The sweep is 3.6 degrees per point
                // clamped to 0–100 and starts at -90, the top, going clockwise; a score of 80
                // sweeps 288 degrees.
                paint.setColor(score < 75 ? 0xFFAA7438 : 0xFF0AB58E);
                canvas.drawArc(box, -90, (float) (3.6 * Math.max(0, Math.min(100, score))), false, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.3f);
            paint.setColor(Double.isNaN(score) ? 0xFF7B8594 : 0xFF13232B);
            canvas.drawText(Double.isNaN(score) ? "—" : Long.toString(Math.round(score)),
                    size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    /**
     * The one abstract member: subclasses receive a host name and a chain list and may throw
     * SSLPeerUnverifiedException.
     */
    public abstract List clean(String hostname, List chain) throws SSLPeerUnverifiedException;

    // 不声明受检异常而原样抛出。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
