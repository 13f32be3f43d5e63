/*
 * Runs a flashcard review of the saved words. The constructor builds a deduplicated deck, shuffled
 * on a fresh start or restored from a Bundle; build() lays out the page, and show() redraws the
 * card for the current index and side. Taps flip the card through flip(), and swipes or
 * accessibility scroll actions change cards through move(). Both run through animate(), which
 * pairs the busy flag with a generation counter so that only the newest animation finishes.
 * suspend() and stopGuide() reset the shared animation and guide state, and save() writes the keys
 * the constructor reads back.
 */
package com.tellanex.english;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellanex.english.recitation.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudyUi {
    public final MainActivity a;
    public final SharedPreferences prefs;
    public final ArrayList<SavedWord> deck = new ArrayList<>();
    /**
     * Ranges over 0..deck.size(); the value deck.size() shows the completion page instead of a
     * word.
     */
    public int index;
    public String mode;
    /**
     * backSide selects the detail face; guiding is true while the gesture overlay is on the stage.
     */
    public boolean backSide, guiding;

    public FrameLayout stage;
    public Card card;
    public TextView count;
    public ProgressBar progress;
    public Button modeButton;
    public UiIcon hand;
    public GuideView guide;
    public TextView guideLabel;
    public Runnable guideStep;
    public ValueAnimator motion;
    public WordDialog detail;
    /**
     * Incremented before each animation and by suspend(); an animator whose token no longer
     * matches has its updates and finish ignored.
     */
    public int generation;
    /**
     * closed silences animations and callbacks; busy blocks flips, moves and card touches until
     * the current generation's animation finishes.
     */
    public boolean closed, busy;

    public StudyUi(MainActivity a, Bundle state) {
        this.a = a;
        prefs = a.getSharedPreferences("study_ui", MainActivity.MODE_PRIVATE);
        String fallback = prefs.getString("mode", "en");
        // A mode saved in the Bundle wins over the stored preference, which itself defaults to
        // "en".
        mode = state == null ? fallback : state.getString("mode", fallback);
        ArrayList<SavedWord> words = merge(a.app.store.savedWords());
        if (state != null) {
            ArrayList<String> keys = state.getStringArrayList("order");
            HashMap<String, SavedWord> byKey = new HashMap<>();
            for (SavedWord word : words) byKey.put(word.storageKey, word);
            // Remembers which word the saved index pointed at, so the position can follow that
            // word if others were removed; an index past the saved order (the completion page)
            // yields no word.
            String current = keys == null || state.getInt("index") >= keys.size() ? null : keys.get(state.getInt("index"));
            // Rebuilds the saved order from words still stored; removing from byKey adds each word
            // at most once even if a key repeats, and keys with no word are skipped.
            if (keys != null) for (String key : keys) {
                SavedWord word = byKey.remove(key);
                if (word != null) deck.add(word);
            }
            // Without a saved order, the merged list is used in store order, unshuffled.
            if (keys == null) deck.addAll(words);
            // A completed round stays complete; otherwise the saved index is clamped to the last
            // card, or to 0 for an empty deck.
            index = state.getBoolean("complete") ? deck.size() : Math.min(state.getInt("index"), Math.max(0, deck.size() - 1));
            // Example: order [A, B, C] at index 1 names B; if A was deleted the deck is [B, C],
            // the clamp gives 1, and this search moves index to 0 so B is still shown.
            if (current != null) for (int i = 0; i < deck.size(); i++) if (deck.get(i).storageKey.equals(current)) { index = i; break; }
            // The back face is restored only on a real card, never on the completion page.
            backSide = state.getBoolean("back") && index < deck.size();
        } else {
            deck.addAll(words);
            Collections.shuffle(deck);
        }
    }

    /**
     * Builds a one-line clue from a lookup JSON string. Each lexeme contributes either its
     * abbreviation and summaryZh, when EchoUi.is(root) holds, or its labelled part of speech and
     * first sense's definitionZh. Lexemes lacking that text are skipped, and the pieces are joined
     * with a full-width semicolon. A JSONException anywhere gives an empty result, including a
     * lexeme without a senses array in either branch. So does a root for which EchoUi.hasEntry is
     * false.
     */
    public static String chineseClue(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (EchoUi.hasEntry(root)) {
                JSONObject entry = root.optJSONObject("entry");
                if (entry == null) return "";
                JSONArray lexemes = entry.getJSONArray("lexemes");
                ArrayList<String> parts = new ArrayList<>();
                for (int i = 0; i < lexemes.length(); i++) {
                    JSONObject lexeme = lexemes.getJSONObject(i);
                    JSONArray senses = lexeme.getJSONArray("senses");
                    if (EchoUi.is(root)) {
                        if (lexeme.optString("summaryZh").isEmpty()) continue;
                        parts.add(lexeme.optString("abbreviation") + " " + lexeme.optString("summaryZh"));
                    } else {
                        if (senses.length() <= 0) continue;
                        parts.add(EchoUi.label(lexeme.getString("partOfSpeech")) + "："
                                + senses.getJSONObject(0).getString("definitionZh"));
                    }
                }
                return String.join("；", parts);
            }
        } catch (JSONException e) {}
        return "";
    }

    // Keeps one word per storage key, preferring an entry that has content.
    public static ArrayList<SavedWord> merge(ArrayList<SavedWord> words) {
        LinkedHashMap<String, SavedWord> byKey = new LinkedHashMap<>();
        for (SavedWord word : words) {
            SavedWord kept = byKey.get(word.storageKey);
            // A later duplicate replaces the kept entry only when the kept one is empty and the
            // new one has content; put on an existing key keeps its first position. Example:
            // [A(empty), B, A(text)] gives [A(text), B].
            if (kept != null && (!kept.content.isEmpty() || word.content.isEmpty())) continue;
            byKey.put(word.storageKey, word);
        }
        return new ArrayList<>(byKey.values());
    }

    // Runs a 0..1 animation that is ignored once a newer generation has started.
    public void animate(int token, int duration, Consumer<Float> update, Runnable finish) {
        // Callers bump generation before calling this, so the cancelled animator's end callback
        // sees a stale token and skips its finish and busy reset.
        card.animate().cancel();
        if (motion != null) motion.cancel();
        motion = ValueAnimator.ofFloat(0f, 1f);
        // With animations disabled the duration is 0, so the update runs at the end value and
        // finish follows at once.
        motion.setDuration(ValueAnimator.areAnimatorsEnabled() ? duration : 0);
        motion.addUpdateListener(animator -> {
            if (!closed && token == generation) update.accept((Float) animator.getAnimatedValue());
        });
        motion.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // A stale or closed run leaves busy untouched, because whatever bumped the
                // generation (a newer animation or suspend) now owns it.
                if (!closed && token == generation) {
                    finish.run();
                    busy = false;
                    motion = null;
                }
            }
        });
        motion.start();
    }

    public boolean chinese() {
        // Any other mode, including null, counts as English-first.
        return "zh".equals(mode);
    }

    /**
     * Any failure of the lookup or its conversion yields an empty clue, which the front face
     * replaces with a fallback message.
     */
    public String clue(SavedWord word) {
        try {
            return chineseClue(EchoUi.lookup(a, word.word).toString());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns to the detail face when toBack is true, otherwise to the front. Ignored while closed
     * or mid-animation, on the completion page, or when the card already shows the requested side.
     */
    public void flip(boolean toBack) {
        if (closed || busy || index >= deck.size() || backSide == toBack) return;
        // Any interaction ends the gesture guide, which also records it as seen.
        stopGuide();
        busy = true;
        int token = ++generation;
        if (detail != null) detail.stopAudio();
        // A one-element array lets the lambda remember that the face swap has already happened.
        boolean[] swapped = {false};
        animate(token, 500, value -> {
            // The face is swapped halfway through the turn.
            if (value >= .5f && !swapped[0]) {
                swapped[0] = true;
                backSide = toBack;
                show();
            }
            // The first half rotates from 0 to 90 degrees; after the swap the new face runs from
            // -90 back to 0, so it is never seen mirrored. Example: value 0.75 after the swap
            // gives -45.
            card.setRotationY(swapped[0] ? (1f - value) * -180f : 180f * value);
        }, new StudyUiTask(this, toBack, 0));
    }

    /**
     * Steps through the deck with a slide and fade; target deck.size() is allowed and shows the
     * completion page.
     */
    public void move(int step) {
        if (closed || busy || deck.isEmpty()) return;
        stopGuide();
        int target = index + step;
        // Past either end the dragged card springs back, and a spoken message says that the first
        // card or the end of the round was reached.
        if (target < 0 || target > deck.size()) {
            settle();
            card.announceForAccessibility(target < 0 ? "已经是第一张" : "本轮已完成");
            return;
        }
        busy = true;
        int token = ++generation;
        if (detail != null) detail.stopAudio();
        boolean[] swapped = {false};
        // The slide starts from wherever a drag left the card.
        float startX = card.getTranslationX();
        animate(token, 400, value -> {
            // The card flies out, the next one is shown and slides in from the other side.
            if (value >= .5f && !swapped[0]) {
                swapped[0] = true;
                index = target;
                backSide = false;
                show();
            }
            card.setRotation(0f);
            // Before the swap the card reaches one stage width in the step's direction at value
            // 0.5; e.g. width 1000, step 1, startX 200 gives 200 + 0.25 * 1600 = 600 at value
            // 0.25. After the swap the new card starts a.dp(36f) on the opposite side and slides
            // to 0.
            card.setTranslationX(swapped[0] ? (1f - value) * (a.dp(36f) * -step * 2)
                    : startX + value * ((stage.getWidth() * step - startX) * 2f));
            // Alpha falls from 1 to 0 over the first half and rises from 0 to 1 over the second.
            card.setAlpha(swapped[0] ? value * 2f - 1f : 1f - value * 2f);
        }, new StudyUiAction(this, 7));
    }

    /**
     * Captures the deck order as storage keys, plus index, completion, side and mode: the keys the
     * constructor restores from.
     */
    public Bundle save() {
        Bundle out = new Bundle();
        ArrayList<String> keys = new ArrayList<>();
        for (SavedWord word : deck) keys.add(word.storageKey);
        out.putStringArrayList("order", keys);
        out.putInt("index", index);
        out.putBoolean("complete", index >= deck.size());
        out.putBoolean("back", backSide);
        out.putString("mode", mode);
        out.putBoolean("resume", false);
        out.putLong("revision", 0L);
        return out;
    }

    /**
     * Builds the page into a.content: back control, count and mode button, progress, then the card
     * stage. The gesture guide starts once, after the stage has its size.
     */
    public void build() {
        LinearLayout bar = a.row();
        UiIcon back = new UiIcon(a, "back", -15523029);
        back.action("返回单词本", new StudyUiAction(this, 0));
        bar.addView(back, new LinearLayout.LayoutParams(a.dp(48f), a.dp(48f)));
        count = a.bold("", 15, -15523029);
        count.setGravity(Gravity.CENTER);
        bar.addView(count, new LinearLayout.LayoutParams(0, -2, 1f));
        modeButton = a.button((chinese() ? "中文 → 英文" : "英文 → 中文") + " ▾", false, new StudyUiAction(this, 5));
        bar.addView(modeButton, new LinearLayout.LayoutParams(-2, a.dp(44f)));
        a.content.addView(bar);
        progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(deck.size());
        a.content.addView(progress, new LinearLayout.LayoutParams(-1, a.dp(16f)));
        stage = new FrameLayout(a);
        a.padding(stage, 6);
        card = new Card();
        card.setBackground(a.shape(-1, 24));
        stage.addView(card, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 lets the stage take whatever space the content layout has left.
        a.content.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
        show();
        // Posting defers the guide until the stage is laid out, because the overlay's width is
        // computed from the stage's width. Once stopGuide has stored gestures_seen, the guide is
        // skipped on later builds.
        if (!prefs.getBoolean("gestures_seen", false)) stage.post(new StudyUiAction(this, 6));
    }

    public void settle() {
        // Springs a dragged card back to rest over 160 ms, or instantly when animations are
        // disabled.
        card.animate().translationX(0f).rotation(0f).setDuration(ValueAnimator.areAnimatorsEnabled() ? 160 : 0).start();
    }

    /**
     * Rebuilds the card for the current index and side, so it must run after index, backSide or
     * mode changes; callers keep index within 0..deck.size().
     */
    public void show() {
        // An open detail face is torn down first: it is marked destroying, its dialog is dismissed
        // and closed, and detail is cleared so later flips and moves no longer stop its audio.
        if (detail != null) {
            detail.destroying = true;
            Dialog dialog = detail.dialog;
            if (dialog != null) dialog.dismiss();
            detail.close();
            detail = null;
        }
        // Clears any transform left by a drag or a half-finished animation; during an animation
        // the update callback reapplies its own values right after.
        card.removeAllViews();
        card.setTranslationX(0f);
        card.setRotation(0f);
        card.setRotationY(0f);
        card.setAlpha(1f);
        // The count is capped at the deck size so the completion page reads as full; e.g. 5 words
        // at index 5 gives "5 / 5".
        count.setText(deck.isEmpty() ? "0 / 0" : Math.min(index + 1, deck.size()) + " / " + deck.size());
        progress.setProgress(deck.isEmpty() ? 0 : Math.min(index + 1, deck.size()));
        if (index >= deck.size()) {
            // The completion page has no back side, so a restarted round begins on the front.
            backSide = false;
            LinearLayout layout = a.column();
            a.padding(layout, 24);
            layout.setGravity(Gravity.CENTER);
            layout.addView(a.bold(deck.isEmpty() ? "还没有收藏单词" : "本轮完成", 26, -15523029));
            a.gap(layout, 16);
            if (!deck.isEmpty()) {
                layout.addView(a.text("这一轮，你看过了 " + deck.size() + " 个单词。", 15, -8682092));
                a.gap(layout, 24);
                a.addButton(layout, "再背一轮", true, new StudyUiAction(this, 1));
            }
            a.gap(layout, 12);
            a.addButton(layout, "返回单词本", false, new StudyUiAction(this, 2));
            card.addView(layout, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        SavedWord word = deck.get(index);
        if (!backSide) {
            LinearLayout layout = a.column();
            a.padding(layout, 22);
            layout.setGravity(Gravity.CENTER);
            layout.setFocusable(true);
            // In Chinese-first mode the front shows the clue and the back reveals the word;
            // otherwise the front shows the English word.
            String text = chinese() ? clue(word) : word.word;
            boolean empty = text.isEmpty();
            if (empty) text = "暂无中文释义";
            TextView view = a.text(text, chinese() ? 30 : 48, -15523029);
            view.setGravity(Gravity.CENTER);
            view.setMaxLines(chinese() ? 7 : 3);
            // The text shrinks in 1 sp steps within these bounds to fit the fixed height and line
            // limit.
            view.setAutoSizeTextTypeUniformWithConfiguration(chinese() ? 18 : 22, chinese() ? 30 : 48, 1, TypedValue.COMPLEX_UNIT_SP);
            view.setTypeface(a.getResources()
                    .getFont(chinese() ? R.font.source_han_sans_cn_regular : R.font.inter_semibold));
            layout.addView(view, new LinearLayout.LayoutParams(-1, a.dp(chinese() ? 210f : 100f)));
            a.gap(layout, 12);
            TextView hint = a.text(empty ? "此词独立释义尚未编写"
                    : chinese() ? "点击卡片，揭晓单词" : "点击卡片，查看释义", 13, -8682092);
            hint.setGravity(Gravity.CENTER);
            layout.addView(hint);
            layout.setContentDescription(chinese() ? "揭晓单词：" + text : "翻看释义：" + word.word);
            // Tapping the front flips the card to the detail face.
            layout.setOnClickListener(clicked -> flip(true));
            card.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ViewGroup column = a.column();
            LinearLayout header = a.row();
            header.setPadding(a.dp(22f), a.dp(6f), a.dp(8f), 0);
            header.addView(a.text("单词详情", 12, -8682092), new LinearLayout.LayoutParams(0, -2, 1f));
            UiIcon icon = new UiIcon(a, "flip", -16075378);
            icon.action(chinese() ? "翻回中文面" : "翻回英文面", new StudyUiAction(this, 3));
            header.addView(icon, new LinearLayout.LayoutParams(a.dp(48f), a.dp(48f)));
            column.addView(header);
            // The back face embeds a WordDialog's scroll view, stores the dialog in a.wordDialog,
            // and only after adding the view pushes the word, sentence and source article.
            WordDialog dialog = new WordDialog(a, true, false);
            detail = dialog;
            a.wordDialog = dialog;
            column.addView(dialog.scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            card.addView(column, new FrameLayout.LayoutParams(-1, -1));
            detail.push(word.word, word.sentence, word.articleId, word.articleTitle, "");
        }
        // Only word faces reach this line; the completion page returned above.
        card.setContentDescription("单词卡片 " + (index + 1) + " / " + deck.size());
    }

    /**
     * Freezes the card mid-interaction. Bumping generation makes the running animator's end
     * callback stale when it is cancelled, so busy is cleared here instead. The guide, every card
     * transform and any detail audio are also stopped or reset.
     */
    public void suspend() {
        stopGuide();
        generation++;
        busy = false;
        if (motion != null) { motion.cancel(); motion = null; }
        card.animate().cancel();
        card.setTranslationX(0f);
        card.setRotation(0f);
        card.setRotationY(0f);
        card.setAlpha(1f);
        if (detail != null) detail.stopAudio();
    }

    /**
     * Ends the gesture demo once per start and records it in preferences so that build() does not
     * post it again. Removes the pending demo step, the hand animation and the overlay, and
     * returns the card to rest.
     */
    public void stopGuide() {
        if (!guiding) return;
        guiding = false;
        prefs.edit().putBoolean("gestures_seen", true).apply();
        if (guideStep != null) a.handler.removeCallbacks(guideStep);
        if (hand != null) hand.animate().cancel();
        if (guide != null) {
            stage.removeView(guide);
            guide = null;
        }
        card.animate().cancel();
        card.setTranslationX(0f);
        card.setRotation(0f);
    }

    /**
     * Turns horizontal drags into deck moves, lets vertical drags through to its content, and
     * offers next and previous as accessibility scroll actions.
     */
    public final class Card extends FrameLayout {
        /**
         * Movement under this distance is not yet treated as a gesture.
         */
        public final int slop = ViewConfiguration.get(a).getScaledTouchSlop();
        public float downX, downY;
        public boolean dragging, vertical;

        public Card() { super(a); }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "下一张（右滑）"));
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "上一张（左滑）"));
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { move(1); return true; }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { move(-1); return true; }
            return super.performAccessibilityAction(action, arguments);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            // Always passes false, so a child that asks for exclusive touches cannot stop the card
            // from intercepting a horizontal swipe.
            super.requestDisallowInterceptTouchEvent(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // During an animation every touch is taken from the children and then dropped in
            // onTouchEvent.
            if (busy) return true;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates keep the deltas correct while the card itself is being
                // translated.
                downX = event.getRawX(); downY = event.getRawY(); dragging = false; vertical = false;
            }
            // Once a gesture is judged vertical it belongs to the children until the next down.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE || vertical) return false;
            float x = event.getRawX() - downX, y = event.getRawY() - downY;
            if (Math.abs(y) > slop && Math.abs(y) > Math.abs(x)) { vertical = true; return false; }
            // A horizontal swipe needs more than slop and over 1.35 times the vertical distance;
            // e.g. slop 16, dx 30, dy 20 intercepts (30 > 27), while dy 25 does not yet (30 <=
            // 33.75).
            if (Math.abs(x) <= slop || Math.abs(x) <= Math.abs(y) * 1.35f) return false;
            dragging = true;
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (busy) return true;
            // Without a drag, a lift counts as a tap and the event falls through to the default
            // handling.
            if (!dragging) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return super.onTouchEvent(event);
            }
            float x = event.getRawX() - downX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE -> {
                    // The card trails the finger at 70% and tilts up to 3 degrees on a full-width
                    // drag.
                    setTranslationX(x * .7f);
                    setRotation(x / getWidth() * 3f);
                }
                case MotionEvent.ACTION_UP -> {
                    dragging = false;
                    // A drag farther than max(a.dp(64), 20% of the width) changes cards: right
                    // goes to the next card, left to the previous one. Example: width 1000 gives
                    // 200, so dx 250 goes forward and dx 150 springs back.
                    if (Math.abs(x) > Math.max(a.dp(64), getWidth() * .2f)) move(x > 0 ? 1 : -1);
                    else settle();
                }
                // A cancelled gesture always springs back without moving.
                case MotionEvent.ACTION_CANCEL -> { dragging = false; settle(); }
            }
            return true;
        }
    }
}
