/*
 * Button handler for the update dialogs. Kind 0 calls updates.install; other kinds send the user
 * to the system screen that lets this package install unknown apps.
 */
package com.tellanex.english;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Kind 0 starts the install. Any other kind opens the unknown-sources settings for this package.
 */
public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppUpdates updates;
    public final MainActivity activity;

    public InstallClickListener(AppUpdates updates, MainActivity activity, int kind) {
        this.kind = kind;
        this.updates = updates;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface p, int w) {
        switch (this.kind) {
            case 0:
                this.updates.install(this.activity);
                return;
            default:
                try {
                    // awaitingPermission is set before launching settings and reset if
                    // startActivity throws, for example when no activity handles the intent, so it
                    // stays true only when the settings screen actually opened.
                    this.updates.awaitingPermission = true;
                    this.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName())));
                    return;
                } catch (Exception error) {
                    this.updates.awaitingPermission = false;
                    this.activity.message("无法打开设置", "请在系统设置中允许 易扣每日英语 安装应用后重试。");
                    return;
                }
        }
    }
}
