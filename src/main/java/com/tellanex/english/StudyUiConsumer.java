/*
 * Receives a string result and applies it according to kind: a chosen study mode for a StudyUi, a
 * fresh render of the study page with its saved state cleared, or an error message with the string
 * as its body. target is cast to StudyUi or MainActivity by kind, so each kind must be paired with
 * the matching object.
 */
package com.tellanex.english;

import java.util.function.Consumer;

public final class StudyUiConsumer implements Consumer<String> {
    private final Object target;
    private final int kind;

    public StudyUiConsumer(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(String selected) {
        switch (kind) {
            case 0 -> {
                StudyUi owner = (StudyUi) target;
                if (!owner.closed) {
                    owner.mode = selected;
                    owner.backSide = false;
                    owner.modeButton.setText((owner.chinese() ? "中文 → 英文" : "英文 → 中文") + " ▾");
                    owner.show();
                }
            }
            case 1 -> {
                MainActivity a = (MainActivity) target;
                a.studyState = null;
                a.page = "study";
                a.render();
            }
            default -> ((MainActivity) target).message("退出失败", selected);
        }
    }
}
