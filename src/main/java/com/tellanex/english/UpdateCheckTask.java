/*
 * Runs one of three jobs chosen by kind over untyped arguments. Kind 0 performs the update check
 * request. It reads at most 64 KiB of JSON into an AppRelease, matches its certificate against the
 * installed signers, then posts an UpdateResultTask carrying either the release or the error. Kind
 * 1 validates and saves the editor's article and switches the activity to the reader. Other kinds
 * show a retry dialog after a failed wordbook download.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Runnable picked by kind: 0 checks for an app update, 1 saves the editor's article, other kinds offer
 * a retry after a wordbook download failed.
 */
public final class UpdateCheckTask implements Runnable {
    /**
     * The case that runs reads first, second, third and flag as the types it casts them to.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;

    /**
     * This constructor always uses kind 1. The activity goes into third, the body field into first and
     * the title field into second.
     */
    public UpdateCheckTask(MainActivity activity, EditText body, EditText title, boolean editing) {
        this.kind = 1;
        this.third = activity;
        this.first = body;
        this.second = title;
        this.flag = editing;
    }

    /**
     * Used for kind 0 and the retry kind; the arguments map straight onto the fields.
     */
    public UpdateCheckTask(Object first, Object second, Object third, boolean flag, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 runs the same update check as AppUpdates.check and posts its outcome to the
                // main thread.
                AppUpdates updates = (AppUpdates) this.first;
                AlertDialog dialog = (AlertDialog) this.second;
                MainActivity owner = (MainActivity) this.third;
                boolean manual = this.flag;
                LumaApp app = updates.app;
                try {
                    final String URL = "https://api.service.example/v1/app-update?channel=public";
                    final Request request = new Request.Builder()
                    .url(URL)
                    .header("X-Echo-Version-Code", Integer.toString(140))
                    .header("X-Echo-Channel", "public")
                    .build();
                    AppRelease release;
                    try (Response response = updates.transport.newCall(request).execute()) {
                        int status = response.code();
                        ResponseBody body = response.body();
                        // A 404 and other failures get distinct Chinese messages carried in the
                        // IOException.
                        if (status == 404) throw new IOException("服务端尚未启用版本更新，请部署新版服务端后重试。");
                        if (status < 200 || status >= 300 || body == null) throw new IOException("暂时无法检查更新，请稍后重试。");
                        try (InputStream input = body.byteStream(); ByteArrayOutputStream text = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4096]; int read;
                            while ((read = input.read(buffer)) != -1) {
                                // The 64 KiB cap is tested before each write, so an oversized body
                                // never fully loads.
                                if (text.size() + read > 64 * 1024) throw new IOException("更新信息过大。");
                                text.write(buffer, 0, read);
                            }
                            release = new AppRelease(app.getPackageName(), new JSONObject(text.toString("UTF-8")));
                        }
                    }
                    // The release fingerprint must be among the installed app's SHA-256 signer
                    // fingerprints from AppUpdates.certificates.
                    if (!AppUpdates.certificates(app.getPackageManager().getPackageInfo(app.getPackageName(),
                            PackageManager.GET_SIGNATURES)).contains(release.certificate))
                        throw new IOException("新版签名信息不匹配，已停止更新。");
                    // The two UpdateResultTask constructors differ by argument order. Success
                    // passes the release after the owner; failure passes manual before the owner
                    // and the error last.
                    app.main.post(new UpdateResultTask(updates, dialog, owner, release, manual));
                } catch (Exception error) {
                    app.main.post(new UpdateResultTask(updates, dialog, manual, owner, error));
                }
                return;
            case 1:
                MainActivity owner2 = (MainActivity) this.third;
                EditText bodyView = (EditText) this.first;
                // Both fields are trimmed, so a body of only spaces counts as empty.
                String body = bodyView.getText().toString().trim();
                EditText titleView = (EditText) this.second;
                String title = titleView.getText().toString().trim();
                // Only the first failing rule sets an error, tested in this order; 60,001
                // characters are refused and 60,000 pass.
                if (body.isEmpty()) {
                    bodyView.setError("请填写英文文章");
                } else if (body.length() > 60000) {
                    bodyView.setError("第一版每篇最多 60,000 字符，请分篇保存");
                } else if (title.length() > 200) {
                    titleView.setError("标题最多 200 字符");
                } else {
                    // An empty title is taken from the first piece EchoUi.split gives for the
                    // body, cut at 60 characters plus an ellipsis, so a 75-character piece becomes
                    // 61 characters. The 200-character test above applies only to typed titles.
                    if (title.isEmpty()) {
                        title = EchoUi.split(body).get(0);
                        if (title.length() > 60) title = title.substring(0, 60) + "…";
                    }
                    try {
                        // flag true edits the article at editingId against editBaseBody. False
                        // inserts a new one.
                        Article article = this.flag
                                ? owner2.app.store.editArticle(owner2.editingId, owner2.editBaseBody, title, body)
                                : owner2.app.store.insert(title, body);
                        // New and changed text is translated in the background for the reader.
                        owner2.app.translations.restart(article.id);
                        // After saving, the reader shows this article with an empty playlist id,
                        // and all editor state is cleared before render.
                        owner2.articleId = article.id;
                        owner2.readerPlaylistId = "";
                        owner2.page = "reader";
                        owner2.editingId = null;
                        owner2.titleInput = null;
                        owner2.bodyInput = null;
                        owner2.formTitle = ""; owner2.formBody = "";
                        owner2.render();
                    } catch (Exception error) {
                        // On failure the editor state stays in place and the error text comes from
                        // Playlist.error.
                        owner2.message("未能保存文章", Playlist.error(error));
                    }
                }
                return;
            default:
                WordbookUi ui = (WordbookUi) this.first;
                // Nothing happens once the wordbook screen is gone.
                if (ui.alive()) {
                    ui.downloading = "";
                    ui.refreshView();
                    // The message comes from second, and Retry hands the wordbook JSON in third
                    // and the flag to RetryDownloadListener.
                    new AlertDialog.Builder(ui.a).setTitle("添加未完成").setMessage((String) this.second)
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("重试", new RetryDownloadListener(ui, (JSONObject) this.third, this.flag)).show();
                }
                return;
        }
    }
}
