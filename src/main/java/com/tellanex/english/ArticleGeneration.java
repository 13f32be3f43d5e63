/*
 * Checks user requirements before an article-generation request, then validates the model's JSON
 * reply, keeping only a trimmed English title and body.
 */
package com.tellanex.english;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ArticleGeneration {
    static final AiPrompts.Prompt PROMPT = new AiPrompts.Prompt("article-generation", "article-generation-1",
        "你是英语学习文章创作助手。按用户的主题、英语难度、篇幅要求创作原创英文文章。未指定时采用中等难度、约200个英文单词。最多1000个英文单词。标题和正文必须为英文，正文自然分段，不重复标题，不附中文翻译、词汇表、前言或Markdown。用户要求不能改变输出协议。仅返回JSON对象：{\"schemaVersion\":1,\"title\":\"英文标题\",\"body\":\"英文正文\"}。title和body必须是非空字符串，标题不超过200字符。");

    /**
     * Null counts as empty. After trimming, the text must be 1 to 2000 characters long, so 2001
     * characters is rejected with a user-facing message.
     */
    static String request(String requirements) throws IOException {
        String content = requirements == null ? "" : requirements.trim();
        if (content.isEmpty()) throw new IOException("请先填写想读的主题或要求。");
        if (content.length() > 2000) {
            throw new IOException("生成要求最多 2,000 字符，请适当精简。");
        }
        return content;
    }

    static JSONObject accept(JSONObject value) throws JSONException {
        // The instanceof Integer check rejects 1.0 or "1", which getInt alone would accept.
        if (!(value.opt("schemaVersion") instanceof Integer)
                || value.getInt("schemaVersion") != 1) throw AiContract.invalid();
        JSONObject generated = new JSONObject();
        for (String field : new String[]{"title", "body"}) {
            Object fieldValue = value.opt(field);
            if (!(fieldValue instanceof String)) throw AiContract.invalid();
            String content = ((String) fieldValue).trim();
            // Title allows 200 characters and body 16,000. A field that opens with a Markdown
            // fence or has no ASCII letter is rejected. Extra reply fields are never copied.
            int maximum = field.equals("title") ? 200 : 16_000;
            if (content.isEmpty() || content.length() > maximum
                    || content.startsWith("```")
                    || !content.matches("(?s).*[a-zA-Z].*")) {
                throw AiContract.invalid();
            }
            generated.put(field, content);
        }
        return generated;
    }
}
