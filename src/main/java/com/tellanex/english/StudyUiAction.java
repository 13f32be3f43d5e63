/*
 * Dispatches the study page's button and deferred actions by kind. These include leaving for the
 * word list, restarting a round, flipping back, opening the mode chooser, running the two-step
 * gesture demo and finishing a move with a spoken summary. Each instance is bound to one StudyUi,
 * and the demo chains itself by posting new instances with later kinds on the handler.
 */
package com.tellanex.english;

import android.animation.ValueAnimator;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;

public final class StudyUiAction implements Runnable {
    private final StudyUi owner;
    /**
     * Selects the branch in run(); the demo's first half posts kind 8, which lands in the default
     * branch.
     */
    private final int kind;

    public StudyUiAction(StudyUi owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // Kinds 0 and 2 both return to the word list, from the back control and from the
                // completion page.
                owner.a.page = "words";
                owner.a.render();
            }
            case 1 -> {
                // A new round reshuffles in place and starts at the first card; the completion
                // page had already reset backSide.
                Collections.shuffle(owner.deck);
                owner.index = 0;
                owner.show();
            }
            case 2 -> {
                owner.a.page = "words";
                owner.a.render();
            }
            case 3 -> owner.flip(false);
            case 4 -> owner.stopGuide();
            case 5 -> {
                // Opens only while idle. suspend() freezes any animation and audio before the
                // chooser appears, and StudyUiConsumer kind 0 applies the choice.
                if (!owner.closed && !owner.busy) {
                    owner.suspend();
                    owner.a.chooseStudyMode(owner.mode, true, new StudyUiConsumer(owner, 0));
                }
            }
            case 6 -> {
                // Skipped if the page is closed, the guide is already up, or the completion page
                // is showing.
                if (owner.closed || owner.guiding || owner.index >= owner.deck.size()) return;
                owner.guiding = true;
                MainActivity a = owner.a;
                owner.guide = new GuideView(a);
                owner.guide.setClickable(true);
                owner.guide.setFocusable(true);
                owner.guide.setBackground(a.shape(586873075, 24));
                // Touching the overlay anywhere ends the demo at once.
                owner.guide.setOnClickListener(view -> owner.stopGuide());
                owner.stage.addView(owner.guide, new FrameLayout.LayoutParams(-1, -1));
                LinearLayout layout = a.column();
                layout.setGravity(Gravity.CENTER);
                layout.setBackground(a.shape(-1509133, 16));
                a.padding(layout, 18);
                UiIcon icon = new UiIcon(a, "hand", -16075378);
                owner.hand = icon;
                icon.iconSize = 36f;
                layout.addView(icon, new LinearLayout.LayoutParams(a.dp(48f), a.dp(48f)));
                owner.guideLabel = a.text("右滑 · 下一张", 15, -15523029);
                owner.guideLabel.setGravity(Gravity.CENTER);
                layout.addView(owner.guideLabel);
                // The bubble is at most a.dp(220f) wide and keeps a.dp(24f) clear inside the
                // stage's padding, which needs a laid-out stage.
                int width = Math.min(a.dp(220f), owner.stage.getWidth() - owner.stage.getPaddingLeft()
                        - owner.stage.getPaddingRight() - a.dp(24f));
                owner.guide.addView(layout, new FrameLayout.LayoutParams(width, -2, Gravity.CENTER));
                owner.guide.setContentDescription("手势引导：左滑上一张，右滑下一张。触碰跳过。");
                owner.guide.announceForAccessibility(owner.guide.getContentDescription());
                // First half of the demo: the hand swipes to the right.
                owner.hand.setTranslationX(-a.dp(42f));
                owner.hand.animate().translationX(a.dp(42f)).setDuration(ValueAnimator.areAnimatorsEnabled() ? 850 : 0).start();
                owner.guideStep = new StudyUiAction(owner, 8);
                // After 1250 ms the default branch runs the second half, and 1250 ms after that
                // kind 4 stops the guide, about 2.5 s in all.
                a.handler.postDelayed(owner.guideStep, 1250);
            }
            case 7 -> {
                // Makes sure the new card rests exactly in place at full opacity.
                owner.card.setTranslationX(0f);
                owner.card.setAlpha(1f);
                // Announces either the end of the round or the new card: in Chinese-first mode its
                // number and clue (or the no-definition text), otherwise the English word.
                owner.card.announceForAccessibility(owner.index >= owner.deck.size() ? "本轮完成"
                        : owner.chinese()
                        ? "第 " + (owner.index + 1) + " 张，"
                        + (owner.clue(owner.deck.get(owner.index)).isEmpty()
                        ? "暂无中文释义" : owner.clue(owner.deck.get(owner.index)))
                        : owner.deck.get(owner.index).word);
            }
            default -> {
                // Second half of the demo: the hand swipes back to the left.
                if (!owner.guiding || owner.closed) return;
                // The guard above covers a stop that lands between the two halves.
                owner.guideLabel.setText("左滑 · 上一张");
                owner.hand.animate().translationX(-owner.a.dp(42)).setDuration(ValueAnimator.areAnimatorsEnabled() ? 850 : 0).start();
                owner.guideStep = new StudyUiAction(owner, 4);
                owner.a.handler.postDelayed(owner.guideStep, 1250);
            }
        }
    }
}
