/*
 * Carries one of four posted continuations, chosen by kind. Kind 0 plays a downloaded file for
 * OxfordAudio, 1 reads a stored article for a library card and posts a MasteredSyncTask, 2 shows a
 * toast for a word entry, and any other value marks a wordbook list as failed to load. Kind 0,
 * kind 2 and the default do nothing once the target's counter has moved past the stored
 * generation; kind 1 still posts, with no article.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.io.IOException;

public final class OxfordAudioTask implements Runnable {
    public final int kind;
    public final int generation;
    public final Object target;
    public final Object value;

    public OxfordAudioTask(WordDialog dialog, WordEntry entry, int generation) {
        this.kind = 2;
        this.target = dialog;
        value = entry;
        this.generation = generation;
    }

    public OxfordAudioTask(Object target, int generation, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.value = value;
    }

    @Override
    public void run() { switch (kind) { case 0:
        File file = (File) value;
        OxfordAudio audio = (OxfordAudio) target;
        if (generation != audio.generation || audio.closed
                || !audio.dialog.alive()) return;
        // The download has finished, so its task and client are dropped before a later stop could
        // cancel them.
        audio.pending = null;
        audio.request = null;
        try {
            // A missing AudioManager and denied focus both reach the catch and end as a playback
            // error.
            if (audio.manager == null || audio.manager.requestAudioFocus(
                    audio.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new IOException();
            }
            // held is set before the player exists, so stop gives focus back even if the setup
            // below fails.
            audio.held = true;
            MediaPlayer created = new MediaPlayer();
            // The player is stored before its listeners are set, because each listener acts only
            // when audio.player is this instance.
            audio.player = created;
            created.setAudioAttributes(WordDialog.attributes());
            created.setDataSource(file.getAbsolutePath());
            created.setOnPreparedListener(new OxfordAudioPreparedListener(
                    audio, generation));
            created.setOnCompletionListener(
                    new OxfordAudioCompletionListener(audio));
            created.setOnErrorListener(new OxfordAudioErrorListener(audio));
            audio.dialog.audioStatus.setVisibility(View.GONE);
            created.prepareAsync();
        } catch (Exception ignored) {
            audio.error("录音暂时无法播放");
        }
        return; case 1:
        LibraryHolder holder = (LibraryHolder) target;
        LibraryList list = holder.library;
        String articleId = (String) value;
        int cardGeneration = generation;
        String status = null;
        Article article = null;
        try {
            if (list.current()
                    && cardGeneration == holder.generation) {
                article = list.a.app.store.get(articleId);
                if (article != null) {
                    status = article.sentences.size() + " 句 · 本地文章";
                }
            }
        } catch (Exception ignored) {
        }
        final Article ready = article;
        final String note = status;
        // The card update is posted even when no article was read, in which case both article and
        // status are null.
        list.a.handler.post(new MasteredSyncTask(
                holder, cardGeneration, ready, note));
        return; case 2:
        WordDialog dialog = (WordDialog) target;
        // The toast appears only if the dialog still shows the same entry and
        // originalNavigationGeneration still equals the stored generation.
        if (dialog.alive()
                && dialog.current() == (WordEntry) value
                && generation == dialog.originalNavigationGeneration) {
            dialog.activity.toast("本地牛津词典未提供此链接内容");
        }
        return; default:
        WordbookUi ui = (WordbookUi) target;
        AlertDialog loading = (AlertDialog) value;
        // Only a loading dialog that is still the current list dialog of this open is switched to
        // the failure text.
        if (ui.alive()
                && generation == ui.openGeneration
                && ui.listDialog == loading) {
            ui.indexLoading = false;
            EchoUi.busy(ui.stats, false);
            ui.stats.setText("单词列表加载失败，请返回后重试");
        }
        return; } }
}
