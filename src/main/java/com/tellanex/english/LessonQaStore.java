/*
 * Saves one JSON transcript per Q&A session under app-private storage, named by its UUID. create()
 * builds a version 1 entry tied to an article and the current model, and callers add turns and
 * pass it to save(). list() rereads every file for one article, skipping anything unreadable or
 * mismatched, newest first. Each entry's file name comes from its id through file().
 */
package com.tellanex.english;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private question-answer transcripts, isolated by article. */
final class LessonQaStore {
  final File dir;
  LessonQaStore(Context context) { dir = new File(context.getFilesDir(), "lesson-qa-v1"); }

  JSONObject create(Article article) throws Exception {
    return new JSONObject().put("version", 1).put("mode", "qa")
      .put("promptVersion", LessonQaProtocol.PROMPT_VERSION)
      .put("model", LessonQaProtocol.MODEL).put("provider", "google-gemini")
      .put("id", UUID.randomUUID().toString())
      .put("articleId", article.id).put("title", article.title).put("body", article.body)
      .put("created", System.currentTimeMillis()).put("turns", new JSONArray());
  }

  private File file(JSONObject entry) throws IOException {
    String id = entry.optString("id");
    // Only lowercase UUID text is accepted, so an id cannot add path separators or point to
    // another file.
    if (!id.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw new IOException("记录编号无效");
    return new File(dir, id + ".json");
  }

  void save(JSONObject entry) throws Exception {
    if (entry.optInt("version") != 1) throw new IOException("不支持的问答记录版本");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建问答记录目录");
    byte[] data = entry.toString().getBytes(StandardCharsets.UTF_8);
    if (data.length > 2_000_000) throw new IOException("问答记录过长");
    AtomicFile target = new AtomicFile(file(entry)); FileOutputStream out = null;
    // AtomicFile writes to a side file and commits it only at finishWrite. On error failWrite
    // discards the partial file, and the exception is rethrown.
    try { out = target.startWrite(); out.write(data); target.finishWrite(out); }
    catch (Exception error) { if (out != null) target.failWrite(out); throw error; }
  }

  List<JSONObject> list(String article) {
    List<JSONObject> result = new ArrayList<>();
    File[] files = dir.listFiles((item, name) -> name.endsWith(".json"));
    if (files != null) for (File item : files) try {
      if (item.length() > 2_000_000) continue;
      JSONObject entry = new JSONObject(new String(new AtomicFile(item).readFully(), StandardCharsets.UTF_8));
      // An entry with no mode counts as "qa". The id must map back to this exact file, so a file
      // renamed or copied under another name is skipped.
      if (entry.optInt("version") == 1 && entry.optString("articleId").equals(article)
        && entry.optString("mode", "qa").equals("qa") && file(entry).equals(item)) result.add(entry);
    } catch (Exception ignored) {}
    // Newest first, by the created timestamp.
    result.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
    return result;
  }

  void delete(JSONObject entry) throws IOException { new AtomicFile(file(entry)).delete(); }
}
