package com.tellanex.english;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The library page: the brand header, the articles / playlists switch and, on the articles tab,
 * the article list. The maps hold the bound cards' views by article id, so refresh() follows job,
 * translation, playback and cover state without rebinding.
 */
final class HomeUi {
    final MainActivity a;
    final HashMap<String, TextView> metadata = new HashMap<>();
    final HashMap<String, String> summaries = new HashMap<>();
    final HashMap<String, UiIcon> indicators = new HashMap<>();
    final HashMap<String, ProgressBar> coverLoading = new HashMap<>();
    final HashMap<String, String> coverKeys = new HashMap<>();
    LibraryList list;

    HomeUi(MainActivity a) {
        this.a = a;
        a.homeUi = this;
        BrandHeader.library(a, a.content);
        LinearLayout tabs = a.row();
        for (String[] tab : new String[][] { { "articles", "文章" }, { "playlists", "播放列表" } }) {
            boolean chosen = tab[0].equals(a.libraryTab);
            TextView label = a.bold(tab[1], 15, chosen ? 0xFFFFFFFF : 0xFF267C70);
            label.setGravity(Gravity.CENTER);
            label.setBackground(a.shape(chosen ? 0xFF0AAB88 : 0xFFEDF7F3, 100));
            label.setOnClickListener(v -> { a.libraryTab = tab[0]; a.render(); });
            a.weights(tabs, label);
        }
        a.content.addView(tabs);
        a.gap(a.content, 14);
        if (a.libraryTab.equals("playlists")) PlaylistUi.library(a);
        else list = new LibraryList(this);
    }

    /** A card shows the running job's progress or translation, else its summary; the sound mark
     *  on the playing article and the spinner while its cover is generated. */
    void refresh() {
        PlaybackService service = PlaybackService.instance;
        String playing = service == null || service.article == null ? null : service.article.id;
        for (String id : metadata.keySet()) {
            String status = a.app.busy && id.equals(a.app.taskArticle) ? a.app.progress
                    : a.app.translations.pending(id) ? a.app.translations.status(id) : summaries.get(id);
            metadata.get(id).setText(status);
            metadata.get(id).setTextColor(status.equals(summaries.get(id)) ? 0xff7b8594 : 0xff0ab58e);
            indicators.get(id).setVisibility(id.equals(playing) ? View.VISIBLE : View.GONE);
            coverLoading.get(id).setVisibility(a.app.covers.pending.containsKey(coverKeys.get(id)) ? View.VISIBLE : View.GONE);
        }
    }

    /** The card's menu: edit, add to a playlist, delete after a confirm. */
    void more(LibraryHolder holder) {
        Article article = holder.article;
        PopupMenu menu = new PopupMenu(a, holder.more);
        menu.getMenu().add("编辑文章");
        menu.getMenu().add("加入播放列表");
        menu.getMenu().add("删除文章");
        menu.setOnMenuItemClickListener(item -> {
            String choice = item.getTitle().toString();
            if (choice.equals("编辑文章")) a.openEditor(article);
            else if (choice.equals("加入播放列表")) addToPlaylist(article);
            else a.confirmDelete(article);
            return true;
        });
        menu.show();
    }

    /** Appends the article to the chosen playlist. */
    void addToPlaylist(Article article) {
        List<Playlist> lists = a.app.store.playlists();
        if (lists.isEmpty()) { a.toast("还没有播放列表，请先在播放列表页创建"); return; }
        String[] names = new String[lists.size()];
        for (int i = 0; i < names.length; i++) names[i] = lists.get(i).name;
        new AlertDialog.Builder(a).setTitle("加入播放列表").setItems(names, (d, which) -> {
            Playlist playlist = lists.get(which);
            ArrayList<String> ids = new ArrayList<>(playlist.articleIds);
            if (!ids.contains(article.id)) ids.add(article.id);
            try {
                a.app.store.savePlaylist(playlist.id, playlist.name, ids);
                PlaybackService service = PlaybackService.instance;
                if (service != null) service.reconcilePlaylist();
                a.toast("已加入播放列表");
            } catch (Exception e) { a.message("未能加入播放列表", CloudClient.error(e)); }
        }).show();
    }

    /** The empty library's sample: stored, queued for translation and opened in the reader. */
    void sample() {
        Article article = a.app.store.insert("A Morning Walk", "Every morning, Lina walks to the small park near her home. "
                + "She likes the quiet air and the birds in the trees. Today she sees an old friend on a bench. "
                + "They talk about books, music and their plans for the summer. Lina smiles. "
                + "A short walk can make a whole day brighter.");
        a.app.translations.enqueue(article.id);
        a.articleId = article.id;
        a.readerPlaylistId = "";
        a.page = "reader";
        a.render();
    }
}
