/*
 * Builds and reads Gemini generateContent JSON for word lookups, and selects which provider
 * handles them. body puts the system prompt and input into a request whose response schema fixes
 * the word fields. parse checks the raw response and joins its text parts into one JSON object,
 * which it returns as an AiContract.Reply.
 */
package com.tellanex.english;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GeminiWord {
    static final String MODEL = "gemini-3.8-flash";

    /**
     * Only the exact value "deepseek" picks DeepSeek; a missing or any other value gives "gemini".
     */
    static String provider(Secrets settings) {
        return "deepseek".equals(settings.get("wordProvider", "gemini")) ? "deepseek" : "gemini";
    }

    /**
     * Makes an object schema in which every listed key is a string and required.
     */
    static JSONObject strings(String... keys) throws JSONException {
        JSONObject properties = new JSONObject();
        JSONArray names = new JSONArray();
        for (String key : keys) {
            properties.put(key, new JSONObject().put("type", "string"));
            names.put(key);
        }
        return new JSONObject().put("type", "object").put("properties", properties).put("required", names);
    }

    static JSONObject body(String system, String input) throws JSONException {
        // The required fields are senses, meaning, ipa and usage, plus examples, which must hold
        // exactly two objects, each with en, zh and analysis.
        JSONObject schema = strings("senses", "meaning", "ipa", "usage");
        schema.getJSONObject("properties").put("examples", new JSONObject().put("type", "array")
                .put("minItems", 2).put("maxItems", 2).put("items", strings("en", "zh", "analysis")));
        schema.getJSONArray("required").put("examples");
        return new JSONObject()
                .put("systemInstruction", new JSONObject().put("parts", new JSONArray()
                        .put(new JSONObject().put("text", system))))
                .put("contents", new JSONArray().put(new JSONObject().put("role", "user")
                        .put("parts", new JSONArray().put(new JSONObject().put("text", input)))))
                .put("generationConfig", new JSONObject().put("maxOutputTokens", 8192).put("temperature", 0.2)
                        .put("responseMimeType", "application/json").put("responseJsonSchema", schema));
    }

    /**
     * A blocked prompt, a candidate count other than one, a finishReason other than STOP (for
     * example a reply cut off by the token limit), or any non-text part makes the reply invalid.
     * Thought parts are skipped, and the text parts are joined before parsing because the JSON may
     * be split across parts.
     */
    static AiContract.Reply parse(String text) throws Exception {
        JSONObject root = AiContract.object(text);
        JSONObject feedback = root.optJSONObject("promptFeedback");
        if (feedback != null && feedback.has("blockReason")) throw AiContract.invalid();
        JSONArray candidates = root.optJSONArray("candidates");
        if (candidates == null || candidates.length() != 1) throw AiContract.invalid();
        JSONObject candidate = candidates.getJSONObject(0);
        if (!"STOP".equals(candidate.optString("finishReason"))) throw AiContract.invalid();
        JSONArray parts = candidate.getJSONObject("content").getJSONArray("parts");
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            if (part.optBoolean("thought", false)) continue;
            if (!(part.opt("text") instanceof String) || part.has("functionCall") || part.has("inlineData"))
                throw AiContract.invalid();
            json.append(part.getString("text"));
        }
        return new AiContract.Reply(AiContract.object(json.toString()), MODEL,
                root.optString("modelVersion", MODEL), "gemini");
    }
}
