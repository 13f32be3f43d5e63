/*
 * Runs an end-of-action step chosen by kind: finishing a card flip for a StudyUi, or revealing the
 * retry button on an OxfordOriginalView. flag carries the flip direction in the first case; in the
 * second it says whether login is required before reloading. target is cast according to kind.
 */
package com.tellanex.english;

import android.view.View;

public final class StudyUiTask implements Runnable {
    private final Object target;
    private final boolean flag;
    private final int kind;

    public StudyUiTask(Object target, boolean flag, int kind) {
        this.target = target;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                StudyUi owner = (StudyUi) target;
                owner.card.setRotationY(0f);
                owner.card.announceForAccessibility(flag ? "已翻到详情面"
                        : owner.chinese() ? "已翻回中文面" : "已翻回英文面");
            }
            default -> {
                OxfordOriginalView ui = (OxfordOriginalView) target;
                // Nothing happens once the view is detached.
                if (!ui.attached()) return;
                ui.retryImages.setText(flag
                        ? "登录后加载原插图"
                        : "重新加载未下载的原插图");
                ui.retryImages.setVisibility(View.VISIBLE);
                ui.retryImages.setOnClickListener(view -> { if (flag) ui.dialog.a.requireLogin(ui.web::reload); else ui.web.reload(); });
            }
        }
    }
}
