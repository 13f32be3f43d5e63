/*
 * Builds the decorative header blocks for the library and words screens from MainActivity's view
 * helpers. mascot() creates a fox illustration that accessibility services skip and tests find by
 * its tag. library() sizes its fox to the drawn width of the subtitle, shrinks it when the column
 * is narrower, and adds a round plus button whose label follows activity.libraryTab at build time.
 * words() pairs a fixed 80x90dp fox with an eyebrow and a tagline.
 */
package com.tellanex.english;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanex.english.recitation.R;

final class BrandHeader {
    static ImageView mascot(MainActivity activity, int drawable, String testTag) {
        ImageView art = new ImageView(activity);
        art.setImageResource(drawable);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setAdjustViewBounds(true);
        art.setTag(testTag);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return art;
    }

    static void library(MainActivity activity, LinearLayout parent) {
        LinearLayout block = activity.column();
        block.setPadding(activity.dp(20), activity.dp(10), activity.dp(12), activity.dp(18));
        LinearLayout row = activity.row();
        LinearLayout copy = activity.column();
        TextView subtitle = activity.text("把好文章，读进生活。", 14, -8682092);
        ImageView art = mascot(activity, R.drawable.fox_reading, "home-fox");
        // Pixel width of the subtitle as its paint draws it; the fox is sized to match.
        int width = Math.round(subtitle.getPaint().measureText(subtitle.getText().toString()));
        // Height over width of the drawable, e.g. 300x200 gives 0.667, so a 420 px width gets a
        // 280 px height.
        float ratio = (float) art.getDrawable().getIntrinsicHeight() / art.getDrawable().getIntrinsicWidth();
        copy.addView(art, new LinearLayout.LayoutParams(width, Math.round(width * ratio)));
        copy.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The fox never grows past the subtitle width but shrinks to a narrower column,
            // keeping its ratio; comparing with the current width stops repeated relayouts once it
            // fits.
            int allowed = Math.min(width, right - left);
            if (allowed > 0 && art.getLayoutParams().width != allowed) {
                art.setLayoutParams(new LinearLayout.LayoutParams(
                        allowed, Math.round(allowed * ratio)));
            }
        });
        activity.gap(copy, 6);
        copy.addView(subtitle);
        // Zero width with weight 1 lets the text column take all space left beside the 44dp
        // button.
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));

        UiIcon add = new UiIcon(activity, "plus", -1);
        // The label is fixed when the header is built, while the tap rechecks libraryTab and
        // either opens a new playlist editor (null) or adds an article.
        add.action(activity.libraryTab.equals("playlists") ? "创建播放列表" : "添加文章",
                () -> {
                    if (activity.libraryTab.equals("playlists")) activity.editPlaylist(null);
                    else activity.addArticle();
                });
        add.setBackground(EchoUi.primary(activity, 100));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                activity.dp(44), activity.dp(44));
        params.leftMargin = activity.dp(12);
        params.bottomMargin = activity.dp(20);
        row.addView(add, params);
        block.addView(row);
        parent.addView(block);
    }

    static void words(MainActivity activity, LinearLayout parent) {
        LinearLayout block = activity.row();
        block.setPadding(activity.dp(22), activity.dp(10), activity.dp(22), 0);
        LinearLayout copy = activity.column();
        copy.addView(EchoUi.eyebrow(activity, "ECHO WORDS"));
        activity.gap(copy, 24);
        copy.addView(activity.text("在语境里，记住单词。", 18, -8682092));
        // The copy column takes the remaining width; the fox keeps its fixed 80x90dp box with an
        // 8dp gap.
        block.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView art = mascot(activity, R.drawable.fox_words, "words-fox");
        LinearLayout.LayoutParams illustration = new LinearLayout.LayoutParams(
                activity.dp(80), activity.dp(90));
        illustration.leftMargin = activity.dp(8);
        block.addView(art, illustration);
        parent.addView(block);
    }
}
