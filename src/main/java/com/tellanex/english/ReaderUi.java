/*
 * Builds and updates the reading screen for one article. build() moves the activity's content into
 * a reader scroll view, adds one SentenceRow per sentence and the playback controls, then calls
 * refresh(). State is shared with the PlaybackService's static instance and flags and with
 * MainActivity's readerStartId and readerStart. mine() limits player actions to a service that is
 * reading this article. refresh() reconciles rows, status and controls with the store, the
 * translation queue and the player, so it needs the views build() creates.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader page: one row per sentence in a ReaderScrollView under the ReaderViewport, the
 * translation status, and the playback controls. The current sentence (the one playing, else the
 * chosen start) is dark, shows its recite icon and is scrolled into the viewport's focus band.
 */
final class ReaderUi {
    final MainActivity a;
    final Article article;
    final List<SentenceRow> rows = new ArrayList<>();
    ReaderViewport viewport;
    ReaderScrollView scroll;
    TextView translation, state;
    UiIcon play, stop, next, repeat, alarm, language;
    /**
     * -1 means no row is highlighted yet. highlight() compares against it and skips recolouring a
     * previous row while it is -1.
     */
    int current = -1;

    ReaderUi(MainActivity a, Article article) {
        this.a = a;
        this.article = article;
    }

    void build() {
        LinearLayout bar = a.row();
        bar.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        icon(bar, "back", "返回", a::onBackPressed);
        TextView eyebrow = EchoUi.eyebrow(a, "ECHO READER");
        eyebrow.setGravity(Gravity.CENTER);
        bar.addView(eyebrow, new LinearLayout.LayoutParams(0, -2, 1));
        // The icon is created without an action and given one afterwards, because the menu lambda
        // needs the icon itself as the popup anchor.
        UiIcon more = icon(bar, "more", "文章操作", null);
        more.action("文章操作", () -> menu(more));
        a.root.addView(bar, 0);
        // The page scrolls in a ReaderScrollView inside the viewport instead of the plain scroll.
        int at = a.root.indexOfChild(a.scroll);
        // The index is taken before removal so the viewport takes the scroll's old place. The
        // content is detached from the old scroll before being added to the new one, since a view
        // can have only one parent.
        a.root.removeView(a.scroll);
        a.scroll.removeView(a.content);
        viewport = new ReaderViewport(a);
        scroll = new ReaderScrollView(a);
        scroll.addView(a.content);
        viewport.addView(scroll);
        // Height 0 with weight 1 makes the viewport fill the space left between the bars.
        a.root.addView(viewport, at, new LinearLayout.LayoutParams(-1, 0, 1));
        // Code that later uses a.scroll gets the reader scroll view.
        a.scroll = scroll;
        a.content.addView(a.bold(article.title, 26, 0xFF13232B));
        translation = a.text("", 14, 0xFF0AB58E);
        translation.setOnClickListener(v -> retry());
        a.content.addView(translation);
        for (Sentence s : article.sentences) {
            // Each row captures its own sentence, so its word lookups and recite icon act on that
            // sentence.
            SentenceRow row = new SentenceRow(a, s.en, s.zh, word -> lookup(word, s), () -> recite(s));
            row.setOnClickListener(v -> choose(s.index));
            rows.add(row);
            a.content.addView(row);
        }
        state = a.text("", 13, 0xFF7B8594);
        state.setGravity(Gravity.CENTER);
        a.bottom.addView(state);
        LinearLayout controls = a.row();
        controls.setGravity(Gravity.CENTER);
        play = icon(controls, "play", "播放", this::toggle);
        stop = icon(controls, "stop", "停止", () -> { if (mine() != null) mine().finish(); });
        next = icon(controls, "next", "下一句", () -> { if (mine() != null) mine().next(); });
        // The repeat flag is static on PlaybackService, so it can be toggled before playback
        // starts.
        repeat = icon(controls, "repeat", "单篇循环", () -> { PlaybackService.repeat = !PlaybackService.repeat; refresh(); });
        alarm = icon(controls, "alarm", "定时关闭", this::timer);
        language = icon(controls, "language", "中英双语", () -> {
            // While this article plays, the service switches the language itself; otherwise only
            // the static flag flips, for the next start.
            if (mine() != null) mine().language(); else PlaybackService.chinese = !PlaybackService.chinese;
            refresh();
        });
        a.bottom.addView(controls);
        // Sentences written by hand are translated automatically when first read.
        if (article.translated() < article.sentences.size() && !a.app.translations.pending(article.id)
                && a.app.translations.error(article.id).isEmpty()) a.app.translations.enqueue(article.id);
        refresh();
    }

    UiIcon icon(LinearLayout parent, String kind, String label, Runnable action) {
        UiIcon icon = new UiIcon(a, kind, 0xFF13232B);
        if (action != null) icon.action(label, action);
        parent.addView(icon, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        return icon;
    }

    /** The service while it reads this article, else null. */
    PlaybackService mine() {
        PlaybackService p = PlaybackService.instance;
        return p != null && p.article != null && p.article.id.equals(article.id) ? p : null;
    }

    void toggle() {
        PlaybackService p = mine();
        // With no service for this article, playback starts at the highlighted row; Math.max turns
        // the initial -1 into 0.
        if (p == null) PlaybackService.start(a, article.id, a.readerPlaylistId, Math.max(0, current));
        else if (p.wanted) p.pause();
        else p.resume();
    }

    void choose(int index) {
        // The start is stored on the activity with the article id. refresh() uses it only while
        // readerStartId matches this article.
        a.readerStartId = article.id;
        a.readerStart = index;
        if (mine() != null) mine().jump(index);
        refresh();
    }

    void timer() {
        PlaybackService p = mine();
        if (p == null) { a.toast("开始播放后可设置定时关闭"); return; }
        // The minutes line up with the labels by index; "不定时" passes 0.
        int[] minutes = { 0, 15, 30, 60 };
        new AlertDialog.Builder(a).setTitle("定时关闭").setItems(new String[] { "不定时", "15 分钟", "30 分钟", "60 分钟" },
                (d, which) -> p.sleep(minutes[which])).show();
    }

    void retry() {
        // A tap while a request is pending does nothing. When requireLogin returns false the
        // request runs at once; otherwise it is handed to requireLogin.
        if (a.app.translations.pending(article.id)) return;
        Runnable request = () -> a.app.translations.request(article.id);
        if (!a.requireLogin(request)) request.run();
    }

    void lookup(String word, Sentence s) {
        // Each lookup creates a new dialog and stores it on the activity.
        a.wordDialog = new WordDialog(a, false, false);
        a.wordDialog.show(word, s.en, article.id, article.title);
    }

    void recite(Sentence s) {
        a.pronunciation = new PronunciationDialog(a, s.en, s.zh, false);
        a.pronunciation.show();
    }

    void menu(View anchor) {
        PopupMenu menu = new PopupMenu(a, anchor);
        menu.getMenu().add("编辑文章").setOnMenuItemClickListener(item -> { a.openEditor(article); return true; });
        menu.getMenu().add("课文问答").setOnMenuItemClickListener(item -> {
            a.lessonQa = new LessonQaDialog(a, article);
            a.lessonQa.show();
            return true;
        });
        menu.getMenu().add("删除文章").setOnMenuItemClickListener(item -> { a.confirmDelete(article); return true; });
        menu.show();
    }

    /** Follows the store (Chinese lines as they are translated), the translation state and the player. */
    void refresh() {
        PlaybackService p = PlaybackService.instance;
        // In playlist context the reader follows the service to the next article of the list.
        if (p != null && p.article != null && !a.readerPlaylistId.isEmpty() && a.readerPlaylistId.equals(p.playlistId)
                && !p.article.id.equals(article.id)) { a.articleId = p.article.id; a.render(); return; }
        Article stored = a.app.store.get(article.id);
        // Stops at the shorter of the row list and the stored sentence list, and is skipped if the
        // article is no longer stored. An empty Chinese line hides both its text and its gap.
        for (int i = 0; stored != null && i < rows.size() && i < stored.sentences.size(); i++) {
            String zh = stored.sentences.get(i).zh;
            article.sentences.get(i).zh = zh;
            rows.get(i).zh.setText(zh);
            rows.get(i).zh.setVisibility(zh.isEmpty() ? View.GONE : View.VISIBLE);
            rows.get(i).gap.setVisibility(zh.isEmpty() ? View.GONE : View.VISIBLE);
        }
        String status = a.app.translations.status(article.id);
        translation.setText(status);
        translation.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        p = mine();
        // The highlighted row is the service's sentence, else the chosen start for this article,
        // else the first row.
        highlight(p != null ? p.sentence : article.id.equals(a.readerStartId) ? a.readerStart : 0);
        play.kind(p != null && p.wanted ? "pause" : "play");
        play.setContentDescription(p != null && p.wanted ? "暂停" : "播放");
        state.setText(p == null ? "" : !p.status.isEmpty() ? p.status
                : p.deadline > 0 ? "定时关闭 · 剩余 " + (p.remaining() + 59_999) / 60_000 + " 分钟" : "");
        tint(repeat, PlaybackService.repeat);
        tint(language, PlaybackService.chinese);
        tint(alarm, p != null && p.deadline > 0);
        // Stop and next are dimmed when this article is not playing.
        stop.setAlpha(p == null ? .35f : 1);
        next.setAlpha(p == null ? .35f : 1);
    }

    void tint(UiIcon icon, boolean on) {
        icon.color = on ? 0xFF0AB58E : 0xFF7B8594;
        icon.invalidate();
    }

    void highlight(int index) {
        // Repeating the current index or passing one past the last row does nothing.
        if (index == current || index >= rows.size()) return;
        if (current >= 0) {
            rows.get(current).en.setTextColor(0xFF969B9A);
            rows.get(current).speak.setVisibility(View.INVISIBLE);
        }
        current = index;
        SentenceRow row = rows.get(index);
        row.en.setTextColor(0xFF13232B);
        row.speak.setVisibility(View.VISIBLE);
        // Posting waits for layout, so getTop() is valid. The row's top is brought to the top of
        // the focus band, clamped at 0.
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, row.getTop() - (int) viewport.focus.top)));
    }
}
