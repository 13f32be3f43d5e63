/*
 * Checks AI output and stored word entries before the app uses them. A raw chat-completion body
 * goes through response, which checks the envelope and parses the message content into a Reply.
 * newWord then builds a strict word entry stamped with schema and provenance, and translations
 * maps a batch reply back to sentence indices. readWord reloads a saved entry more leniently and
 * calls supported to reject newer formats. Failures are thrown as JSONException;
 * UnsupportedVersion marks data in a newer format.
 */
package com.tellanex.english;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AiContract {
    static final int ADAPTER_VERSION = 1;
    static final int TRANSLATION_SCHEMA = 1;
    static final int WORD_SCHEMA = 1;
    /**
     * MAX_DOCUMENT caps the length of any text given to object(); MAX_FIELD caps each formatted
     * field.
     */
    static final int MAX_DOCUMENT = 100000;
    static final int MAX_FIELD = 16000;
    static final class UnsupportedVersion extends JSONException {
        UnsupportedVersion() { super("此解析使用了更新的数据格式，请升级 App。原有内容已保留。"); }
    }
    static final class Reply {
        final JSONObject data;
        final String requestedModel;
        final String actualModel;
        final String provider;
        /**
         * Callers that give no provider get a fixed default provider name, which source() records.
         */
        Reply(JSONObject data, String requestedModel, String actualModel) {
            this(data, requestedModel, actualModel, "deepseek");
        }
        Reply(JSONObject data, String requestedModel, String actualModel, String provider) {
            this.data = data;
            this.requestedModel = requestedModel;
            this.actualModel = actualModel;
            this.provider = provider;
        }
    }

    static JSONException invalid() {
        return new JSONException("AI 返回的数据不符合当前格式，原有内容已保留，请重试。");
    }

    // Parses a single JSON object, tolerating a surrounding Markdown code fence.
    static JSONObject object(String content) throws JSONException {
        if (content == null || content.length() > MAX_DOCUMENT) throw invalid();
        String value = content.trim();
        // The fence check runs on the trimmed text. For "```json\n{...}\n```", substring(8,
        // length-3) removes the 8-character opening and the 3-character closing fence, leaving
        // "{...}" once trimmed.
        if (value.startsWith("```json\n") && value.endsWith("```")) {
            value = value.substring(8, value.length() - 3).trim();
        } else if (value.startsWith("```\n") && value.endsWith("```")) {
            value = value.substring(4, value.length() - 3).trim();
        }
        JSONTokener tokener = new JSONTokener(value);
        Object parsed = tokener.nextValue();
        // nextClean() returns 0 only at end of input, so trailing text after the object, or a
        // top-level array or string, is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) throw invalid();
        return (JSONObject) parsed;
    }

    static Reply response(String body, String requestedModel) throws JSONException {
        JSONObject json = object(body);
        JSONArray choices = json.optJSONArray("choices");
        // The envelope must hold exactly one choice that finished with "stop". A truncated or
        // multi-choice reply is refused rather than partly used.
        if (choices == null || choices.length() != 1) throw invalid();
        JSONObject choice = choices.optJSONObject(0);
        if (choice == null || !"stop".equals(choice.opt("finish_reason"))) throw invalid();
        JSONObject message = choice.optJSONObject("message");
        if (message == null || !(message.opt("content") instanceof String)) throw invalid();
        // A refusal that is null or empty is tolerated; any other refusal, or any tool_calls key,
        // fails the reply.
        if (message.has("refusal") && !message.isNull("refusal") && !"".equals(message.opt("refusal"))) throw invalid();
        if (message.has("tool_calls")) throw invalid();
        // requestedModel is what the caller asked for, while actualModel is what the server
        // reports, or "unknown" when the field is missing or not a string.
        String actual = json.opt("model") instanceof String ? (String) json.opt("model") : "unknown";
        return new Reply(object((String) message.opt("content")), requestedModel, actual);
    }

    /**
     * Provenance stored under "_meta": provider, both model names, prompt task, revision and hash,
     * adapter version, and the creation time in epoch milliseconds.
     */
    static JSONObject source(AiPrompts.Prompt prompt, Reply reply) throws Exception {
        return new JSONObject().put("provider", reply.provider)
                .put("requestedModel", reply.requestedModel).put("model", reply.actualModel)
                .put("task", prompt.task).put("promptVersion", prompt.revision)
                .put("promptHash", CloudClient.hash(prompt.text))
                .put("adapterVersion", ADAPTER_VERSION)
                .put("generatedAt", System.currentTimeMillis());
    }

    static void supported(JSONObject object) throws JSONException {
        // definitionVersion is optional, but if present it must be the Integer 1 or 2. For
        // example, 3 or "2" raises UnsupportedVersion.
        if (object.has("definitionVersion") && (!(object.opt("definitionVersion") instanceof Integer)
                || object.getInt("definitionVersion") < 1 || object.getInt("definitionVersion") > 2)) {
            throw new UnsupportedVersion();
        }
        // If either schema key is present, both must match exactly: schema "luma.word" and
        // schemaVersion equal to WORD_SCHEMA.
        if (object.has("schema") || object.has("schemaVersion")) {
            Object version = object.opt("schemaVersion");
            if (!"luma.word".equals(object.opt("schema"))
                    || !(version instanceof Integer) || (Integer) version != WORD_SCHEMA) {
                throw new UnsupportedVersion();
            }
        }
    }

    // Accepts only strings, objects and arrays; strings holding JSON are parsed and checked too.
    private static void tree(Object value, int depth) throws JSONException {
        // Depth counts from 0 at the field value, and each object, array or embedded JSON string
        // adds one level, so nesting deeper than 10 is refused.
        if (depth > 10) throw invalid();
        if (value instanceof String) {
            String text = (String) value;
            if (text.trim().startsWith("{") || text.trim().startsWith("[")) {
                JSONTokener tokener = new JSONTokener(text);
                Object nested = tokener.nextValue();
                if ((!(nested instanceof JSONObject) && !(nested instanceof JSONArray))
                        || tokener.nextClean() != 0) throw invalid();
                tree(nested, depth + 1);
                return;
            }
        } if (value instanceof JSONObject) {
            JSONObject map = (JSONObject) value;
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) tree(map.opt(keys.next()), depth + 1);
        } else if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            for (int index = 0; index < list.length(); index++) tree(list.opt(index), depth + 1);
        } else if (value != null && value != JSONObject.NULL && !(value instanceof String)) {
            throw invalid();
        }
    }

    /**
     * With structured true, objects and arrays are checked by tree() and then flattened by
     * WordText.format. Otherwise only a string is allowed, and it is trimmed. A missing value
     * gives "" unless requiredValue is set.
     */
    private static String text(Object value, boolean structured, boolean requiredValue) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            if (requiredValue) throw invalid();
            return "";
        }
        if (structured) tree(value, 0);
        else if (!(value instanceof String)) throw invalid();
        String result = structured ? WordText.format(value) : ((String) value).trim();
        if (result.length() > MAX_FIELD || (requiredValue && result.isEmpty())) throw invalid();
        // A result that still looks like raw JSON or a code fence is refused, so unformatted AI
        // output never ends up stored as display text.
        if (result.startsWith("{") || result.startsWith("[")) throw invalid();
        if (result.startsWith("```")) throw invalid();
        return result;
    }

    static JSONObject newWord(Reply reply) throws Exception {
        JSONObject value = reply.data;
        JSONObject out = new JSONObject();
        out.put("senses", text(value.opt("senses"), true, true))
                .put("meaning", text(value.opt("meaning"), true, true))
                .put("ipa", text(value.opt("ipa"), false, false))
                .put("usage", text(value.opt("usage"), true, true));
        JSONArray examples = value.optJSONArray("examples");
        // A fresh entry needs 1 to 10 examples. Each needs en, zh and analysis, and one bad
        // example fails the whole word.
        if (examples == null || examples.length() < 1 || examples.length() > 10) throw invalid();
        JSONArray clean = new JSONArray();
        for (int index = 0; index < examples.length(); index++) {
            JSONObject exampleValue = examples.optJSONObject(index);
            if (exampleValue == null) throw invalid();
            clean.put(new JSONObject().put("en", text(exampleValue.opt("en"), false, true))
                    .put("zh", text(exampleValue.opt("zh"), false, true))
                    .put("analysis", text(exampleValue.opt("analysis"), true, true)));
        }
        // definitionVersion 2 and the schema fields written here are the values supported()
        // accepts when the entry is read back.
        out.put("examples", clean)
                .put("definitionVersion", 2).put("schema", "luma.word")
                .put("schemaVersion", WORD_SCHEMA)
                .put("_meta", source(AiPrompts.WORD, reply));
        return out;
    }

    static JSONObject readWord(String raw) throws JSONException {
        JSONObject value = object(raw);
        supported(value);
        for (String field : new String[]{"senses", "meaning", "usage"}) {
            value.put(field, text(value.opt(field), true, false));
        }
        // Unlike newWord, stored ipa may be structured, and every field may be empty, as long as
        // senses or meaning has text.
        value.put("ipa", text(value.opt("ipa"), true, false));
        if (value.getString("senses").isEmpty() && value.getString("meaning").isEmpty()) throw invalid();
        JSONArray examples = value.optJSONArray("examples"), clean = new JSONArray();
        // Only the first 10 stored examples are read. An example that fails validation is dropped
        // silently instead of rejecting the word; only en is required.
        if (examples != null) for (int index = 0; index < Math.min(10, examples.length()); index++) {
            JSONObject item = examples.optJSONObject(index);
            if (item != null) try {
                clean.put(new JSONObject().put("en", text(item.opt("en"), false, true))
                        .put("zh", text(item.opt("zh"), true, false))
                        .put("analysis", text(item.opt("analysis"), true, false)));
            } catch (JSONException ignored) {}
        }
        return value.put("examples", clean);
    }

    /**
     * The reply must list exactly one item per sentence in the batch. Each id must be an Integer
     * matching some Sentence.index, and each zh must be non-empty.
     */
    static Map<Integer, String> translations(JSONObject answer, List<Sentence> batch)
            throws JSONException {
        JSONArray result = answer.optJSONArray("sentences");
        if (result == null || result.length() != batch.size()) throw invalid();
        Set<Integer> expected = new HashSet<>();
        for (Sentence sentence : batch) expected.add(sentence.index);
        Map<Integer, String> output = new LinkedHashMap<>();
        for (int index = 0; index < result.length(); index++) {
            JSONObject item = result.optJSONObject(index);
            if (item == null || !(item.opt("id") instanceof Integer)) throw invalid();
            int id = item.getInt("id");
            String zh = text(item.opt("zh"), false, true);
            // put() returning a previous value means the id came twice. For batch indices {3,4},
            // the ids [3,3] fail here and [5,4] fail the contains check.
            if (!expected.contains(id) || output.put(id, zh) != null) throw invalid();
        }
        // This only fails when the batch itself repeats an index, which makes expected smaller
        // than the reply length. The LinkedHashMap keeps the reply's order.
        if (output.size() != expected.size()) throw invalid();
        return output;
    }
}
