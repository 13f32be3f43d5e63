/*
 * Exercises photo import and AI article generation end to end through MainActivity, driving the UI
 * with Robo helpers and checking what lands in the article store. The page helper draws JPEG
 * pages, and pick feeds them back as a gallery result through Robolectric's content resolver.
 * Recognition, generation and sign-in run against the server that Robo.signIn reaches. The last
 * tests call PhotoFiles, OcrContract and ArticleGeneration directly to check image preparation and
 * how model replies are accepted or refused.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photo import (OCR by the stub's Tesseract) and AI article generation (jobs 6, 7); stubs/start must be running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
    /** A JPEG page with printed lines; turned = drawn a quarter turn to the left, as a sideways shot. */
    static byte[] page(boolean turned, String... lines) {
        // A sideways page is 400 wide by 1000 tall, so once it is turned upright it has the same
        // 1000 by 400 shape as a straight page.
        Bitmap bitmap = Bitmap.createBitmap(turned ? 400 : 1000, turned ? 1000 : 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Moving the origin to the bottom-left corner and turning -90 degrees lets the loop below
        // draw in ordinary 1000 by 400 coordinates, while the text runs bottom to top on the tall
        // bitmap.
        if (turned) { canvas.translate(0, 1000); canvas.rotate(-90); }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        // Baselines fall at 80, 180 and 280 for three lines. An empty string draws nothing, so it
        // leaves a blank line between a title and its body.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 80 + i * 100, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The page is returned as JPEG bytes, the form a gallery content URI would supply.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Picks the pages in the gallery of the open photo page and waits until they are prepared. */
    static void pick(MainActivity a, byte[]... pages) {
        // Clicking the gallery button must start an ACTION_OPEN_DOCUMENT request, which the next
        // line takes from the shadow activity.
        Robo.click(a, "从相册添加");
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        ClipData clip = null;
        for (int i = 0; i < pages.length; i++) {
            // Each URI includes the import id and the page index, so pages from different imports
            // or tests never share a registration.
            Uri uri = Uri.parse("content://gallery.test/" + a.importId + "/" + i);
            byte[] bytes = pages[i];
            // The supplier builds a new stream on every open, so the app can read the same page
            // more than once.
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            // The first URI creates the ClipData and later ones are appended, keeping the page
            // order. With no pages the clip stays null.
            if (clip == null) clip = ClipData.newRawUri("", uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        // Waits until the import is idle and the label for the last page (第 N 张) is on screen, so
        // every page has been prepared.
        Robo.until(() -> !a.app.imports.busy(a.importId) && Robo.find(a.root, "第 " + pages.length + " 张") != null);
    }

    @Test public void galleryPhotosRecognisedReviewedAndAdded() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        Robo.click(a, "添加文章");
        // The ＋ chooser is a dialog, so the option is looked up in the dialog's own view tree
        // rather than in the activity root.
        Robo.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照导入").performClick();
        assertEquals("photos", a.page);
        String id = a.importId;
        // The first page carries a title, a blank line and one body line. The second page is drawn
        // sideways and needs turning before recognition.
        pick(a, page(false, "A Walk in the Park", "", "Every morning we walk to the park."),
                page(true, "The birds sing in the old trees."));
        ArrayList<View> rotate = new ArrayList<>();
        a.root.findViewsWithText(rotate, "旋转", View.FIND_VIEWS_WITH_TEXT);
        // Clicks the second view whose text contains 旋转. The test relies on it belonging to the
        // sideways second page.
        rotate.get(1).performClick();
        Robo.click(a, "开始识别");
        Robo.until(() -> Robo.find(a.root, "确认并添加文章") != null);
        assertEquals("A Walk in the Park", a.photoUi.title.getText().toString());
        Robo.click(a, "确认并添加文章");
        Robo.until(() -> a.page.equals("library"));
        assertEquals("文章已添加", ShadowToast.getTextOfLatestToast());
        Article article = a.app.store.get(id);
        assertEquals("A Walk in the Park", article.title);
        // The title line is left out of the body, and the text of the two pages is joined with one
        // blank line.
        assertEquals("Every morning we walk to the park.\n\nThe birds sing in the old trees.", article.body);
        // The new article must be the first row of the library.
        assertEquals(id, a.app.store.libraryRows().get(0).id);
    }

    @Test public void leftoverCameraShotIsUsed() throws Exception {
        MainActivity a = Robo.start();
        // No sign-in is needed here, because the test checks only that the camera file becomes a
        // page, not that it is recognised.
        a.startPhotoImport();
        Robo.click(a, "拍照");
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // The capture intent's "output" extra is the URI that the camera is expected to write to.
        Uri output = capture.getParcelableExtra("output");
        // The camera app writes the shot through PhotoProvider; its result never arrives.
        try (OutputStream out = a.getContentResolver().openOutputStream(output)) { out.write(page(false, "Hello")); }
        // Rendering again lets the page notice that the shot file exists and offer the reuse
        // button.
        a.render();
        Robo.click(a, "使用上次拍摄");
        Robo.until(() -> !a.app.imports.busy(a.importId) && Robo.find(a.root, "第 1 张") != null);
        // Once the shot has become a page, the import keeps no "camera" entry, and the next line
        // checks that the shot file itself is deleted.
        assertFalse(a.app.imports.get(a.importId).has("camera"));
        assertFalse(PhotoFiles.file(a, output.getLastPathSegment()).exists());
    }

    @Test public void importSurvivesRecreationAndRestart() throws Exception {
        Robo.consent();
        // A controller is kept here instead of using Robo.start so that the same activity can be
        // recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        Robo.signIn(a.app);
        a.startPhotoImport();
        String id = a.importId;
        pick(a, page(false, "Rain falls on the quiet river."));
        // Recreating the activity must bring back the photo page and the picked page from the
        // stored import.
        MainActivity again = controller.recreate().get();
        assertEquals("photos", again.page);
        assertNotNull(Robo.find(again.root, "第 1 张"));
        // A restart while recognising: the stored task says queued, and a new PhotoImports restores it.
        again.app.store.importData(id, again.app.imports.get(id).put("state", "queued").toString());
        // A new PhotoImports built on the same store, with the app's recognize and enqueue
        // callbacks, stands in for the object created after a process restart. restore() then
        // picks up the task marked queued.
        again.app.imports = new PhotoImports(again.app, again.app.store, again.app.cloud::recognize, again.app.translations::enqueue);
        again.app.imports.restore();
        // A fresh activity opening the photo page must resume the stored import under the same id
        // rather than start a new one.
        MainActivity started = Robo.start();
        started.startPhotoImport();
        assertEquals(id, started.importId);
        Robo.until(() -> Robo.find(started.root, "确认并添加文章") != null);
        assertTrue(started.photoUi.body.getText().toString().contains("quiet river"));
        // What was typed in the review is kept when the page is left and opened again.
        started.photoUi.body.setText("Rain falls on the river.");
        // Leaving the page with back and opening it again must show the typed text, not the
        // recognised text.
        started.onBackPressed();
        started.startPhotoImport();
        assertEquals("Rain falls on the river.", started.photoUi.body.getText().toString());
    }

    @Test public void generatedArticleOpensInTheEditorAndSaves() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        Robo.click(a, "添加文章");
        Robo.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "AI 生成").performClick();
        ArticleGenerationDialog d = a.generationDialog;
        d.input.setText("a story about travel and music");
        d.generate.performClick();
        Robo.until(() -> a.page.equals("editor"));
        assertTrue(a.bodyInput.getText().toString().contains("travel"));
        assertEquals("a story about travel and music", a.generationPrompt);
        a.bottom.getChildAt(0).performClick();
        assertEquals("reader", a.page);
        assertTrue(a.app.store.get(a.articleId).body.contains("music"));
    }

    @Test public void emptyPromptAndRefusedReplyAreShown() throws Exception {
        MainActivity a = Robo.start();
        Robo.signIn(a.app);
        a.startGeneration();
        ArticleGenerationDialog d = a.generationDialog;
        d.generate.performClick();
        assertEquals("请先填写想读的主题或要求。", d.input.getError().toString());
        // Swaps the generator for one that accepts a reply carrying a refusal and empty content.
        // ArticleGeneration.accept is expected to refuse it, and the next lines check the message
        // shown.
        d.generator = prompt -> ArticleGeneration.accept(AiContract.response("{\"choices\":[{\"finish_reason\":\"stop\","
                + "\"message\":{\"content\":\"{}\",\"refusal\":\"I cannot help.\"}}]}", "m").data);
        d.input.setText("space");
        d.generate.performClick();
        Robo.until(() -> !d.busy);
        // The status shows exactly the CloudClient message for AiContract.invalid(), so a refusal
        // is reported as an invalid reply.
        assertEquals(CloudClient.error(AiContract.invalid()), d.status.getText().toString());
    }

    @Test public void prepareScalesDownAndFollowsExifOrientation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File wide = new File(context.getCacheDir(), "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(wide)) {
            // The image is 6000 by 1500. With the EXIF tag marking a 90 degree turn, the upright
            // picture is 1500 by 6000.
            Bitmap.createBitmap(6000, 1500, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(wide.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // prepare returns a file name, and PhotoFiles.file resolves it to the prepared image on
        // disk.
        String name = PhotoFiles.prepare(context, Uri.fromFile(wide));
        Bitmap prepared = BitmapFactory.decodeFile(PhotoFiles.file(context, name).getPath());
        // 1500 by 6000 scaled by a quarter gives 375 by 1500. These two asserts expect the long
        // side to end at 1500 and the EXIF turn to be applied.
        assertEquals(375, prepared.getWidth());
        assertEquals(1500, prepared.getHeight());
    }

    static JSONObject ocr(String pages) throws JSONException {
        // Builds an OCR payload that is fine in every field except pages, so each case below
        // differs only in the page list.
        return new JSONObject("{\"title\":\"T\",\"body\":\"Some text\",\"needsReview\":false,\"issues\":[],\"pages\":" + pages + "}");
    }

    @Test public void ocrAndGenerationRepliesAreChecked() throws Exception {
        // The reply describes one page while two were sent, which accept must refuse with a
        // JSONException.
        AiContract.Reply reply = AiContract.response(chat(ocr("[{\"id\":1,\"status\":\"ok\"}]")), "m");
        assertThrows(JSONException.class, () -> OcrContract.accept(reply, 2));
        // A no_text page is accepted, but accept then sets needsReview and adds a page-specific
        // issue, as the asserts below show.
        AiContract.Reply blank = AiContract.response(chat(ocr("[{\"id\":1,\"status\":\"no_text\"}]")), "m");
        JSONObject accepted = OcrContract.accept(blank, 1);
        assertTrue(accepted.getBoolean("needsReview"));
        assertEquals("第 1 张图片未识别到英文正文，请核对。", accepted.getJSONArray("issues").getString(0));
        // With an issue still listed but needsReview forced back to false, readable throws a
        // JSONException.
        assertThrows(JSONException.class, () -> OcrContract.readable(accepted.put("needsReview", false)));
        // Two entries with the same id 1, for two pages, are refused even though the count
        // matches.
        assertThrows(JSONException.class, () -> OcrContract.accept(
                AiContract.response(chat(ocr("[{\"id\":1,\"status\":\"ok\"},{\"id\":1,\"status\":\"ok\"}]")), "m"), 2));
        // schemaVersion given as the string "1" instead of the number 1 is refused.
        assertThrows(JSONException.class, () -> ArticleGeneration.accept(
                new JSONObject().put("schemaVersion", "1").put("title", "T").put("body", "Body")));
        // A body with no Latin letters is refused even when every other field is valid.
        assertThrows(JSONException.class, () -> ArticleGeneration.accept(
                new JSONObject().put("schemaVersion", 1).put("title", "T").put("body", "只有中文")));
    }

    /** A chat completion around content, as the server sends it. */
    static String chat(JSONObject content) throws JSONException {
        // Wraps the content as a JSON string in choices[0].message with finish_reason stop, the
        // shape AiContract.response reads.
        return new JSONObject().put("choices", new org.json.JSONArray().put(new JSONObject()
                .put("finish_reason", "stop").put("message", new JSONObject().put("content", content.toString())))).toString();
    }
}
