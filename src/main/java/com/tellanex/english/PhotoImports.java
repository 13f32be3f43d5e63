/*
 * Manages photo-to-article import tasks, each kept in the Store as a JSON record. A task starts as
 * a draft. Photos arrive from the camera or the picker and are copied into app files by one
 * background preparer. On submit, one background worker runs the Recognizer and stores the result
 * for review, and confirmation turns the text into an article queued for translation. Synchronized
 * methods re-read the record, change it, save it and call changed(); both executors drop the lock
 * during slow work and re-read afterwards, and the active and preparing sets block edits through
 * busy().
 */
package com.tellanex.english;

import static android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
import static android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoImports {
  /**
   * Receives the task's images array of file/rotation objects; enqueue passes whatever it returns
   * to OcrContract.readable before storing it.
   */
  interface Recognizer { JSONObject recognize(JSONArray images) throws Exception; }

  final LumaApp app;
  final Store store;
  final Recognizer recognizer;
  final Consumer<String> translate;
  /**
   * Single-thread executors run recognitions one at a time and photo copies one at a time, in the
   * order they were queued.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final ExecutorService preparer = Executors.newSingleThreadExecutor();
  /**
   * Ids sent through submit(); only these may raise a login prompt, and enqueue clears the entry
   * when its run ends.
   */
  final Set<String> explicit = ConcurrentHashMap.newKeySet();
  /**
   * Ids queued or running on the worker; the add in enqueue stops the same task being queued
   * twice.
   */
  final Set<String> active = ConcurrentHashMap.newKeySet();
  final Set<String> preparing = ConcurrentHashMap.newKeySet();
  /**
   * Bumped on every change through changed(), so observers can tell whether anything moved since
   * they last looked.
   */
  final AtomicInteger revision = new AtomicInteger();

  PhotoImports(LumaApp app, Store store, Recognizer recognizer, Consumer<String> translate) {
    this.app = app;
    this.store = store;
    this.recognizer = recognizer;
    this.translate = translate;
  }

  void changed() { revision.incrementAndGet(); app.emit(); }

  /**
   * Returns null for a null id or a missing record, and throws UnsupportedVersion unless "version"
   * is the Integer 1, so callers only get version 1 records.
   */
  synchronized JSONObject get(String id) throws JSONException {
    String text = id == null ? null : store.importData(id);
    if (text == null) return null;
    JSONObject task = new JSONObject(text);
    if (!(task.opt("version") instanceof Integer) || task.getInt("version") != 1) throw new AiContract.UnsupportedVersion();
    return task;
  }

  /**
   * Records that fail to parse are skipped; the version is not checked here, so callers that need
   * it go through get().
   */
  synchronized List<JSONObject> all() {
    List<JSONObject> result = new ArrayList<>();
    for (String text : store.imports())
      try { result.add(new JSONObject(text)); } catch (JSONException ignored) {}
    return result;
  }

  /**
   * Not synchronized itself; every caller in this class saves while holding the instance lock.
   */
  void save(JSONObject task) throws JSONException {
    store.importData(task.getString("id"), task.toString());
  }

  synchronized String create() throws JSONException {
    String id = UUID.randomUUID().toString();
    save(new JSONObject().put("id", id).put("version", 1).put("state", "draft")
        .put("images", new JSONArray()).put("incoming", new JSONArray()).put("created", System.currentTimeMillis()));
    changed();
    return id;
  }

  /**
   * The pickerPending flag keeps discardEmpty from deleting the still-empty draft while the system
   * picker is open.
   */
  synchronized void beginPicker(String id) throws Exception {
    JSONObject task = get(id);
    editable(id, task);
    if (task.getJSONArray("images").length() >= 10) throw new IOException("每篇最多 10 张照片。");
    task.put("pickerPending", true);
    save(task);
    changed();
  }

  // Clears the pending-picker marker, if any.
  synchronized void endPicker(String id) throws JSONException {
    JSONObject task = get(id);
    if (task == null || !task.has("pickerPending")) return;
    task.remove("pickerPending");
    save(task);
    changed();
  }

  // An abandoned opening state is not a real import task.
  synchronized boolean discardEmpty(String id) {
    try {
      JSONObject task = get(id);
      if (task == null || busy(id) || !task.optString("state").equals("draft")) return false;
      JSONArray images = task.optJSONArray("images"), incoming = task.optJSONArray("incoming");
      // pickerPending counts only when present and not the literal false.
      if (images == null || incoming == null || images.length() != 0 || incoming.length() != 0
          || !task.optString("camera").isEmpty() || task.has("pickerPending") && !Boolean.FALSE.equals(task.opt("pickerPending"))
          || !task.optString("error").trim().isEmpty()
          || task.has("result")
          || !task.optString("reviewTitle").trim().isEmpty()
          || !task.optString("reviewBody").trim().isEmpty()) return false;
      store.removeImport(id);
      changed();
      return true;
    } catch (JSONException corrupted) {
      return false;
    }
  }

  synchronized void pruneEmptyDrafts() {
    for (JSONObject task : all()) discardEmpty(task.optString("id"));
  }

  boolean busy(String id) { return active.contains(id) || preparing.contains(id); }
  /**
   * Only "draft" and "failed" tasks may have their photos changed.
   */
  static boolean editable(JSONObject task) {
    return Arrays.asList("draft", "failed").contains(task.optString("state"));
  }

  // Throws unless the task exists, is in an editable state and is not being processed.
  void editable(String id, JSONObject task) throws IOException {
    if (task == null || !editable(task) || busy(id)) throw new IOException("任务正在处理，请稍后再调整照片。");
  }

  /**
   * An out-of-range index is ignored. The actions are "delete", "rotate" and "up", and any other
   * value moves the photo down. Rotating from 270 gives (270 + 90) % 360 = 0.
   */
  synchronized void adjust(String id, int untrustedIndex, String action) throws Exception {
    JSONObject task = get(id); editable(id, task);
    JSONArray images = task.getJSONArray("images");
    if (untrustedIndex < 0 || untrustedIndex >= images.length()) return;
    JSONObject photo = images.getJSONObject(untrustedIndex);
    if (action.equals("delete")) {
      images.remove(untrustedIndex);
      PhotoFiles.delete(app, photo.getString("file"));
    } else if (action.equals("rotate")) {
      photo.put("rotation", (photo.optInt("rotation") + 90) % 360);
    } else {
      // Moving index 0 up gives other = -1, which returns below with nothing saved.
      int other = action.equals("up") ? untrustedIndex - 1 : untrustedIndex + 1;
      if (other < 0 || other >= images.length()) return;
      Object swap = images.get(other); images.put(other, photo); images.put(untrustedIndex, swap);
    }
    // Any change resets the task to draft and drops the old result, so the next submit recognizes
    // the new photo set.
    task.put("state", "draft").remove("result"); task.remove("error"); save(task); changed();
  }

  /**
   * Only one pending camera file per task. The empty file is created first and its name is
   * returned so the capture can write into it; createNewFile returns false if the name already
   * exists.
   */
  synchronized String camera(String id) throws Exception {
    JSONObject task = get(id); editable(id, task);
    if (task.getJSONArray("images").length() >= 10) throw new IOException("每篇最多 10 张照片。");
    if (!task.optString("camera").isEmpty()) throw new IOException("请先使用或删除上次拍摄的照片。");
    String name = PhotoFiles.cameraName();
    if (!PhotoFiles.file(app, name).createNewFile()) throw new IOException("无法创建拍照文件");
    task.put("camera", name); save(task); changed();
    return name;
  }

  synchronized void cancelCamera(String id) throws Exception {
    JSONObject task = get(id); if (task == null) return;
    String name = task.optString("camera");
    if (!name.isEmpty()) {
      PhotoFiles.delete(app, name);
      app.revokeUriPermission(PhotoProvider.uri(app, name), FLAG_GRANT_READ_URI_PERMISSION |
          FLAG_GRANT_WRITE_URI_PERMISSION);
      task.remove("camera"); save(task); changed();
    }
  }

  /**
   * A zero-length file means the camera wrote nothing. The provider URI goes through add, and the
   * prepare loop recognizes it by that URI and deletes the temporary file once copied.
   */
  synchronized void useCamera(String id) throws Exception {
    JSONObject task = get(id); if (task == null) return;
    String name = task.optString("camera");
    if (name.isEmpty() || PhotoFiles.file(app, name).length() == 0) throw new IOException("未收到照片，请重新拍摄。");
    add(id, Collections.singletonList(PhotoProvider.uri(app, name)));
  }

  synchronized void add(String id, List<Uri> sources) throws Exception {
    JSONObject task = get(id); editable(id, task);
    // The limit counts saved images plus new sources, so 8 images and 3 sources are rejected.
    if (task.getJSONArray("images").length() + sources.size() > 10) throw new IOException("每篇最多 10 张照片，请减少选择数量。");
    JSONArray incoming = task.getJSONArray("incoming");
    for (Uri source : sources) {
      // A non-content scheme throws before save, so none of the sources in this call are kept.
      if (!"content".equals(source.getScheme())) throw new IOException("请选择相册或文件中的图片。");
      incoming.put(source.toString());
    }
    if (incoming.length() == 0) return;
    task.put("incoming", incoming).put("state", "draft");
    task.remove("result"); task.remove("error");
    save(task); prepare(id);
  }

  /**
   * The add on preparing lets only one loop run per task. Each pass takes the first incoming
   * source, copies it without the lock, then records the result under the lock and removes the
   * entry.
   */
  void prepare(String id) {
    if (!preparing.add(id)) return;
    changed();
    preparer.execute(() -> {
      try {
        while (true) {
          String source; String file = null; boolean invalid; String replaced = "";
          try {
            synchronized (this) {
              // Returning here still runs the finally, which clears the preparing mark.
              JSONObject task = get(id); if (task == null || task.getJSONArray("incoming").length() == 0) return;
              source = task.getJSONArray("incoming").getString(0); file = null; invalid = false;
            }
            // The copy runs outside the lock, so the task may be edited or removed meanwhile;
            // hence the second get below.
            try { file = PhotoFiles.prepare(app, Uri.parse(source)); }
            catch (Exception unavailable) { invalid = true; }
            synchronized (this) {
              // The task vanished during the copy: the copy is deleted and the source's grant
              // released.
              JSONObject task = get(id); if (task == null) {
                if (file != null) PhotoFiles.delete(app, file);
                release(source); return;
              }
              if (file != null) task.getJSONArray("images").put(new JSONObject().put("file", file).put("rotation", 0));
              task.getJSONArray("incoming").remove(0);
              // An unreadable source is reported, but readable images already
              // copied are kept.
              if (invalid) task.put("error", "有照片无法读取，请重新选择这些照片。其他可读取的照片已保留。");
              String camera = task.optString("camera");
              // The copied source is this task's camera URI, so the camera field is cleared and
              // the temporary capture file deleted after the lock is left.
              if (file != null && !camera.isEmpty() && source.equals(PhotoProvider.uri(app, camera).toString())) {
                task.remove("camera");
                replaced = camera;
              }
              save(task);
            }
          } catch (Exception failure) {
            // Drop the copied file if it could not be recorded.
            if (file != null) PhotoFiles.delete(app, file);
            throw failure;
          }
          if (!replaced.isEmpty()) {
            PhotoFiles.delete(app, replaced);
            app.revokeUriPermission(Uri.parse(source), FLAG_GRANT_READ_URI_PERMISSION |
                FLAG_GRANT_WRITE_URI_PERMISSION);
          }
          release(source); changed();
        }
      } catch (Exception ignored) {
        synchronized (this) {
          try {
            JSONObject task = get(id);
            if (task != null) { task.put("error", "照片准备未完成，已保存的照片会保留，请稍后重新打开应用。"); save(task); }
          } catch (Exception ignoredPersistFailure) {}
        }
      } finally { preparing.remove(id); changed(); }
    });
  }

  /**
   * Keeps the persisted read grant while any stored task still lists the source in incoming, so
   * callers save the record without it first. A SecurityException, as when no persisted grant
   * exists, is ignored.
   */
  void release(String source) {
    for (JSONObject task : all())
      if (task.optJSONArray("incoming") != null)
        for (int i = 0; i < task.optJSONArray("incoming").length(); i++)
          if (source.equals(task.optJSONArray("incoming").optString(i))) return;
    try { app.getContentResolver().releasePersistableUriPermission(Uri.parse(source), FLAG_GRANT_READ_URI_PERMISSION); }
    catch (SecurityException ignored) {}
  }

  /**
   * A done task only re-runs delivery, and a review task only has its stored result checked;
   * neither is queued again.
   */
  synchronized void submit(String id) throws Exception {
    JSONObject task = get(id); if (task == null || busy(id)) return;
    if (task.optString("state").equals("done")) { deliver(task); return; }
    if (task.optString("state").equals("review")) { OcrContract.readable(task.getJSONObject("result")); return; }
    if (task.getJSONArray("images").length() == 0) throw new IOException("请先拍照或选择图片。");
    if (task.getJSONArray("incoming").length() > 0) throw new IOException("照片仍在准备中，请稍候。");
    // A stored result that fails to parse is dropped so recognition runs
    // again; an unsupported version is rethrown and the result kept.
    if (task.has("result"))
      try { OcrContract.readable(task.getJSONObject("result")); }
      catch (AiContract.UnsupportedVersion unsupported) { throw unsupported; }
      catch (JSONException corrupted) { task.remove("result"); }
    // The explicit mark is set before queuing so a login failure in this run can prompt the user.
    task.put("state", "queued"); task.remove("error"); save(task);
    explicit.add(id); enqueue(id);
  }

  /**
   * The task is saved as running before recognition starts. Recognition runs without the lock, and
   * the result is written only if the record still exists.
   */
  void enqueue(String id) {
    if (!active.add(id)) return;
    changed();
    worker.execute(() -> {
      try {
        JSONObject snapshot;
        synchronized (this) {
          snapshot = get(id);
          if (snapshot == null) return;
          snapshot.put("state", "running"); save(snapshot); changed();
        }

        JSONObject result = snapshot.optJSONObject("result");
        // Reuse a stored result; recognize only when none exists.
        if (result == null) result = recognizer.recognize(snapshot.getJSONArray("images"));
        OcrContract.readable(result);

        synchronized (this) {
          JSONObject task = get(id);
          if (task == null) return;
          task.put("result", result).put("state", "review"); save(task); changed();
        }
      } catch (Exception failure) {
        // Ask for login only when the user explicitly submitted this task.
        synchronized (this) {
          try {
            JSONObject task = get(id);
            if (task != null && !task.optString("state").equals("done")) {
              task.put("state", "failed").put("error", CloudClient.error(failure));
              save(task);
              // The prompt is posted to the main thread and shown only if the foreground screen
              // still shows this import; after login it submits again from that screen.
              if (failure instanceof AuthManager.Required && explicit.contains(id))
                app.main.post(() -> { MainActivity a = app.foreground;
                  if (a != null && a.photoUi != null && id.equals(a.importId))
                    a.requireLogin(() -> { if (a.photoUi != null && id.equals(a.importId)) a.photoUi.submit(); }); });
            }
          } catch (Exception ignored) {}
        }
      } finally {
        // Runs on every exit, including the early return, so the task is no longer busy.
        explicit.remove(id); active.remove(id); changed();
      }
    });
  }

  /**
   * A done task re-runs delivery only; any state other than review is rejected.
   */
  synchronized void confirm(String id, String title, String finalText) throws Exception {
    JSONObject task = get(id); if (task == null || busy(id)) return;
    if (task.optString("state").equals("done")) { deliver(task); return; }
    if (!task.optString("state").equals("review")) throw new IOException("请等待图片识别完成。");
    OcrContract.readable(task.getJSONObject("result"));
    complete(task, title, finalText);
  }

  /**
   * Caller holds the lock. Text is trimmed and must be 1 to 60000 characters with two ASCII
   * letters in a row; the title after recognizedTitle must be at most 200 characters.
   */
  void complete(JSONObject task, String title, String finalText) throws Exception {
    String editedTitle = OcrContract.recognizedTitle(title);
    String editedText = finalText.trim();
    if (editedText.isEmpty() || editedText.length() > 60000 || editedTitle.length() > 200 || !editedText.matches("(?s).*[A-Za-z]{2}.*"))
      throw new IOException("请核对英文正文（最多 60,000 字符）和标题（最多 200 字符）。");
    if (editedText.contains("[无法辨认]")) throw new IOException("请补全或删除 [无法辨认] 标记后再添加。");
    // With no title, the first sentence is used: a 75-character sentence becomes its first 60
    // characters plus "…".
    String articleTitle = editedTitle.isEmpty() ? SentenceTools.split(editedText).get(0) : editedTitle;
    if (editedTitle.isEmpty() && articleTitle.length() > 60) articleTitle = articleTitle.substring(0, 60) + "…";
    task.put("reviewTitle", editedTitle).put("reviewBody", editedText);
    // finishImport runs before deliver so store.get can find the article, and photos are deleted
    // only after the article is stored.
    store.finishImport(task, articleTitle, editedText);
    deliver(task);
    cleanup(task);
    changed();
  }

  /**
   * Translation starts only if the article exists, but the flag is saved either way.
   */
  void deliver(JSONObject task) throws Exception {
    if (!task.optBoolean("translationQueued")) {
      if (store.get(task.getString("id")) != null) translate.accept(task.getString("id"));
      // Saved so the translation is queued only once.
      task.put("translationQueued", true); save(task);
    }
  }

  /**
   * Deletes each photo file and empties images; the import record itself stays.
   */
  void cleanup(JSONObject task) throws Exception {
    JSONArray images = task.getJSONArray("images");
    for (int i = 0; i < images.length(); i++) PhotoFiles.delete(app, images.getJSONObject(i).getString("file"));
    task.put("images", new JSONArray()); save(task);
  }

  /**
   * Saves review edits only while in review; changed() is not called.
   */
  synchronized void reviewText(String id, String title, String text) throws Exception {
    JSONObject task = get(id); if (task == null || !task.optString("state").equals("review")) return;
    task.put("reviewTitle", title).put("reviewBody", text); save(task);
  }

  /**
   * Returns to draft and keeps the photos but drops the result and review text.
   */
  synchronized void revise(String id) throws Exception {
    JSONObject task = get(id); if (task == null || busy(id)) return;
    task.put("state", "draft"); task.remove("result"); task.remove("reviewTitle");
    task.remove("reviewBody"); task.remove("error"); save(task); changed();
  }

  /**
   * Done tasks are skipped; their records go through deleteArticle instead.
   */
  synchronized void discard(String id) throws Exception {
    JSONObject task = get(id); if (task == null || task.optString("state").equals("done")) return;
    store.removeImport(id);
    releaseFiles(task);
    changed();
  }

  synchronized void deleteArticle(String id) throws Exception {
    // Read the import record before the store deletes it.
    String text = store.importData(id);
    JSONObject task = null; if (text != null) try { task = new JSONObject(text); } catch (JSONException ignored) {}
    store.deleteArticle(id);
    // Files are released only for version 1 records.
    if (task != null && Integer.valueOf(1).equals(task.opt("version"))) releaseFiles(task);
    changed();
  }

  /**
   * Each deletion is guarded on its own so one failure does not stop the rest. Because callers
   * remove the record first, this task's own incoming entries no longer hold their grants in
   * release().
   */
  private void releaseFiles(JSONObject task) {
    JSONArray images = task.optJSONArray("images"), incoming = task.optJSONArray("incoming");
    if (images != null) for (int i = 0; i < images.length(); i++) {
      JSONObject image = images.optJSONObject(i);
      if (image != null) try { PhotoFiles.delete(app, image.optString("file")); } catch (RuntimeException ignored) {}
    }
    String camera = task.optString("camera");
    if (!camera.isEmpty()) {
      try { PhotoFiles.delete(app, camera); } catch (RuntimeException ignored) {}
      try { app.revokeUriPermission(PhotoProvider.uri(app, camera), FLAG_GRANT_READ_URI_PERMISSION |
          FLAG_GRANT_WRITE_URI_PERMISSION); } catch (RuntimeException ignored) {}
    }
    if (incoming != null) for (int i = 0; i < incoming.length(); i++) {
      // Source URI permissions may be shared with other import tasks;
      // release() keeps a grant while any task still uses it.
      try { release(incoming.optString(i)); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Empty drafts are pruned first. Then done tasks are delivered again and their photos deleted,
   * tasks with pending sources resume preparation, and queued, running or ready tasks go back to
   * the worker. A task that throws, such as one with an unsupported version, is skipped.
   */
  synchronized void restore() {
    pruneEmptyDrafts();
    for (JSONObject old : all()) {
      try {
        JSONObject task = get(old.getString("id"));
        String id = task.getString("id"), state = task.getString("state");
        if (state.equals("done")) { deliver(task); cleanup(task); continue; }
        if (task.getJSONArray("incoming").length() > 0) { prepare(id); continue; }
        if (Arrays.asList("queued", "running", "ready").contains(state)) enqueue(id);
      } catch (Exception ignored) {}
    }
  }

  /**
   * A version other than 1, or an unknown state, maps to the upgrade message.
   */
  static String status(JSONObject task) {
    if (task.optInt("version") != 1) return "请升级 App 后查看";
    return switch (task.optString("state")) {
      case "draft" -> "待识别";
      case "queued" -> "等待识别";
      case "running" -> "正在识别英文文章…";
      case "review" -> "待核对并确认";
      case "failed" -> "识别未完成 · 可重试";
      case "ready" -> "正在准备核对内容…";
      case "done" -> "文章已添加";
      default -> "请升级 App 后查看";
    };
  }
}
