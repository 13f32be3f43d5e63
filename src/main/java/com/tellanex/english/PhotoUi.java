/*
 * Drives the photo-import page for one import id, choosing what to show from that import's JSON
 * record in activity.app.imports: a loading screen, the photo list with camera and gallery
 * buttons, a review form for the recognized title and body, or a finished notice. Button handlers
 * go through action, which first stores any review edits and reports failures in a dialog. refresh
 * compares the record text and busy flag against the values build saw and re-renders only on
 * change. finishWhenSaved leaves the page once the article exists. pick and camera launch outside
 * activities, and the static result handles their return for activity.importId, with
 * selectionFinished choosing the next page.
 */
package com.tellanex.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoUi {
    /**
     * result tells a picker return from a camera return by these two request codes.
     */
    static final int PICK = 41;
    static final int CAPTURE = 42;
    final MainActivity activity;
    final String id;
    /**
     * These are non-null only while a review form is on screen; saveReview treats null as "no
     * review to store".
     */
    EditText title, body;
    /**
     * JSON text of the record as last built or saved; refresh re-renders when the live record's
     * text differs.
     */
    String snapshot = "";
    /**
     * wasBusy is the busy flag seen by the last build; completionPosted makes sure the leave-page
     * task is posted at most once per instance.
     */
    boolean wasBusy, completionPosted;
    PhotoUi(MainActivity activity, String id) { this.activity = activity; this.id = id; }

    interface PhotoImportsAction { void run() throws Exception; }

    /**
     * Edits are stored before the action runs, so typed review text is kept even if the action
     * leads to a re-render. Any exception from the action becomes a dialog, while saveReview
     * swallows its own errors.
     */
    void action(PhotoImportsAction action) {
        try {
            saveReview();
            action.run();
        } catch (Exception error) {
            activity.message("图片导入", CloudClient.error(error));
        }
    }

    /**
     * Returns silently when the record is gone. A record without a result must pass requireLogin,
     * which receives submit itself and stops this call when it returns true.
     */
    void submit() {
        try {
            JSONObject p = activity.app.imports.get(id);
            if (p == null) return;
            if (!p.has("result") && activity.requireLogin(this::submit)) return;
            action(() -> {
                activity.app.imports.submit(id);
                activity.render();
            });
        } catch (Exception error) { activity.message("图片导入", CloudClient.error(error)); }
    }

    /**
     * True when the record exists and is either busy or in state queued, running or ready; any
     * exception counts as false. A "failed" record that is not busy gives false, so build shows
     * the photo list with a retry button.
     */
    static boolean processing(MainActivity activity, String id) {
        try {
            JSONObject p = activity.app.imports.get(id);
            return p != null && (activity.app.imports.busy(id)
                || Arrays.asList("queued", "running", "ready").contains(p.optString("state")));
        } catch (Exception error) { return false; }
    }

    boolean processing() { return processing(activity, id); }

    // Once the import is done and the article is stored, leave the photo page exactly once.
    boolean finishWhenSaved(JSONObject p) {
        // Needs both state done and no running work; a done record that is still busy is left to
        // processing and the loading screen.
        if (!p.optString("state").equals("done") || activity.app.imports.busy(id)) return false;
        // The article must also be in the store under the same id before the page may leave.
        if (activity.app.store.get(id) == null) return false;
        if (!completionPosted) {
            completionPosted = true;
            // The navigation is posted rather than run inline because this is called from build
            // and refresh, which are in the middle of drawing or checking the page.
            activity.handler.post(() -> {
                // Checked again when the task runs, since the user may have left this page or
                // started another import in the meantime.
                if (activity.isFinishing() || activity.isDestroyed() || activity.photoUi != this
                    || !activity.page.equals("photos") || !id.equals(activity.importId)) return;
                activity.importId = null;
                activity.page = "library";
                activity.render();
                activity.toast("文章已添加");
            });
        }
        // Also true when the task was already posted, so callers keep the loading screen and do
        // not re-render.
        return true;
    }

    void loading(JSONObject p) {
        boolean preparing = activity.app.imports.preparing.contains(id);
        String state = p.optString("state");
        // Preparing wins over state; otherwise done, ready and any other state map to three
        // messages. Example: state queued and not preparing gives the photo-recognition message.
        String message = preparing ? "正在准备照片…"
            : state.equals("done") ? "正在添加文章…" : state.equals("ready") ? "正在准备核对内容…" : "正在识别照片…";
        activity.content.setGravity(Gravity.CENTER);
        ProgressBar spinner = LoadingUi.spinner(activity, message);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(-16075378));
        spinner.setContentDescription(message);
        activity.content.addView(spinner, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        activity.gap(activity.content, 24);
        TextView title = activity.bold(message, 22, -15523029);
        title.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce the message without moving focus.
        title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activity.content.addView(title);
        activity.gap(activity.content, 12);
        TextView hint = activity.text(preparing ? "照片准备好后，就可以开始识别。"
            : "识别完成后，请核对内容并确认添加。", 14, -8682092);
        hint.setGravity(Gravity.CENTER);
        activity.content.addView(hint);
    }

    void build() {
        // Fields of an earlier review are dropped, so leavePage never stores them over a new result.
        title = body = null;
        try {
            JSONObject p = activity.app.imports.get(id);
            if (p == null) { activity.content.addView(activity.text("导入任务已移除", 16, -8682092)); return; }
            // Snapshot and busy flag are taken before any early return, so refresh compares
            // against exactly the record this build used.
            snapshot = p.toString(); wasBusy = activity.app.imports.busy(id);
            // getString throws when state is missing; the catch below then shows the error text
            // instead of a page.
            String state = p.getString("state");
            // Checked before processing because a done record with a saved article also shows the
            // loading screen while the posted task leaves.
            if (finishWhenSaved(p)) { loading(p); return; }
            if (processing()) {
                loading(p);
                return;
            }
            activity.content.addView(activity.bold(state.equals("review") ? "核对一下，再开始阅读。" : "把纸上的文章，带进来。", 25, -15523029));
            activity.gap(activity.content, 12);
            activity.content.addView(activity.text(state.equals("review")
                ? "请核对标题和英文正文，确认后添加文章并自动生成中文翻译。"
                : "一次最多 10 张，支持连续拍摄、局部重叠和重复照片。照片发送给 DeepSeek 识别并合并后，由你核对确认再添加文章。", 14, -8682092));
            activity.gap(activity.content, 20);
            // Reached only when the record is done, not busy, and the article is not yet in the
            // store.
            if (state.equals("done")) {
                activity.content.addView(activity.text("文章已添加，中文翻译正在准备。", 16, -16075378));
                activity.addButton(activity.bottom, "打开文章", true, () -> {
                    activity.articleId = id; activity.page = "reader"; activity.render();
                });
                return;
            }
            if (state.equals("review")) { review(p); return; }
            LinearLayout actions = activity.row();
            activity.weights(actions, activity.button("拍照", false, () -> action(this::camera)),
                activity.button("从相册添加", false, () -> action(this::pick)));
            activity.content.addView(actions);
            activity.gap(activity.content, 16);
            // A non-empty camera entry is a capture still pending; the user can keep it or delete
            // it.
            String pendingCamera = p.optString("camera");
            if (!pendingCamera.isEmpty()) {
                LinearLayout choices = activity.row();
                activity.weights(choices, activity.button("使用上次拍摄", false,
                    () -> action(() -> activity.app.imports.useCamera(id))),
                    activity.button("删除上次拍摄", false,
                        () -> action(() -> activity.app.imports.cancelCamera(id))));
                activity.content.addView(choices);
                activity.gap(activity.content, 12);
            }
            if (!p.optString("error").isEmpty()) {
                activity.content.addView(activity.text(p.getString("error"), 14, -16075378));
                activity.gap(activity.content, 14);
            }
            JSONArray images = p.getJSONArray("images");
            if (images.length() == 0) activity.content.addView(activity.text("拍清整段英文，尽量避免反光和书页弯曲。选好照片后可预览、旋转和调整顺序。", 15, -8682092));
            for (int i = 0; i < images.length(); i++) image(images.getJSONObject(i), i, images.length());
            // A failed record relabels the button as a retry; with zero images it is disabled.
            Button start = activity.button(state.equals("failed") ? "重试识别" : "开始识别", true, this::submit);
            start.setEnabled(images.length() > 0);
            activity.bottom.addView(start, new LinearLayout.LayoutParams(-1, activity.dp(50)));
            activity.gap(activity.bottom, 8);
            // The confirm dialog runs returnToLibrary through action, so a failure there is
            // reported like any other.
            activity.addButton(activity.bottom, "放弃这次导入", false, () -> new AlertDialog.Builder(activity).setTitle("放弃这次导入？")
                .setMessage("只删除本次导入的照片副本，相册原图不会被删除。").setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃", (dialog, which) -> action(activity::returnToLibrary)).show());
        } catch (Exception error) {
            activity.content.addView(activity.text(CloudClient.error(error), 16, -15523029));
        }
    }

    /**
     * index is captured in each button's lambda, so adjust receives the position this card had
     * when the page was built.
     */
    void image(JSONObject item, int index, int count) throws JSONException {
        String name = item.getString("file");
        int rotation = item.optInt("rotation");
        LinearLayout box = activity.card(activity.content);
        TextView number = activity.bold("第 " + (index + 1) + " 张", 15, -15523029);
        box.addView(number);
        activity.gap(box, 10);
        ImageView preview = new ImageView(activity);
        Bitmap thumb = PhotoFiles.thumbnail(activity, name, rotation);
        preview.setImageBitmap(thumb);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("预览第 " + (index + 1) + " 张照片");
        preview.setFocusable(true);
        box.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(138)));
        // Tapping the thumbnail opens the full-size image with the same rotation.
        preview.setOnClickListener(view -> openImage(name, rotation));
        activity.gap(box, 8);
        LinearLayout tools = activity.row();
        Button rotate = activity.button("旋转", false,
            () -> action(() -> activity.app.imports.adjust(id, index, "rotate")));
        Button up = activity.button("上移", false, () -> action(() -> activity.app.imports.adjust(id, index, "up")));
        Button down = activity.button("下移", false,
            () -> action(() -> activity.app.imports.adjust(id, index, "down")));
        // Example with count 3: card 0 cannot move up and card 2 cannot move down.
        up.setEnabled(index > 0); down.setEnabled(index < count - 1);
        UiIcon remove = new UiIcon(activity, "trash", -8682092);
        remove.action("删除第 " + (index + 1) + " 张照片",
            () -> action(() -> activity.app.imports.adjust(id, index, "delete")));
        activity.weights(tools, rotate, up, down, remove);
        box.addView(tools);
    }

    void review(JSONObject p) throws Exception {
        JSONObject result = p.getJSONObject("result");
        // The result goes through OcrContract.readable before any of its fields are read.
        OcrContract.readable(result);
        JSONArray issues = result.getJSONArray("issues");
        StringBuilder warnings = new StringBuilder();
        for (int i = 0; i < issues.length(); i++) warnings.append("• ").append(issues.getString(i)).append('\n');
        // The warning block appears when there are issues or needsReview is set; with no issues a
        // generic check reminder is shown. trim drops the newline after the last bullet.
        if (warnings.length() > 0 || result.getBoolean("needsReview")) {
            activity.content.addView(activity.text(warnings.length() == 0
                ? "请对照照片核对有疑问的内容。"
                : warnings.toString().trim(), 15, -16075378));
            activity.gap(activity.content, 16);
        }
        TextView validation = activity.text("", 14, -16075378);
        activity.content.addView(validation);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        LinearLayout strip = activity.row();
        scroller.addView(strip); activity.content.addView(scroller); activity.gap(activity.content, 16);
        JSONArray images = p.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject item = images.getJSONObject(i);
            String name = item.getString("file"); int rotation = item.optInt("rotation");
            LinearLayout cell = activity.column();
            cell.addView(activity.text("第 " + (i + 1) + " 张 · 点击查看", 12, -8682092));
            ImageView image = new ImageView(activity);
            image.setImageBitmap(PhotoFiles.thumbnail(activity, name, rotation));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("核对第 " + (i + 1) + " 张原图");
            cell.addView(image, new LinearLayout.LayoutParams(activity.dp(115), activity.dp(84)));
            // Each thumbnail in the horizontal strip opens its original for side-by-side checking.
            strip.addView(cell); image.setOnClickListener(view -> openImage(name, rotation));
        }
        // Text saved under reviewTitle outranks the recognized title, and either one goes through
        // OcrContract.recognizedTitle.
        title = activity.field(activity.content, "文章标题（可选）", "未识别到标题，可自行填写",
            OcrContract.recognizedTitle(p.optString("reviewTitle", result.getString("title"))), false, 1);
        activity.content.addView(activity.text(
            "标题留空时，将用正文首句作为列表标题。", 12, -8682092));
        activity.gap(activity.content, 12);
        // Body likewise prefers the saved reviewBody over the recognized body.
        body = activity.field(activity.content, "英文正文", "核对并补全英文正文",
            p.optString("reviewBody", result.getString("body")), false, 9);
        Button confirm = activity.button("确认并添加文章", true,
            () -> action(() -> {
                try {
                    activity.app.imports.confirm(id, title.getText().toString(), body.getText().toString());
                } catch (Exception error) {
                    // The article may already have been saved even though confirm reported an error.
                    JSONObject saved = activity.app.imports.get(id);
                    // The error is swallowed only when finishWhenSaved confirms the stored
                    // article; otherwise it reaches action's dialog.
                    if (saved == null || !finishWhenSaved(saved)) throw error;
                }
                activity.render();
            }));
        activity.bottom.addView(confirm, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        // Rules are checked in order and the first failure wins: at least two adjacent ASCII
        // letters, with (?s) letting the match span lines; no placeholder marker; a body of at
        // most 60000 characters; a title of at most 200 characters, both after trimming. Example:
        // a body of "12 34" fails the first rule.
        Runnable validate = () -> {
            String text = body.getText().toString().trim();
            String error = "";
            if (!text.matches("(?s).*[A-Za-z]{2}.*"))
                error = "未识别到英文正文，请调整照片重新识别，或手动补全后再添加。";
            else if (text.contains("[无法辨认]"))
                error = "请补全或删除 [无法辨认] 标记后再添加。";
            else if (text.length() > 60000) error = "英文正文最多 60,000 字符，请分篇添加。";
            else if (title.getText().toString().trim().length() > 200) error = "标题最多 200 字符。";
            // Confirm is enabled only with no error, and the message row is hidden when empty.
            confirm.setEnabled(error.isEmpty());
            validation.setText(error);
            validation.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        };
        TextWatcher listener = new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Every edit in either field re-runs validation, so the button state tracks the text
            // as it is typed.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                validate.run();
            }
            public void afterTextChanged(Editable text) {}
        };
        title.addTextChangedListener(listener);
        body.addTextChangedListener(listener);
        // Run once up front so the initial button and message match the prefilled text.
        validate.run();
        activity.gap(activity.bottom, 8);
        activity.addButton(activity.bottom, "调整照片 / 重新拍摄", false,
            () -> action(() -> activity.app.imports.revise(id)));
    }

    void openImage(String name, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize 1 decodes at full resolution, unlike the list thumbnails.
        Bitmap original = BitmapFactory.decodeFile(PhotoFiles.file(activity, name).getAbsolutePath(), options);
        if (original == null) { activity.toast("原图无法读取"); return; }
        Bitmap bitmap = PhotoFiles.transform(original, 1, rotation);
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view)
            .setPositiveButton("关闭", null).create();
        // The drawable is cleared before recycling so the view no longer refers to the recycled
        // bitmap.
        dialog.setOnDismissListener(done -> { view.setImageDrawable(null); bitmap.recycle(); });
        dialog.show();
    }

    void saveReview() {
        if (title == null || body == null) return;
        try {
            // The snapshot is updated after storing, so this page's own save is not later seen by
            // refresh as an outside change that forces a render.
            activity.app.imports.reviewText(id, title.getText().toString(), body.getText().toString());
            JSONObject saved = activity.app.imports.get(id);
            if (saved != null) snapshot = saved.toString();
        } catch (Exception ignored) {}
    }

    void refresh() {
        // Same guard as the posted leave task: stop once the activity is closing or this instance
        // no longer shows this import.
        if (activity.isFinishing() || activity.isDestroyed() || activity.photoUi != this
            || !activity.page.equals("photos") || !id.equals(activity.importId)) return;
        try {
            JSONObject p = activity.app.imports.get(id);
            if (p == null) return;
            if (finishWhenSaved(p)) return;
            // Example: busy was true at build and is now false, so the page renders again even if
            // the record text is unchanged.
            if (!snapshot.equals(p.toString()) || wasBusy != activity.app.imports.busy(id)) activity.render();
        } catch (Exception ignored) {}
    }

    void pick() throws Exception {
        // The picker is marked as begun before launching; if the launch fails it is ended here,
        // because result will never run.
        activity.app.imports.beginPicker(id);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException | SecurityException error) {
            activity.app.imports.endPicker(id);
            selectionFinished(activity, id);
            activity.message("无法选择图片", "暂时无法打开图片选择器，请稍后重试。");
        }
    }

    static void selectionFinished(MainActivity activity, String id) throws Exception {
        // An import that discardEmpty drops, or whose record is gone, sends the user to the
        // library and clears importId when it points here; otherwise the photos page stays. Either
        // way the page renders.
        if (activity.app.imports.discardEmpty(id) || activity.app.imports.get(id) == null) {
            if (id.equals(activity.importId)) activity.importId = null;
            activity.page = "library";
        } else activity.page = "photos";
        activity.render();
    }

    void camera() throws Exception {
        // imports.camera returns the file name the camera app should write to, and PhotoProvider
        // turns it into a shareable uri.
        String file = activity.app.imports.camera(id);
        Uri uri = PhotoProvider.uri(activity, file);
        // "output" is the key of MediaStore.EXTRA_OUTPUT; the ClipData carries the uri so the read
        // and write grant flags apply to it.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("output", uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("拍摄英文文章", uri));
        try {
            activity.startActivityForResult(intent, CAPTURE);
        } catch (ActivityNotFoundException | SecurityException error) {
            // The pending capture is cancelled when no camera app can be started.
            activity.app.imports.cancelCamera(id);
            selectionFinished(activity, id);
            activity.message("无法打开相机", "请使用手机相机拍照，再从相册选择照片。");
        }
    }

    /**
     * Results are ignored when no import is active. targetId is kept because selectionFinished can
     * clear activity.importId.
     */
    static void result(MainActivity activity, int request, int result, Intent data) {
        if (activity.importId == null) return;
        String targetId = activity.importId;
        try {
            if (request == CAPTURE) {
                if (result == Activity.RESULT_OK) activity.app.imports.useCamera(targetId);
                else activity.app.imports.cancelCamera(targetId);
            } else if (request == PICK) {
                // The picker is always released, whether the selection was added, cancelled or failed.
                try {
                    if (result == Activity.RESULT_OK && data != null) {
                        List<Uri> uris = new ArrayList<>();
                        // Multi-select results come as clip data and are deduplicated by uri; a
                        // single pick may come only as the intent data.
                        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            if (uri != null && !uris.contains(uri)) uris.add(uri);
                        } else if (data.getData() != null) uris.add(data.getData());
                        JSONObject import_ = activity.app.imports.get(targetId);
                        // When the record has been removed, the page settles and the method
                        // returns; the finally block still ends the picker.
                        if (import_ == null) { selectionFinished(activity, targetId); return; }
                        // Existing and new photos count together. Example: 8 stored plus 3 chosen
                        // makes 11, so nothing is added and the catch shows the limit message.
                        if (import_.getJSONArray("images").length() + uris.size() > 10)
                            throw new IOException("每篇最多 10 张照片，请减少选择数量。");
                        for (Uri uri : uris) {
                            // A uri that refuses a persistable grant is still added; only the
                            // SecurityException is ignored.
                            try { activity.getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
                        }
                        activity.app.imports.add(targetId, uris);
                    }
                } finally {
                    activity.app.imports.endPicker(targetId);
                }
            }
            // Both request codes, and any other code, end here so the page matches the record
            // after the outside activity returns.
            selectionFinished(activity, targetId);
        } catch (Exception error) {
            // The page is still settled on failure, and a second error there is dropped so the
            // first one is the one reported.
            try { selectionFinished(activity, targetId); } catch (Exception ignored) {}
            activity.message("图片导入", CloudClient.error(error));
        }
    }
}
