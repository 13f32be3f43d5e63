/*
 * Fills MainActivity's content view with the settings page: the account entry, a dialog for the
 * English voice, entries that switch to the config page for the Chinese voice and the backend, an
 * update check and an about link. Every choice writes its setting and then calls a.render() to
 * redraw the page.
 */
package com.tellanex.english;

import android.app.AlertDialog;

final class EchoSettings {
    static void build(MainActivity a) {
        a.content.addView(a.text("让阅读，合你的节奏。", 21, 0xFF13232B));

        a.gap(a.content, 16);
        EchoUi.option(a, a.content, "account",
                a.app.auth.loggedIn() ? a.app.auth.phone() : "登录 Echo",
                a.app.auth.loggedIn() ? "已登录 · 管理账号" : "手机号验证码登录",
                a::account);

        a.gap(a.content, 24);
        a.content.addView(a.bold("朗读偏好", 17, 0xFF13232B));
        a.gap(a.content, 12);
        // The subtitle defaults to Jenny while the dialog's preselection defaults to an empty
        // string. Both show Jenny when nothing is stored, and any stored voice containing "Guy"
        // shows Guy.
        EchoUi.option(a, a.content, "speaker", "英文音色",
                a.app.secrets.get("voice", "en-US-JennyNeural").contains("Guy") ? "美式 · Guy" : "美式 · Jenny", () ->
                        new AlertDialog.Builder(a).setTitle("美式英语音色")
                                .setSingleChoiceItems(new String[] { "Jenny · 女声", "Guy · 男声" },
                                        a.app.secrets.get("voice", "").contains("Guy") ? 1 : 0,
                                        (dialog, which) -> {
                                            // Index 0 stores the Jenny voice and any other choice
                                            // stores Guy. The render afterwards refreshes the
                                            // subtitle, while speech already cached under the old
                                            // voice key stays in place.
                                            a.app.secrets.put("voice", which == 0 ? "en-US-JennyNeural"
                                                    : "en-US-GuyNeural");
                                            dialog.dismiss();
                                            a.render();
                                            a.toast("新音色从下一次播放生效");
                                        })
                                .setNegativeButton("取消", null).show());
        EchoUi.option(a, a.content, "speaker", "中文音色", "当前音色",
                () -> open(a, "voice"));

        // The backend entry appears only when echoServiceVisible is set.
        if (a.app.echoServiceVisible) {
            a.gap(a.content, 8);
            a.content.addView(a.bold("服务连接", 17, 0xFF13232B));
            a.gap(a.content, 12);
            EchoUi.option(a, a.content, "settings",
                    "Echo 服务",
                    BackendClient.configured(a.app.secrets) ? "已配置 · 点击检查连接" : "连接后使用 AI 功能",
                    () -> open(a, "backend"));
        }

        a.gap(a.content, 12);
        EchoUi.option(a, a.content, "update", "版本更新", AppUpdates.current(), () -> a.app.updates.check(a, true));
        a.gap(a.content, 12);
        EchoUi.option(a, a.content, "info", "关于 Echo", "版本、协议与联系方式", () -> {
            a.page = "about";
            a.render();
        });
        a.gap(a.content, 12);
        a.content.addView(a.text("文章、单词和已缓存音频仍保存在本机。", 13, 0xFF7B8594));
    }

    /**
     * Both fields must be set before render, which builds the page from them.
     */
    static void open(MainActivity a, String section) {
        a.settingsSection = section;
        a.page = "config";
        a.render();
    }

}
