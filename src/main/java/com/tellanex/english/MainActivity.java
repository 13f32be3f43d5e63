/*
 * Hosts every page of the app in one activity. The current page and its context live in plain
 * fields, and render() rebuilds the whole view tree from them whenever the page changes.
 * Navigation sets page and context such as articleId or readerPlaylistId, then calls render().
 * render() first calls leavePage(), so scroll positions, drafts and study state are kept before
 * the old views are thrown away. The same fields go through the instance-state bundle, so a
 * recreated activity renders the same page. App-wide changes arrive through listener, which calls
 * refreshState() to update the live page without a rebuild.
 */
package com.tellanex.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The single screen behind the consent gate. Pages are built in code into root: an optional top
 * bar, the scrolling content, the bottom bar and, on the three top pages, the tab bar.
 */
public final class MainActivity extends Activity {
    /**
     * These pages show the tab bar. Back on one of them goes to the library, and Back on the
     * library leaves the activity.
     */
    static final List<String> TOP_PAGES = Arrays.asList("library", "words", "settings");
    /**
     * Runs the delayed focus step of the word search and posts logout results back to the main
     * thread. onDestroy drops every pending callback on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove the same instance from app.listeners. A new method
     * reference would be a different object and would not match.
     */
    final Runnable listener = this::refreshState;
    LumaApp app;
    LinearLayout root;
    ScrollView scroll;
    LinearLayout content;
    LinearLayout bottom;
    /**
     * The key of the page being shown. render() resets any unknown key to "library".
     */
    String page = "library";
    String libraryTab = "articles";
    String settingsSection = "";
    String articleId;
    String playlistId;
    /**
     * The empty string, never null, means the reader was opened outside a playlist. parent() reads
     * it to choose where Back goes from the reader.
     */
    String readerPlaylistId = "";
    String readerStartId;
    int readerStart;
    String importId;
    String editingId;
    /**
     * The article body when editing began, or null for a new article. openEditor passes the same
     * body as the first draft.
     */
    String editBaseBody;
    /**
     * formTitle and formBody hold the editor's drafts. leavePage copies them from the inputs, so
     * they survive a re-render and recreation.
     */
    String formTitle = "";
    String formBody = "";
    EditText titleInput;
    EditText bodyInput;
    String generationPrompt = "";
    String wordSearchDraft = "";
    /**
     * libraryPosition, libraryOffset and libraryAnchor record the library list's scroll place.
     * leavePage writes them each time the loaded list is left.
     */
    int libraryPosition;
    int libraryOffset;
    String libraryAnchor;
    /**
     * Built by studyUi.save() in leavePage and handed to the next StudyUi in studyPage, so a study
     * session resumes where it stopped.
     */
    Bundle studyState;
    PlaylistUi.Draft playlistDraft;
    HomeUi homeUi;
    PhotoUi photoUi;
    PlaylistUi playlistUi;
    ReaderUi readerUi;
    StudyUi studyUi;
    WordbookUi wordbookUi;
    LoginDialog loginDialog;
    WordDialog wordDialog;
    WordSearchDialog wordSearch;
    PronunciationDialog pronunciation;
    LessonQaDialog lessonQa;
    ArticleGenerationDialog generationDialog;
    Dialog addDialog;
    Dialog studyModeDialog;
    /**
     * True only between onResume and onPause.
     */
    boolean updateResumed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // initialize() refuses to run without consent, so a start that skipped the gate goes back.
        if (!Consent.accepted(this)) {
            startActivity(new Intent(this, ConsentActivity.class));
            finish();
            return;
        }
        // The app must be initialized before any page reads its stores. foreground stays on this
        // activity until onDestroy clears it, if it still points here.
        app = (LumaApp) getApplication();
        app.initialize();
        app.foreground = this;
        // Restored before the first render, so a recreated activity opens on the saved page
        // instead of the library.
        if (state != null) restore(state);
        root = column();
        root.setBackgroundColor(0xFFFBFDFC);
        setContentView(root);
        // Registered before the first render. onDestroy removes it again.
        app.listeners.add(listener);
        render();
        // Cleared after it is shown, so a later recreate does not show the same notice twice.
        if (!app.startupConfigError.isEmpty()) {
            message("启动提示", app.startupConfigError);
            app.startupConfigError = "";
        }
    }

    /**
     * Reads back every key that onSaveInstanceState writes. Fields that must not be null get a
     * default. Ids that may be absent come back null. Draft.restore gets null when no draft was
     * saved.
     */
    void restore(Bundle s) {
        page = s.getString("page", page);
        libraryTab = s.getString("libraryTab", libraryTab);
        settingsSection = s.getString("settingsSection", "");
        articleId = s.getString("articleId");
        playlistId = s.getString("playlistId");
        readerPlaylistId = s.getString("readerPlaylistId", "");
        readerStartId = s.getString("readerStartId");
        readerStart = s.getInt("readerStart");
        importId = s.getString("importId");
        editingId = s.getString("editingId");
        editBaseBody = s.getString("editBaseBody");
        formTitle = s.getString("formTitle", "");
        formBody = s.getString("formBody", "");
        generationPrompt = s.getString("generationPrompt", "");
        wordSearchDraft = s.getString("wordSearchDraft", "");
        libraryPosition = s.getInt("libraryPosition");
        libraryOffset = s.getInt("libraryOffset");
        libraryAnchor = s.getString("libraryAnchor");
        studyState = s.getBundle("studyState");
        playlistDraft = PlaylistUi.Draft.restore(s.getBundle("playlistDraft"));
    }

    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        // Runs before the fields are written, so the form drafts, library position and studyState
        // reflect the page as it is now.
        leavePage();
        s.putString("page", page);
        s.putString("libraryTab", libraryTab);
        s.putString("settingsSection", settingsSection);
        s.putString("articleId", articleId);
        s.putString("playlistId", playlistId);
        s.putString("readerPlaylistId", readerPlaylistId);
        s.putString("readerStartId", readerStartId);
        s.putInt("readerStart", readerStart);
        s.putString("importId", importId);
        s.putString("editingId", editingId);
        s.putString("editBaseBody", editBaseBody);
        s.putString("formTitle", formTitle);
        s.putString("formBody", formBody);
        s.putString("generationPrompt", generationPrompt);
        s.putString("wordSearchDraft", wordSearchDraft);
        s.putInt("libraryPosition", libraryPosition);
        s.putInt("libraryOffset", libraryOffset);
        s.putString("libraryAnchor", libraryAnchor);
        s.putBundle("studyState", studyState);
        // The draft is written only when one exists, which is why restore may see no bundle.
        if (playlistDraft != null) s.putBundle("playlistDraft", playlistDraft.save());
    }

    @Override protected void onResume() {
        super.onResume();
        app.foreground = this;
        // Stays true until onPause.
        updateResumed = true;
        AppUpdates updates = app.updates;
        // Back from the unknown-sources settings, or a download that finished out of sight: install now.
        if (updates.awaitingPermission) { updates.awaitingPermission = false; updates.install(this); }
        else if (updates.ready != null && !updates.readyOffered) { updates.readyOffered = true; updates.install(this); }
        else updates.check(this, false);
    }

    @Override protected void onPause() {
        updateResumed = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // app is null when onCreate sent the user to the consent gate, so all app-dependent
        // cleanup is skipped then.
        if (app != null) {
            app.listeners.remove(listener);
            if (app.foreground == this) app.foreground = null;
            // The update dialog is shared app state, so it is dismissed only when this activity
            // owns it.
            if (app.updates.dialogOwner == this) app.updates.dialog.dismiss();
            // The array may hold nulls for dialogs never opened. Those are skipped, so only live
            // dialogs are dismissed and no window leaks.
            for (Dialog d : new Dialog[] { addDialog, studyModeDialog, loginDialog == null ? null : loginDialog.dialog })
                if (d != null) d.dismiss();
        }
        if (pronunciation != null) pronunciation.destroy();
        if (lessonQa != null) lessonQa.destroy();
        // Drops pending posts such as the delayed search focus and logout results, so none of them
        // runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result is read. An empty result array, as for a cancelled request, counts
        // as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // Request code 41 goes to the pronunciation dialog and 43 to the lesson Q&A dialog, each
        // only while that dialog exists.
        if (code == 41 && pronunciation != null) pronunciation.permissionResult(granted);
        if (code == 43 && lessonQa != null) lessonQa.permissionResult(granted);
    }

    @Override public void onBackPressed() {
        if (TOP_PAGES.contains(page)) {
            // From the library, the system's Back behaviour leaves the activity. From the other
            // top pages, Back goes to the library.
            if (page.equals("library")) { super.onBackPressed(); return; }
            page = "library";
        } else page = parent(page);
        render();
    }

    /** The page Back returns to from an inner page. */
    String parent(String inner) {
        // For example, "reader" with readerPlaylistId set returns to "playlist". Editor, photos,
        // playlist and any other page return to "library".
        switch (inner) {
            case "about": case "config": return "settings";
            case "study": return "words";
            case "reader": return readerPlaylistId.isEmpty() ? "library" : "playlist";
            default: return "library";
        }
    }

    /** Keeps what the page being left must remember (the library's scroll position, typed text). */
    void leavePage() {
        // Recording dialogs are paused on every page change, not only when their page is left.
        if (pronunciation != null) pronunciation.suspend();
        if (lessonQa != null) lessonQa.suspend();
        // The wordbook keeps its scroll only when its catalog scroll is the one on screen.
        if (wordbookUi != null && wordbookUi.catalogScroll == scroll) wordbookUi.keepScroll();
        if (studyUi != null) {
            studyState = studyUi.save();
            // render sets page to the destination before it calls this. So the study UI survives
            // only a re-render of the study page itself. Any other move closes it and its detail
            // view, and its saved state is kept in studyState.
            if (!page.equals("study")) {
                studyUi.suspend();
                studyUi.closed = true;
                if (studyUi.detail != null) studyUi.detail.close();
                studyUi = null;
            }
        }
        if (photoUi != null) photoUi.saveReview();
        // The inputs are non-null only while the editor is built. openForm clears them so old text
        // cannot overwrite a new form.
        if (titleInput != null) { formTitle = titleInput.getText().toString(); formBody = bodyInput.getText().toString(); }
        if (homeUi != null && homeUi.list != null && homeUi.list.loaded) {
            ListView list = homeUi.list.list;
            View top = list.getChildAt(0);
            libraryPosition = list.getFirstVisiblePosition();
            // The pixel offset of the top child, or 0 when the list has no children.
            libraryOffset = top == null ? 0 : top.getTop();
            // The header is position 0, so the first visible card is row position - 1.
            int row = libraryPosition - 1;
            // For example, a first visible position of 3 gives row 2 and that card's id. A
            // position of 0, where the header shows, gives row -1 and a null anchor.
            libraryAnchor = row >= 0 && row < homeUi.list.rows.size() ? homeUi.list.rows.get(row).id : null;
        }
    }

    /** Runs on every app.emit(): the parts of the current page that follow app state refresh. */
    void refreshState() {
        // Each page part is refreshed only when its UI object exists.
        if (homeUi != null) homeUi.refresh();
        if (photoUi != null) photoUi.refresh();
        if (playlistUi != null) playlistUi.refresh();
        // render does not clear readerUi, so the page check keeps a stale reader from refreshing
        // behind another page.
        if (readerUi != null && page.equals("reader")) readerUi.refresh();
    }

    void render() {
        // Runs before the old views are removed, while the inputs and list still hold what
        // leavePage reads.
        leavePage();
        root.removeAllViews();
        content = column();
        content.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        bottom = column();
        bottom.setPadding(dp(20), 0, dp(20), 0);
        // Cleared so refreshState stops touching the old cards. The HomeUi constructor sets it
        // again when the library is built.
        homeUi = null;
        if (page.equals("playlist") || page.equals("playlistEdit")) {
            playlistUi = new PlaylistUi(this);
            // header() runs before scroll and bottom are added to root.
            playlistUi.header();
        } else playlistUi = null;
        // The scroll takes all height left over, and the bottom bar wraps its content.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        switch (page) {
            case "words": wordsPage(); break;
            case "study": studyPage(); break;
            case "settings": EchoSettings.build(this); break;
            case "about": AboutUi.build(this); break;
            case "config": configPage(); break;
            case "reader": readerPage(); break;
            case "editor": editorPage(); break;
            case "photos": photosPage(); break;
            case "playlist": case "playlistEdit": playlistPage(); break;
            // An unknown page key becomes "library" here, so later checks see a known page.
            default: page = "library"; libraryPage(); break;
        }
        // The bottom bar gets vertical padding only when the page added something to it, so an
        // empty bar takes no height.
        if (bottom.getChildCount() > 0) bottom.setPadding(dp(20), dp(10), dp(20), dp(14));
        // Added last, so the tab bar sits under the bottom bar at the foot of the screen.
        if (TOP_PAGES.contains(page)) root.addView(tabs(), new LinearLayout.LayoutParams(-1, dp(56)));
    }

    LinearLayout tabs() {
        LinearLayout bar = row();
        bar.setBackgroundColor(0xFFFFFFFF);
        String[][] tabs = { { "library", "阅读" }, { "words", "单词" }, { "settings", "设置" } };
        for (String[] tab : tabs) {
            TextView label = tab[0].equals(page) ? bold(tab[1], 15, 0xFF0AAB88) : text(tab[1], 15, 0xFF7B8594);
            label.setGravity(Gravity.CENTER);
            label.setContentDescription(tab[1]);
            label.setOnClickListener(v -> {
                // Tapping the current tab does nothing, which avoids a needless rebuild that would
                // reset the page.
                if (page.equals(tab[0])) return;
                page = tab[0];
                render();
            });
            bar.addView(label, new LinearLayout.LayoutParams(0, -1, 1));
        }
        return bar;
    }

    /** True when the user is not signed in: the login opens and runs then after success. */
    boolean requireLogin(Runnable then) {
        if (app.auth.loggedIn()) return false;
        // While a login dialog is open, each caller's continuation is added to it rather than
        // opening a second dialog.
        if (loginDialog != null) loginDialog.continuations.add(then);
        else login(then);
        return true;
    }

    /** True when error asked for a login, which then opens with retry as its continuation. */
    boolean authFailure(Exception error, Runnable retry) {
        // Returns false for other errors, and while the activity is finishing, so the caller
        // handles the error itself.
        if (!(error instanceof AuthManager.Required) || isFinishing() || isDestroyed()) return false;
        if (loginDialog != null) loginDialog.continuations.add(retry);
        else login(retry);
        return true;
    }

    /** The SMS login dialog; then runs after a successful login. */
    void login(Runnable then) {
        LoginDialog d = new LoginDialog(this, then);
        d.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = column();
        padding(body, 24);
        body.addView(bold("手机号验证码登录", 20, 0xFF13232B));
        gap(body, 12);
        d.phone = new EditText(this);
        d.phone.setHint("手机号");
        d.phone.setInputType(InputType.TYPE_CLASS_PHONE);
        body.addView(d.phone);
        LinearLayout line = row();
        d.code = new EditText(this);
        d.code.setHint("6 位验证码");
        d.code.setInputType(InputType.TYPE_CLASS_NUMBER);
        line.addView(d.code, new LinearLayout.LayoutParams(0, -2, 1));
        // LoginDialogTask kind 0 is wired to the code button, and kind 1 to the login button
        // below.
        d.send = button("获取验证码", false, new LoginDialogTask(d, 0));
        line.addView(d.send);
        body.addView(line);
        d.spinner = EchoUi.spinner(this, "正在处理");
        d.spinner.setVisibility(View.GONE);
        body.addView(d.spinner);
        d.status = text("登录后即可使用云端功能。", 13, 0xFF7B8594);
        body.addView(d.status);
        gap(body, 12);
        d.login = addButton(body, "登录", true, new LoginDialogTask(d, 1));
        d.dialog.setContentView(body);
        d.dialog.setOnDismissListener(new LoginDismissListener(d, 0));
        // Set before show(), so requireLogin and authFailure find this dialog and add their
        // continuations to it.
        loginDialog = d;
        d.dialog.show();
        // The width is the screen width minus 24dp, capped at 560dp. A 400dp-wide screen gives
        // 376dp, and a tablet gets 560dp. The height wraps the content.
        d.dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(560)), -2);
    }

    void libraryPage() {
        new HomeUi(this);
    }

    void wordsPage() {
        BrandHeader.words(this, content);
        gap(content, 16);
        LinearLayout entries = row();
        // Read from the same prefs key that chooseStudyMode writes, with "en" as the default, so
        // the chooser opens on the last direction used.
        String mode = getSharedPreferences("study_ui", MODE_PRIVATE).getString("mode", "en");
        weights(entries, button("查单词", false, this::openWordSearch),
                button("背单词", true, () -> chooseStudyMode(mode, false, new StudyUiConsumer(this, 1))));
        content.addView(entries);
        gap(content, 20);
        ArrayList<SavedWord> words = app.store.savedWords();
        content.addView(bold("单词本 · " + words.size(), 18, 0xFF13232B));
        gap(content, 10);
        for (SavedWord word : words) {
            LinearLayout card = card(content);
            LinearLayout head = row();
            head.addView(bold(word.word, 20, 0xFF13232B), new LinearLayout.LayoutParams(0, -2, 1));
            UiIcon remove = new UiIcon(this, "trash", 0xFF7B8594);
            // DownloadFinishedTask kind 3 runs when the trash icon is pressed for this word.
            remove.action("移出单词本", new DownloadFinishedTask(this, word, 3));
            head.addView(remove, new LinearLayout.LayoutParams(dp(44), dp(44)));
            card.addView(head);
            if (!word.sentence.isEmpty()) card.addView(text(word.sentence, 14, 0xFF4D5A66));
            if (!word.articleTitle.isEmpty()) card.addView(text(word.articleTitle, 12, 0xFF7B8594));
            card.setContentDescription(word.word);
            // The opened dialog is also kept in wordDialog.
            card.setOnClickListener(v -> (wordDialog = new WordDialog(this, false, false))
                    .show(word.word, word.sentence, word.articleId, word.articleTitle));
        }
        gap(content, 12);
        // Created only once and kept across renders, so the wordbook keeps its state and leavePage
        // can save its scroll.
        if (wordbookUi == null) wordbookUi = new WordbookUi(this);
        wordbookUi.render(content);
    }

    /** The word search dialog: query field, search and clear buttons, recently searched words. */
    void openWordSearch() {
        // wordSearch stays set while the dialog is open, so a second tap cannot open a second
        // dialog.
        if (wordSearch != null) return;
        WordSearchDialog search = wordSearch = new WordSearchDialog(this);
        search.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column();
        padding(panel, 22);
        panel.addView(bold("查单词", 22, 0xFF13232B));
        gap(panel, 14);
        search.input = new EditText(this);
        search.input.setSingleLine(true);
        search.input.setHint("输入英文单词或词组");
        search.input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.input.setOnEditorActionListener(new WordSearchEditorListener(search));
        panel.addView(search.input, new LinearLayout.LayoutParams(-1, dp(52)));
        gap(panel, 10);
        LinearLayout actions = row();
        search.search = button("查询", true, new WordSearchAction(search, 0));
        search.clear = button("清空记录", false, new WordSearchAction(search, 1));
        weights(actions, search.search, search.clear);
        panel.addView(actions);
        gap(panel, 16);
        panel.addView(text("最近查询", 14, 0xFF7B8594));
        gap(panel, 8);
        search.recent = column();
        ScrollView recent = new ScrollView(this);
        recent.addView(search.recent);
        panel.addView(recent, new LinearLayout.LayoutParams(-1, 0, 1));
        search.input.addTextChangedListener(new WordSearchTextWatcher(search));
        // The last typed query is restored, with the cursor at its end.
        search.input.setText(wordSearchDraft);
        search.input.setSelection(search.input.length());
        search.renderRecent();
        search.dialog.setContentView(panel);
        search.dialog.setOnDismissListener(new LoginDismissListener(search, 2));
        search.dialog.show();
        EchoUi.dialog(this, search.dialog);
        search.fit();
        search.input.requestFocus();
        // The WordSearchAction kind 2 step runs 250ms later on handler, so onDestroy cancels it if
        // the activity goes first.
        handler.postDelayed(new WordSearchAction(search, 2), 250);
    }

    void studyPage() {
        studyUi = new StudyUi(this, studyState);
        studyUi.build();
    }

    /** Settings sections: "voice" chooses the Chinese voice resource, "backend" the service address. */
    void configPage() {
        boolean voice = settingsSection.equals("voice");
        content.addView(bold(voice ? "中文音色" : "Echo 服务", 22, 0xFF13232B));
        gap(content, 16);
        if (voice) {
            // The stored voice key defaults to the first option. Tapping an option stores its key
            // and re-renders, which moves the "current" label.
            String current = app.secrets.get("doubaoResource", "seed-tts-2.0");
            for (String[] choice : new String[][] { { "seed-tts-2.0", "豆包语音合成 2.0" }, { "seed-tts-1.0", "豆包语音合成 1.0" } })
                EchoUi.option(this, content, "speaker", choice[1], choice[0].equals(current) ? "当前音色" : "点击使用", () -> {
                    app.secrets.put("doubaoResource", choice[0]);
                    render();
                });
            return;
        }
        EditText url = new EditText(this);
        url.setHint("https://");
        url.setText(app.secrets.get("backendUrl", ""));
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        content.addView(url);
        TextView status = text("地址须为 HTTPS，不含路径。", 13, 0xFF7B8594);
        content.addView(status);
        gap(content, 12);
        addButton(content, "检查连接", true, () -> {
            try {
                // Validation comes first. An invalid address puts the error on the field and
                // returns, so nothing is saved and no check starts.
                app.secrets.put("backendUrl", BackendClient.validateUrl(url.getText().toString()));
            } catch (Exception e) {
                url.setError(CloudClient.error(e));
                return;
            }
            status.setText("正在检查连接…");
            // A successful check sets the status to "connected", and a failure puts the error text
            // in the same status line.
            app.job("", "正在检查连接…", app.cloud::testDeepSeek, () -> status.setText("连接正常"), status::setText);
        });
    }

    void readerPage() {
        Article article = app.store.get(articleId);
        // An id whose article was deleted shows a notice instead of a reader.
        if (article == null) { content.addView(text("文章已不存在", 17, 0xFF7B8594)); return; }
        readerUi = new ReaderUi(this, article);
        readerUi.build();
    }

    /** Asks before deleting the article (DialogButtonListener deletes it). */
    void confirmDelete(Article article) {
        new AlertDialog.Builder(this).setTitle("删除文章").setMessage("删除《" + article.title + "》？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogButtonListener(this, article, 2)).show();
    }

    void editorPage() {
        boolean editing = editingId != null;
        tag(content, "ECHO ARTICLE");
        gap(content, 8);
        content.addView(bold(editing ? "编辑文章" : "添加文章", 26, 0xFF13232B));
        gap(content, 18);
        titleInput = field(content, "标题", "可留空，默认取第一句", formTitle, false, 1);
        bodyInput = field(content, "英文文章", "粘贴或输入英文文章", formBody, false, 12);
        // Saving hands both inputs and the editing flag to UpdateCheckTask.
        addButton(bottom, "保存", true, new UpdateCheckTask(this, bodyInput, titleInput, editing));
    }

    /** A labelled input added to parent; more than one line makes it a multi-line field. */
    EditText field(LinearLayout parent, String label, String hint, String value, boolean focus, int lines) {
        parent.addView(bold(label, 14, 0xFF13232B));
        gap(parent, 6);
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setTextSize(16);
        input.setBackground(EchoUi.surface(this, 0xFFFFFFFF, 14));
        padding(input, 12);
        // More than one line makes a multi-line field, top-aligned with a minimum height. One line
        // stays single-line.
        if (lines > 1) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(lines);
            input.setGravity(Gravity.TOP);
        } else input.setSingleLine(true);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        gap(parent, 14);
        if (focus) input.requestFocus();
        return input;
    }

    void photosPage() {
        // The current photo UI is reused only when it belongs to the same import. A null importId
        // never matches, so a new one is built.
        if (photoUi == null || !photoUi.id.equals(importId)) photoUi = new PhotoUi(this, importId);
        photoUi.build();
    }

    void playlistPage() {
        if (page.equals("playlist")) playlistUi.detail(); else playlistUi.editor();
    }

    /** Logged out: the login. Logged in: the phone and 退出登录, which logs out on auth.worker. */
    void account() {
        // When logged out, this only opens the login, with a do-nothing continuation, and returns.
        if (requireLogin(() -> { })) return;
        new AlertDialog.Builder(this).setTitle("账号").setMessage("已登录：" + app.auth.phone())
                .setPositiveButton("退出登录", (d, w) -> app.auth.worker.execute(() -> {
                    Exception failure = null;
                    try {
                        // Logout runs on auth.worker, off the main thread. Any exception is caught
                        // so it can be reported on the UI thread.
                        new WordbookDownloadSource(this).run();
                    } catch (Exception e) {
                        failure = e;
                    }
                    // Copied into a local the lambda can capture, since failure is assigned in
                    // more than one place.
                    Exception error = failure;
                    // Back on the main thread, an error is shown, listeners are told of the
                    // change, and the settings page is rebuilt to show the new account state.
                    handler.post(() -> {
                        if (error != null) new StudyUiConsumer(this, 2).accept(CloudClient.error(error));
                        app.emit();
                        if (page.equals("settings")) render();
                    });
                }))
                .setNegativeButton("取消", null).show();
    }

    void addArticle() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = column();
        padding(box, 20);
        box.setBackground(EchoUi.background());
        EchoUi.round(this, box);
        box.addView(bold("添加文章", 22, 0xFF13232B));
        gap(box, 14);
        // DownloadFinishedTask kind 4 handles the paste option. The other two options dismiss the
        // dialog themselves before moving on.
        EchoUi.option(this, box, "article", "粘贴或输入文章", "把英文文章粘贴进来", new DownloadFinishedTask(this, dialog, 4));
        EchoUi.option(this, box, "camera", "拍照导入", "拍下纸质文章，识别成文字", () -> { dialog.dismiss(); startPhotoImport(); });
        EchoUi.option(this, box, "sparkle", "AI 生成", "说出想读的主题，生成一篇文章", () -> { dialog.dismiss(); startGeneration(); });
        dialog.setContentView(box);
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 1));
        // Kept so onDestroy can dismiss it if it is still open.
        addDialog = dialog;
        dialog.show();
        // The transparent window background lets the box's rounded background show at its corners.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(560)), -2);
    }

    /** Opens the photo page on the import still in progress, or on a new one. */
    void startPhotoImport() {
        try {
            importId = null;
            // The last task not in the "done" state wins. For tasks done, A, done, importId
            // becomes A. When all are done, a new import is created.
            for (org.json.JSONObject task : app.imports.all())
                if (!task.optString("state").equals("done")) importId = task.optString("id");
            if (importId == null) importId = app.imports.create();
            page = "photos";
            // photosPage will reuse this UI, because its id matches importId.
            photoUi = new PhotoUi(this, importId);
            // An exception from the import store leaves the current page as it is and shows the
            // error.
            render();
        } catch (Exception error) { message("图片导入", CloudClient.error(error)); }
    }

    void startGeneration() {
        generationDialog = new ArticleGenerationDialog(this);
        generationDialog.show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the photo pick and capture requests are forwarded.
        if (request == PhotoUi.PICK || request == PhotoUi.CAPTURE) PhotoUi.result(this, request, result, data);
    }

    /** Opens the editor page: null starts a new article, an article is edited against its body. */
    void openEditor(Article article) {
        // A new article has no id and no base body. An edit passes the stored body both as the
        // base and as the first draft.
        if (article == null) openForm(null, null, "", "");
        else openForm(article.id, article.body, article.title, article.body);
    }

    void openGeneratedEditor(String title, String body) {
        openForm(null, null, title, body);
    }

    void openForm(String id, String baseBody, String title, String body) {
        editingId = id;
        editBaseBody = baseBody;
        formTitle = title;
        formBody = body;
        // Without this, leavePage would copy the previous editor's text over the drafts just set.
        titleInput = bodyInput = null;
        page = "editor";
        render();
    }

    /** Discards the open photo import and goes back to the library. */
    void returnToLibrary() throws Exception {
        // If discard throws, the import, page and photoUi stay as they were.
        app.imports.discard(importId);
        importId = null;
        photoUi = null;
        page = "library";
        render();
    }

    /** The 英文 → 中文 / 中文 → 英文 chooser; the choice is kept in prefs study_ui, then handed on. */
    void chooseStudyMode(String current, boolean inStudy, Consumer<String> chosen) {
        String[] modes = { "en", "zh" };
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("背诵方向")
                .setSingleChoiceItems(new String[] { "英文 → 中文", "中文 → 英文" }, "zh".equals(current) ? 1 : 0, (d, which) -> {
                    getSharedPreferences("study_ui", MODE_PRIVATE).edit().putString("mode", modes[which]).apply();
                    d.dismiss();
                    // The dialog closes before the choice is handed on, so the consumer may open a
                    // page without the chooser over it.
                    chosen.accept(modes[which]);
                }).setNegativeButton("取消", null).create();
        // Kept so onDestroy can dismiss it if it is still open.
        studyModeDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 2));
        dialog.show();
    }

    void editPlaylist(String id) {
        Playlist playlist = app.store.playlist(id);
        // A missing playlist gives a new draft with a null id and an empty name. An existing one
        // starts with all its articles, in order, and all selected.
        playlistDraft = new PlaylistUi.Draft(playlist == null ? null : playlist.id, playlist == null ? "" : playlist.name);
        if (playlist != null) { playlistDraft.order.addAll(playlist.articleIds); playlistDraft.selected.addAll(playlist.articleIds); }
        page = "playlistEdit";
        render();
    }

    void openPlaylist(String id) {
        playlistId = id;
        page = "playlist";
        render();
    }

    /** Reads the list from its first article on, in the reader in playlist context. */
    void playPlaylist(String id) {
        Playlist playlist = app.store.playlist(id);
        // A missing or empty playlist is ignored, so the reader never opens without an article.
        if (playlist == null || playlist.articleIds.isEmpty()) return;
        readerPlaylistId = id;
        articleId = playlist.articleIds.get(0);
        // Playback starts on the first article in the playlist, with 0 as the last argument,
        // before the reader page is built.
        PlaybackService.start(this, articleId, id, 0);
        page = "reader";
        render();
    }

    void confirmDeletePlaylist(Playlist playlist) {
        if (playlist == null) return;
        new AlertDialog.Builder(this).setTitle("删除播放列表").setMessage("删除「" + playlist.name + "」？文章不会被删除。")
                .setNegativeButton("取消", null).setPositiveButton("删除", (d, which) -> {
                    app.store.deletePlaylist(playlist.id);
                    if (PlaybackService.instance != null) PlaybackService.instance.reconcilePlaylist();
                    // The reader's playlist context is cleared so Back from the reader no longer
                    // targets the deleted list. The user lands on the library's playlists tab.
                    if (playlist.id.equals(readerPlaylistId)) readerPlaylistId = "";
                    libraryTab = "playlists";
                    page = "library";
                    render();
                }).show();
    }

    // UI helpers, in the style of ConsentActivity's.

    int dp(float value) {
        // For example, 16dp at a density of 2.625 gives 42px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Adds 3dp of extra space between lines plus a 4% multiplier.
        view.setLineSpacing(dp(3), 1.04f);
        return view;
    }

    TextView bold(String value, int sp, int color) {
        TextView view = text(value, sp, color);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Adds a white rounded card to parent and returns it. */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(shape(0xFFFFFFFF, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    /** Adds a 1 px wide gap whose height is given in dp. */
    void gap(LinearLayout layout, int height) {
        // The 1px width keeps the gap from taking visible room in a row.
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    void padding(View view, int all) {
        view.setPadding(dp(all), dp(all), dp(all), dp(all));
    }

    /** Gives the views equal shares of the row's width. */
    void weights(LinearLayout parent, View... views) {
        for (View view : views) {
            // Width 0 with weight 1 splits the space evenly. Each view is 48dp tall with 4dp of
            // margin on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            params.leftMargin = params.rightMargin = dp(4);
            parent.addView(view, params);
        }
    }

    Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(primary ? 0xFFFFFFFF : 0xFF267C70);
        button.setBackground(shape(primary ? 0xFF0AAB88 : 0xFFEDF7F3, 16));
        // Removing the state list animator drops the default press elevation. Both minimum heights
        // are set because TextView and View each keep their own.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    Button addButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = button(label, primary, action);
        // Full width and 50dp tall.
        parent.addView(button, new LinearLayout.LayoutParams(-1, dp(50)));
        return button;
    }

    /** A small uppercase label above a dialog's or page's title. */
    TextView tag(LinearLayout parent, String label) {
        TextView view = EchoUi.eyebrow(this, label);
        parent.addView(view);
        return view;
    }

    void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    void message(String title, String body) {
        // Skipped while finishing or destroyed, since the dialog would have no window to attach
        // to.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("知道了", null).show();
    }
}
