package com.tellanex.english;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public final class AppUpdates$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AppUpdates f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ MainActivity f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ boolean f$4;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda3(AppUpdates updates, AlertDialog dialog, MainActivity mainActivity, AppRelease release, boolean z) {
        this.$r8$classId = 0;
        this.f$0 = updates;
        this.f$1 = dialog;
        this.f$2 = mainActivity;
        this.f$3 = release;
        this.f$4 = z;
    }

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda3(AppUpdates updates, AlertDialog dialog, boolean manual, MainActivity mainActivity, Exception error) {
        this.$r8$classId = 1;
        this.f$0 = updates;
        this.f$1 = dialog;
        this.f$4 = manual;
        this.f$2 = mainActivity;
        this.f$3 = error;
    }

    @Override
    public final void run() {
        // i becomes 1 for a mandatory release and picks the mandatory title, button and note.
        int i = 0;
        switch (this.$r8$classId) {
            case 0:
                AppUpdates updates = this.f$0;
                AlertDialog shown = this.f$1;
                MainActivity owner = this.f$2;
                AppRelease release = (AppRelease) this.f$3;
                boolean manual = this.f$4;
                updates.checking = false;
                if (shown != null) {
                    if (updates.dialog == shown) { updates.dialog = null; updates.dialogOwner = null; }
                    shown.dismiss();
                }
                if (!updates.visible(owner)) return;
                if (release.code <= 140) {
                    if (manual) owner.toast("当前已是此渠道的最新版本");
                    return;
                }
                boolean mandatory = 140 < release.minimum;
                // True here means the owner can take a prompt: no login dialog, not busy, and on
                // library, words or settings.
                boolean ownerIdle = owner.loginDialog == null && !updates.app.busy &&
                        Arrays.asList("library", "words", "settings").contains(owner.page);
                if (!manual && !ownerIdle) return;
                if (!manual && !mandatory && updates.prefs.getInt("deferred", 0) == release.code &&
                        System.currentTimeMillis() - updates.prefs.getLong("deferredAt", 0L) < 24*3600*1000L) return;
                if (updates.dialog != null) return;
                if (140 < release.minimum) { i = 1; }
                String message = "当前版本："+"0.9.53"+"\n最新版本："+release.version+
                        String.format(Locale.ROOT, "\n安装包：%.1f MB\n\n",release.size/1_048_576d)+release.notes;
                if (i != 0) message += "\n\n此版本需升级后才能使用云端功能，本地文章和已有缓存仍可使用。";
                updates.own(owner, new AlertDialog.Builder(owner)
                        .setTitle(i != 0 ? "需要更新 易扣每日英语" : "发现新版本").setMessage(message)
                        .setPositiveButton("立即更新",new AppUpdates$$ExternalSyntheticLambda7(updates,owner,release,0))
                        .setNegativeButton(i != 0 ? "继续离线使用" : "稍后再说", new AppUpdates$$ExternalSyntheticLambda8(updates, release, 0)).create());
                return;
            default:
                AppUpdates updates2 = this.f$0;
                Dialog shown2 = this.f$1;
                boolean manual2 = this.f$4;
                MainActivity owner2 = this.f$2;
                Exception failure = (Exception) this.f$3;
                updates2.checking = false;
                if (shown2 != null) {
                    if (updates2.dialog == shown2) { updates2.dialog = null; updates2.dialogOwner = null; }
                    shown2.dismiss();
                }
                // The error is shown only for manual checks, and only messages with CJK ideographs
                // are shown verbatim.
                if (manual2 && updates2.visible(owner2))
                    owner2.message("检查更新", failure instanceof IOException && failure.getMessage() != null && failure.getMessage().matches(".*[\\u4e00-\\u9fff].*") ? failure.getMessage() :
                            "网络连接失败，请稍后重试。");
                return;
        }
    }
}
