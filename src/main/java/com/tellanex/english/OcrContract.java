/*
 * Checks and normalizes the model's photo-to-text reply and the stored documents built from it.
 * `accept` checks the types, length limits and the page list of a reply. It then builds a
 * `luma.image-import` document with one issue message for each page that is not ok, the model's
 * non-blank issues and a review flag. `readable` checks a stored document against the same limits
 * and refuses one whose flag is false while a review condition holds.
 */
package com.tellanex.english;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OcrContract {
    static String recognizedTitle(String value) {
        String title = value.trim();
        // A fixed placeholder title from the model counts as no title.
        return title.equals("照片中的文章") ? "" : title;
    }

    static JSONObject accept(AiContract.Reply reply, int requestedImages) throws Exception {
        JSONObject output = reply.data;
        Object rawTitle = output.opt("title");
        Object rawBody = output.opt("body");
        Object rawNeedsReview = output.opt("needsReview");
        // `instanceof` checks reject numbers, nulls or other types in these fields instead of
        // converting them.
        if (!(rawTitle instanceof String) || !(rawBody instanceof String) || !(rawNeedsReview instanceof Boolean)) {
            throw AiContract.invalid();
        }
        String body = ((String)rawBody).trim();
        String title = recognizedTitle((String)rawTitle);
        // Length limits apply after trimming; the image count must be 1 to 10.
        if (body.length() > 60000 || title.length() > 200 || requestedImages < 1 || requestedImages > 10) throw AiContract.invalid();
        JSONArray items = output.optJSONArray("pages"), issues = output.optJSONArray("issues");
        if (items == null || items.length() != requestedImages || issues == null || issues.length() > 20) throw AiContract.invalid();
        Set<Integer> seen = new HashSet<>();
        boolean needsReview = (Boolean)rawNeedsReview;
        JSONArray pages = new JSONArray(), normalizedIssues = new JSONArray();
        for (int i = 0; i < requestedImages; i++) {
            JSONObject item = items.optJSONObject(i);
            // The id must be parsed as a JSON integer, so "1" or 1.5 is rejected.
            if (item == null || !(item.opt("id") instanceof Integer)) throw AiContract.invalid();
            int id = item.getInt("id");
            String status = item.optString("status");
            // With exactly `requestedImages` entries, in-range and unique ids make a permutation
            // of 1..n: for 2 images [2,1] passes and [1,1] fails.
            if (id < 1 || id > requestedImages || !seen.add(id)
                    || !java.util.Arrays.asList("ok", "unclear", "no_text").contains(status)) throw AiContract.invalid();
            if (!status.equals("ok")) {
                needsReview = true;
                // Page messages go in before the model's own issues.
                normalizedIssues.put("第 " + id + " 张图片" + (status.equals("unclear") ? "有不清晰内容，请核对或重拍。" : "未识别到英文正文，请核对。"));
            }
            pages.put(new JSONObject().put("id", id).put("status", status));
        }
        for (int i = 0; i < issues.length(); i++) {
            Object issue = issues.opt(i);
            if (!(issue instanceof String) || ((String)issue).length() > 400) throw AiContract.invalid();
            // Blank model issues are dropped after trimming and are not counted as issues.
            if (!((String)issue).trim().isEmpty()) normalizedIssues.put(((String)issue).trim());
        }
        // The regex needs two adjacent ASCII letters anywhere, and `(?s)` lets it span lines; a
        // body "12 34" is sent for review. The model's true flag is never cleared.
        if (normalizedIssues.length() > 0 || body.contains("[无法辨认]") || !body.matches("(?s).*[A-Za-z]{2}.*")) needsReview = true;
        return new JSONObject().put("schema", "luma.image-import").put("schemaVersion", 1)
                .put("title", title).put("body", body).put("needsReview", needsReview).put("issues", normalizedIssues).put("pages", pages)
                .put("_meta", AiContract.source(AiPrompts.OCR, reply));
    }

    /**
     * A wrong schema or version throws `UnsupportedVersion`, kept apart from invalid content.
     */
    static void readable(JSONObject input) throws JSONException {
        if (!"luma.image-import".equals(input.opt("schema")) || !(input.opt("schemaVersion") instanceof Integer)
                || input.getInt("schemaVersion") != 1) throw new AiContract.UnsupportedVersion();
        if (!(input.opt("title") instanceof String) || !(input.opt("body") instanceof String)
                || !(input.opt("needsReview") instanceof Boolean)) throw AiContract.invalid();
        if (input.getString("title").length() > 200 || input.getString("body").length() > 60000) throw AiContract.invalid();
        JSONArray pages = input.optJSONArray("pages"), issues = input.optJSONArray("issues");
        // Up to 30 issues are allowed because `accept` can store 10 page messages plus 20 model
        // issues.
        if (pages == null || pages.length() < 1 || pages.length() > 10 || issues == null || issues.length() > 30) throw AiContract.invalid();
        Set<Integer> seen = new HashSet<>();
        // A stored flag may be true without a cause, but it must be true whenever any of these
        // conditions holds.
        boolean requiresReview = issues.length() > 0 || input.getString("body").contains("[无法辨认]") || !input.getString("body").matches("(?s).*[A-Za-z]{2}.*");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page == null || !(page.opt("id") instanceof Integer)) throw AiContract.invalid();
            int id = page.getInt("id");
            String status = page.optString("status");
            if (id < 1 || id > pages.length() || !seen.add(id)
                    || !java.util.Arrays.asList("ok", "unclear", "no_text").contains(status)) throw AiContract.invalid();
            if (!status.equals("ok")) requiresReview = true;
        }
        for (int i = 0; i < issues.length(); i++) if (!(issues.opt(i) instanceof String) || issues.getString(i).length() > 400) throw AiContract.invalid();
        if (requiresReview && !input.getBoolean("needsReview")) throw AiContract.invalid();
    }
}
