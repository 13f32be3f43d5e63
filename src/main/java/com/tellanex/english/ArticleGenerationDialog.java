/*
 * Shows a modal dialog where the user types a request for a new article, runs the generator on one
 * background thread, and on success dismisses itself and hands the draft's title and body to the
 * activity's editor. show() builds the views and has to run before start(), which reads input,
 * generate, progress and status. Results return to the main thread through activity.handler, and
 * each posted callback checks closed and the activity's state before touching any view. Every way
 * of dismissing the dialog runs close(), which copies the typed text back to
 * activity.generationPrompt, cancels the task and stops the worker.
 */
package com.tellanex.english;

import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class ArticleGenerationDialog {
    interface Generator { JSONObject generate(String prompt) throws Exception; }
    final MainActivity activity;
    final Dialog dialog;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    EditText input; Button generate; ProgressBar progress; TextView status; Future<?> task;
    Generator generator;
    boolean busy;
    boolean closed;
    ArticleGenerationDialog(MainActivity activity) { this.activity = activity; dialog = new Dialog(activity); generator = activity.app.cloud::generateArticle; }
    void show() {
        LinearLayout root = activity.column(); activity.padding(root, 24); root.setBackground(EchoUi.background()); EchoUi.round(activity, root);
        activity.tag(root, "ECHO CREATE"); activity.gap(root, 18);
        root.addView(activity.bold("今天想读什么？", 26, -15523029));
        activity.gap(root, 12);
        root.addView(activity.text("告诉我你想读什么，生成后可编辑，确认保存才会加入文章列表。", 14, -8682092)); activity.gap(root, 18);
        input = activity.field(root, "主题或要求", "例如：关于旅行的英语短文，初中难度，约 200 词", activity.generationPrompt, false, 4);
        // Caps typing at 2000 characters; ArticleGeneration.request still validates the text when
        // start() runs.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        progress = LoadingUi.spinner(activity, "正在生成文章"); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, activity.dp(32)));
        status = activity.text("未指定时，默认中等难度、约 200 词。", 13, -8682092); root.addView(status); activity.gap(root, 14);
        generate = activity.button("生成文章", true, this::start); root.addView(generate, new LinearLayout.LayoutParams(-1, activity.dp(50))); activity.gap(root, 10);
        activity.addButton(root, "取消", false, dialog::dismiss);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(root); dialog.setContentView(scroll);
        // The dismiss listener routes the cancel button, back and the success path through
        // close(); outside touches are ignored so a stray tap does not dismiss a running request.
        dialog.setOnDismissListener(d -> close()); dialog.setCanceledOnTouchOutside(false); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Width is screen width minus 24dp and height is 88% of screen height, e.g. 2400 px
            // tall gives 2112 px; the transparent window background lets the rounded root show.
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24), (int) (activity.getResources().getDisplayMetrics().heightPixels * .88));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    void start() {
        // busy rejects a second submission, closed rejects starts after dismissal, and when
        // requireLogin returns true it has taken start as the action to retry after login.
        if (busy || closed || activity.requireLogin(this::start)) return;
        final String prompt;
        // A rejected request shows its message as the field's error and nothing is submitted.
        try { prompt = ArticleGeneration.request(input.getText().toString()); }
        catch (Exception e) { input.setError(e.getMessage()); return; }
        // Keeps the accepted prompt on the activity so a later dialog starts with it.
        activity.generationPrompt = prompt;
        busy = true; input.setEnabled(false); generate.setEnabled(false); generate.setText("正在生成…"); progress.setVisibility(View.VISIBLE);
        status.setText("DeepSeek 正在生成标题和文章，请稍候…");
        task = worker.submit(() -> {
            try {
                JSONObject draft = generator.generate(prompt);
                activity.handler.post(() -> {
                    // The dialog or activity may have gone while the generator ran; in that case
                    // the draft is dropped.
                    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                    // Dismissing first runs close(); optString yields empty text when the draft
                    // lacks a title or body.
                    dialog.dismiss(); activity.openGeneratedEditor(draft.optString("title"), draft.optString("body"));
                });
            } catch (Exception e) { activity.handler.post(() -> { if (closed || activity.isFinishing() || activity.isDestroyed()) return; busy = false; input.setEnabled(true); generate.setEnabled(true); generate.setText("重新生成"); progress.setVisibility(View.GONE); if (!activity.authFailure(e, this::start)) status.setText(e instanceof SocketTimeoutException ? "生成超时，请重试。你的要求已保留。" : CloudClient.error(e)); }); }
        });
    }
    void close() {
        // Guards against repeat calls, since the dismiss listener fires on every dismissal.
        if (closed) return;
        closed = true;
        if (input != null) activity.generationPrompt = input.getText().toString();
        // cancel(true) interrupts a running generate call; the activity's reference is cleared
        // only if it still points at this dialog, so a newer dialog is left registered.
        if (task != null) task.cancel(true); worker.shutdownNow(); if (activity.generationDialog == this) activity.generationDialog = null;
    }
}
