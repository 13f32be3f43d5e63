package com.tellanex.english;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Id 0 starts the install. Any other id opens the unknown-sources settings for this package.
 */
public final class AppUpdates$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ AppUpdates f$0;
    public final /* synthetic */ MainActivity f$1;

    public /* synthetic */ AppUpdates$$ExternalSyntheticLambda0(AppUpdates appUpdates, MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = appUpdates;
        this.f$1 = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface p, int w) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.install(this.f$1);
                return;
            default:
                try {
                    // Set before leaving for settings, so a return can continue the install.
                    // Cleared if the screen cannot open.
                    this.f$0.awaitingPermission = true;
                    this.f$1.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.f$1.getPackageName())));
                    return;
                } catch (Exception error) {
                    this.f$0.awaitingPermission = false;
                    this.f$1.message("无法打开设置", "请在系统设置中允许 易扣每日英语 安装应用后重试。");
                    return;
                }
        }
    }
}
