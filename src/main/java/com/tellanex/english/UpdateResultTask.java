/*
 * Handles the outcome of an update check posted through app.main: kind 0 carries an AppRelease and
 * kind 1 an Exception, both kept in result. Both branches first clear updates.checking and dismiss
 * the progress dialog. A release newer than the built-in code 140 may then be offered through a
 * dialog handed to updates.own, while a failure is reported only for manual checks.
 */
package com.tellanex.english;

import android.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Runnable picked by kind: 0 offers a found release, other kinds report a failed check.
 */
public final class UpdateResultTask implements Runnable {
    public final int kind;
    public final AppUpdates updates;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final Object result;
    public final boolean manual;

    public UpdateResultTask(AppUpdates updates, AlertDialog dialog, MainActivity activity, AppRelease release, boolean manual) {
        this.kind = 0;
        this.updates = updates;
        this.dialog = dialog;
        this.activity = activity;
        this.result = release;
        this.manual = manual;
    }

    /**
     * The argument order, with manual before activity and an Exception last, is what selects this
     * kind 1 overload.
     */
    public UpdateResultTask(AppUpdates updates, AlertDialog dialog, boolean manual, MainActivity activity, Exception error) {
        this.kind = 1;
        this.updates = updates;
        this.dialog = dialog;
        this.manual = manual;
        this.activity = activity;
        this.result = error;
    }

    @Override
    public final void run() {
        // i becomes 1 for a mandatory release and picks the mandatory title, button and note.
        int i = 0;
        switch (this.kind) {
            case 0:
                AppRelease release = (AppRelease) this.result;
                // Reset before any early return below, so it is cleared even when no prompt
                // follows.
                updates.checking = false;
                if (dialog != null) {
                    // The shared reference is released only if it still points at this dialog, so
                    // a different dialog held by updates is kept.
                    if (updates.dialog == dialog) { updates.dialog = null; updates.dialogOwner = null; }
                    dialog.dismiss();
                }
                // With the activity not visible, nothing more happens, not even the manual toast.
                if (!updates.visible(activity)) return;
                // Example: release.code 140 means no update, and the up-to-date toast appears only
                // for a manual check.
                if (release.code <= 140) {
                    if (manual) activity.toast("当前已是此渠道的最新版本");
                    return;
                }
                boolean mandatory = 140 < release.minimum;
                // True here means the activity can take a prompt: no login dialog, not busy, and on
                // library, words or settings.
                boolean ownerIdle = activity.loginDialog == null && !updates.app.busy &&
                        Arrays.asList("library", "words", "settings").contains(activity.page);
                // An automatic check prompts only when the owner is idle, while a manual check
                // skips this test.
                if (!manual && !ownerIdle) return;
                // An automatic optional prompt is skipped if this same code was deferred less than
                // 24 hours ago, that is 86,400,000 ms.
                if (!manual && !mandatory && updates.prefs.getInt("deferred", 0) == release.code &&
                        System.currentTimeMillis() - updates.prefs.getLong("deferredAt", 0L) < 24*3600*1000L) return;
                // Only one update dialog is shown at a time.
                if (updates.dialog != null) return;
                if (140 < release.minimum) { i = 1; }
                // Bytes become MB by dividing by 1,048,576, with one decimal in the root locale;
                // for example, 15,728,640 bytes prints 15.0 MB.
                String message = "当前版本："+"0.9.53"+"\n最新版本："+release.version+
                        String.format(Locale.ROOT, "\n安装包：%.1f MB\n\n",release.size/1_048_576d)+release.notes;
                if (i != 0) message += "\n\n此版本需升级后才能使用云端功能，本地文章和已有缓存仍可使用。";
                updates.own(activity, new AlertDialog.Builder(activity)
                        .setTitle(i != 0 ? "需要更新 易扣每日英语" : "发现新版本").setMessage(message)
                        .setPositiveButton("立即更新",new DownloadClickListener(updates,activity,release,0))
                        .setNegativeButton(i != 0 ? "继续离线使用" : "稍后再说", new DialogButtonListener(updates, release, 0)).create());
                return;
            default:
                Exception failure = (Exception) this.result;
                updates.checking = false;
                if (dialog != null) {
                    if (updates.dialog == dialog) { updates.dialog = null; updates.dialogOwner = null; }
                    dialog.dismiss();
                }
                // The error is shown only for manual checks, and only messages with CJK ideographs
                // are shown verbatim.
                if (manual && updates.visible(activity))
                    activity.message("检查更新", failure instanceof IOException && failure.getMessage() != null && failure.getMessage().matches(".*[\\u4e00-\\u9fff].*") ? failure.getMessage() :
                            "网络连接失败，请稍后重试。");
                return;
        }
    }
}
