/*
 * Runs the in-app update flow. A throttled or manual check fetches a small JSON release
 * description on a single worker thread and matches its certificate fingerprint against the
 * installed app's signers. It then posts back to the main thread, where an offer dialog may
 * appear. Accepting the offer starts a download whose dialog can abort the in-flight call, and a
 * finished archive held in ready is handed to the system installer through a content Uri. At most
 * one update dialog is tracked through own, and preferences keep the last check time and a
 * per-code deferral.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Checks for, downloads and installs updates from the public release channel. */
public final class AppUpdates {
    /**
     * Minimum gap between automatic checks: 6 hours, 21,600,000 ms.
     */
    private static final long PERIOD_MS = 6 * 60 * 60 * 1000L;
    /**
     * A declined optional release with the same code is not offered again automatically for 24
     * hours, 86,400,000 ms.
     */
    private static final long DEFERRAL_MS = 24 * 60 * 60 * 1000L;
    /**
     * Set by the constructor so the static rejected hook can reach the latest instance from any
     * thread; volatile makes that write visible there.
     */
    public static volatile AppUpdates instance;
    /**
     * Redirects are not followed and failed connections are not retried. The 10-minute call
     * timeout bounds a whole request including its body, while the 15 s connect and 30 s read
     * timeouts bound each single wait.
     */
    public static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES).retryOnConnectionFailure(false)
            .followRedirects(false).followSslRedirects(false).build();
    public final LumaApp app;
    public final SharedPreferences prefs;
    /**
     * A single thread, so checks and downloads submitted here run one after another and never in
     * parallel.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final OkHttpClient transport;
    /**
     * These are written from both the worker and the main thread, hence volatile. check and
     * download test checking and downloading before starting, and cancelled is raised by the
     * download dialog's cancel paths.
     */
    public volatile boolean checking, downloading, cancelled;
    public boolean awaitingPermission;
    /**
     * The in-flight download call, kept so the cancel handlers on the main thread can abort it;
     * null when none is running.
     */
    public volatile Call downloadCall;
    /**
     * The update dialog currently tracked by own and the activity it was shown on. Both return to
     * null when that dialog is dismissed.
     */
    public AlertDialog dialog;
    public MainActivity dialogOwner;
    /**
     * Archive and release of a finished download awaiting install. download clears them before
     * starting, and install refuses to run without both and an existing file.
     */
    public File ready;
    public AppRelease readyRelease;
    public boolean readyOffered;

    public AppUpdates(LumaApp app) {
        this.app = app;
        this.transport = HTTP;
        prefs = app.getSharedPreferences("app_updates_public", Context.MODE_PRIVATE);
        instance = this;
    }

    /**
     * Version name this build reports; the offer message shows the same text.
     */
    public static String current() {
        return "0.9.53";
    }

    /** The version headers every backend request carries. */
    public static Request.Builder headers(Request.Builder builder) {
        // These are the same two headers the check request builds inline: version code 140 and the
        // public channel.
        return builder.header("X-Echo-Version-Code", Integer.toString(140)).header("X-Echo-Channel", "public");
    }

    /** The server refused this version (426): a check is posted to the main thread. */
    public static void rejected() {
        AppUpdates updates = instance;
        // Posted so that check, which reads the foreground activity and builds dialogs, runs on
        // the main thread whichever thread reported the refusal.
        if (updates != null) updates.app.main.post(updates::check);
    }

    /** An automatic check for the foreground activity, run at once since the server asked for it. */
    public final void check() {
        MainActivity owner = app.foreground;
        // Removing the stored time lets the throttle in check(owner, false) pass, so this check is
        // not skipped for being too recent.
        prefs.edit().remove("checked").apply();
        if (owner != null) check(owner, false);
    }

    public final void check(MainActivity owner, boolean manual) {
        // A request made while other update work is running is dropped. Only a manual request gets
        // a toast saying which work is in progress.
        if (checking || downloading) {
            if (manual) owner.toast(downloading ? "正在下载安装包" : "正在检查更新");
            return;
        }
        if (!manual) {
            long now = System.currentTimeMillis(), last = prefs.getLong("checked", 0L);
            // Example: a last check at 10:00 and now 13:00 gives 3 h, below 6 h, so nothing runs.
            // A zero stored value, or a clock set back so that now is before last, lets the check
            // run.
            if (last > 0 && now >= last && now - last < PERIOD_MS) return;
        }
        checking = true;
        // The time is stored before the request, so a failed check also counts toward the
        // throttle.
        prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
        AlertDialog overlay = null;
        // Only a manual check with no update dialog open shows a progress dialog, which becomes
        // the tracked dialog through own.
        if (manual && dialog == null) {
            ViewGroup body = owner.column(); owner.padding(body, 24);
            body.addView(EchoUi.spinner(owner, "正在检查更新"), new LinearLayout.LayoutParams(-1, owner.dp(40)));
            body.addView(owner.text("正在检查新版本…", 16, -15523029));
            overlay = new AlertDialog.Builder(owner)
                    .setTitle("版本更新").setView(body).create();
            own(owner, overlay);
        }
        // Effectively final copy for the lambdas; null when no progress dialog was shown.
        AlertDialog shown = overlay;
        worker.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://api.service.example/v1/app-update?channel=public")
                        .header("X-Echo-Version-Code", Integer.toString(140))
                        .header("X-Echo-Channel", "public").build();
                AppRelease release;
                try (Response response = transport.newCall(request).execute()) {
                    int status = response.code(); ResponseBody body = response.body();
                    // A 404 gets its own Chinese message; any other non-2xx status or a missing
                    // body gets the generic one.
                    if (status == 404) throw new IOException("服务端尚未启用版本更新，请部署新版服务端后重试。");
                    if (status < 200 || status >= 300 || body == null) throw new IOException("暂时无法检查更新，请稍后重试。");
                    try (InputStream input = body.byteStream(); ByteArrayOutputStream text = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The body is capped at 64 KiB. With 63,000 bytes read, another
                            // 4,096-byte chunk gives 67,096, which is over 65,536, and the check
                            // fails.
                            if (text.size() + read > 64 * 1024) throw new IOException("更新信息过大。");
                            text.write(buffer, 0, read);
                        }
                        // A JSON parse failure or an AppRelease failure lands in the catch below
                        // like any network error.
                        release = new AppRelease(app.getPackageName(), new JSONObject(text.toString("UTF-8")));
                    }
                }
                // The release fingerprint must be one of the installed app's SHA-256 signer
                // fingerprints from certificates; otherwise no offer is made.
                if (!certificates(app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_SIGNATURES)).contains(release.certificate))
                    throw new IOException("新版签名信息不匹配，已停止更新。");
                // Everything after the network step runs on the main thread, where the flags and
                // dialog fields are changed.
                app.main.post(() -> {
                    checking = false;
                    if (shown != null) {
                        // The progress dialog is untracked only if own still holds it, and it is
                        // dismissed either way.
                        if (dialog == shown) { dialog = null; dialogOwner = null; }
                        shown.dismiss();
                    }
                    // Nothing is shown if the owner activity has meanwhile left the foreground,
                    // paused or started finishing.
                    if (!visible(owner)) return;
                    // 140 is the code this build sends in its version header; a release at or
                    // below it is not newer.
                    if (release.code <= 140) {
                        if (manual) owner.toast("当前已是此渠道的最新版本");
                        return;
                    }
                    // For example, a release minimum of 141 against 140 makes the update
                    // mandatory.
                    boolean mandatory = 140 < release.minimum;
                    // Automatic offers are dropped while a login dialog is up, while the app is
                    // busy, or while the owner shows a page other than library, words or settings.
                    // The check time was already stored, so the throttle still applies.
                    boolean ownerIdle = !manual && (owner.loginDialog != null || app.busy ||
                            !Arrays.asList("library", "words", "settings").contains(owner.page));
                    if (ownerIdle) return;
                    // Deferral suppresses only automatic offers of optional releases with the
                    // deferred code. Deferring code 141 at 09:00 hides it at 20:00, since 11 h is
                    // below 24 h, but code 142 is offered at once.
                    if (!manual && !mandatory && prefs.getInt("deferred", 0) == release.code &&
                            System.currentTimeMillis() - prefs.getLong("deferredAt", 0L) < DEFERRAL_MS) return;
                    // An update dialog that is already open is kept rather than replaced.
                    if (dialog != null) return;
                    // The size is shown in MiB with one decimal: 5,242,880 bytes gives 5.0 MB.
                    String message = "当前版本：0.9.53\n最新版本：" + release.version +
                            String.format(Locale.ROOT, "\n安装包：%.1f MB\n\n", release.size / 1_048_576d) + release.notes;
                    if (mandatory) message += "\n\n此版本需升级后才能使用云端功能，本地文章和已有缓存仍可使用。";
                    // The positive button starts download with no fingerprint to replace. The
                    // negative button stores the deferral that the test above reads.
                    own(owner, new AlertDialog.Builder(owner)
                            .setTitle(mandatory ? "需要更新 易扣每日英语" : "发现新版本").setMessage(message)
                            .setPositiveButton("立即更新", (d, w) -> download(owner, release, null))
                            .setNegativeButton(mandatory ? "继续离线使用" : "稍后再说", (d, w) ->
                                    prefs.edit().putInt("deferred", release.code)
                                            .putLong("deferredAt", System.currentTimeMillis()).apply()).create());
                });
            } catch (Exception error) {
                app.main.post(() -> {
                    checking = false;
                    if (shown != null) {
                        if (dialog == shown) { dialog = null; dialogOwner = null; }
                        shown.dismiss();
                    }
                    // Errors are reported only for manual checks on a still-visible owner. An
                    // IOException message containing a CJK ideograph is shown as is; anything else
                    // gets a generic network message.
                    if (manual && visible(owner))
                        owner.message("检查更新", error instanceof IOException && error.getMessage() != null
                                && error.getMessage().matches(".*[\\u4e00-\\u9fff].*") ? error.getMessage() : "网络连接失败，请稍后重试。");
                });
            }
        });
    }

    public final void download(MainActivity owner, AppRelease release, String replaceFingerprint) {
        // A second download while one is running is ignored without notice.
        if (downloading) return;
        // Clearing the ready fields first keeps install from picking up the previous archive while
        // this download runs.
        downloading = true; cancelled = false; ready = null; readyRelease = null; readyOffered = false;
        ViewGroup body = owner.column(); owner.padding(body, 24);
        body.addView(EchoUi.spinner(owner, "正在下载安装包"),
                new LinearLayout.LayoutParams(-1, owner.dp(40)));
        TextView progress = owner.text("正在连接下载服务…", 16, -15523029);
        body.addView(progress);
        AlertDialog active = new AlertDialog.Builder(owner)
                .setTitle("下载 易扣每日英语 " + release.version)
                .setView(body).setNegativeButton("取消", (d, w) -> {
                    // The Cancel button and the cancel listener below both mark the download
                    // cancelled and abort the in-flight call, if any.
                    cancelled = true;
                    Call call = downloadCall;
                    if (call != null) call.cancel();
                }).create();
        // Touches outside the dialog do not cancel it, so cancelling takes the button or back.
        active.setCanceledOnTouchOutside(false);
        active.setOnCancelListener(d -> { cancelled = true; Call call=downloadCall; if(call!=null) call.cancel(); });
        own(owner, active);
        // The work runs on the single worker, so it cannot overlap a check. It receives this
        // dialog and the progress view along with the release and the fingerprint argument.
        worker.execute(new CoverArtLoadTask(this, release, replaceFingerprint, owner, active, progress));
    }

    public final void install(MainActivity owner) {
        // Installing needs a finished download whose file still exists.
        if (ready == null || readyRelease == null || !ready.isFile()) {
            owner.message("安装更新", "安装包已失效，请重新下载。");
            return;
        }
        // Without permission to install packages, the user is sent to this app's unknown-sources
        // setting and no install starts in this call.
        if (!owner.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(owner).setTitle("允许安装更新")
                    .setMessage("请在系统设置中允许 易扣每日英语 安装应用，返回后继续安装。")
                    .setPositiveButton("去设置", (d, w) -> {
                        try {
                            // awaitingPermission is raised before leaving for settings and lowered
                            // again if that screen cannot be opened.
                            awaitingPermission = true;
                            owner.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + owner.getPackageName())));
                        } catch (Exception error) {
                            awaitingPermission = false;
                            owner.message("无法打开设置", "请在系统设置中允许 易扣每日英语 安装应用后重试。");
                        }
                    })
                    .setNegativeButton("稍后", null).show();
            return;
        }
        try {
            // The archive goes out as a content Uri from UpdateProvider with read permission
            // granted to the receiving installer.
            owner.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.uri(owner, ready), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) { owner.message("无法开始安装", "请稍后重试，或通过官网下载当前正式版本。"); }
    }

    public static HashSet<String> certificates(PackageInfo info) throws NoSuchAlgorithmException {
        HashSet<String> fingerprints = new HashSet<>();
        // Null info or null signatures give an empty set, and each check here that uses the set
        // then fails.
        if (info == null || info.signatures == null) return fingerprints;
        for (Signature signature : info.signatures)
            fingerprints.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return fingerprints;
    }

    public static void validateArchive(LumaApp application, File file, AppRelease release) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageManager manager = application.getPackageManager();
        PackageInfo current = manager.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must parse, have this package name, and carry exactly the release code and
        // version name. It must also be newer than the installed code and have the same non-empty
        // signer set as the installed app, including the release fingerprint. The emptiness test
        // matters because two empty sets are equal.
        if (candidate == null || !candidate.packageName.equals(application.getPackageName()) ||
                candidate.versionCode != release.code || candidate.versionCode <= current.versionCode ||
                !release.version.equals(candidate.versionName) || certificates(candidate).isEmpty() ||
                !certificates(candidate).equals(certificates(current)) ||
                !certificates(candidate).contains(release.certificate))
            throw new IOException("安装包版本或签名不匹配，已停止安装。");
    }
    public static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, so byte -1 becomes 255 and prints as
        // ff; every byte gives two digits.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }
    public final boolean visible(MainActivity owner) {
        // True only for the foreground activity that is resumed for updates and is neither
        // finishing nor destroyed.
        return app.foreground == owner && owner.updateResumed && !owner.isFinishing() && !owner.isDestroyed();
    }
    public final void own(MainActivity owner, AlertDialog next) {
        // Only one update dialog is tracked, so the previous one is dismissed before the new one
        // replaces it.
        if (dialog != null) dialog.dismiss();
        dialog = next; dialogOwner = owner;
        // The identity test keeps a dismiss listener from an earlier dialog from clearing a newer
        // tracked one.
        next.setOnDismissListener(d -> { if (dialog == next) { dialog = null; dialogOwner = null; } });
        next.show();
    }
}
