/*
 * Covers the article library, the ＋ chooser, the article editor, deleting from a card's menu, the
 * empty-state sample article and card covers. Articles are put in through app.store or through the
 * editor, and the tests check what the store and the rendered cards show. library(a) renders the
 * list and waits for the first card to be bound before any card is used. save(a, ...) fills the
 * editor and presses its first bottom button.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Library list, the ＋ chooser, the editor, delete, the sample article and covers (jobs 4, 5). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Forcing the page and rendering rebuilds the list. The wait lasts until loading has finished
     * and the first holder has an article bound, since binding can finish after loading.
     */
    static LibraryHolder library(MainActivity a) {
        a.page = "library";
        a.render();
        Robo.until(() -> a.homeUi.list.loaded && !a.homeUi.list.holders.isEmpty()
                && a.homeUi.list.holders.iterator().next().article != null);
        return a.homeUi.list.holders.iterator().next();
    }

    /**
     * The first child of the bottom bar is the save button while the editor is open. After a good
     * save the page switches to reader, as the tests assert.
     */
    static void save(MainActivity a, String title, String body) {
        a.titleInput.setText(title);
        a.bodyInput.setText(body);
        a.bottom.getChildAt(0).performClick();
    }

    @Test public void addFromChooserShowsFirstWithSentenceCount() {
        MainActivity a = Robo.start();
        // An older article is inserted first so that the later check proves a new article is
        // sorted ahead of existing ones.
        a.app.store.insert("Older", "An older text.");
        Robo.find(a.root, "添加文章").performClick();
        Robo.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "粘贴或输入文章").performClick();
        assertEquals("editor", a.page);
        // With an empty title, the first sentence of the body becomes the title.
        save(a, "", "Birds sing at dawn. The town wakes up.");
        assertEquals("reader", a.page);
        assertEquals("Birds sing at dawn.", a.app.store.get(a.articleId).title);
        library(a);
        assertEquals(a.articleId, a.homeUi.list.rows.get(0).id);
        // The card meta line shows the sentence count: two sentences give "2 句".
        assertTrue(Robo.find(a.homeUi.list.list, "2 句 · 本地文章") != null);
    }

    @Test public void editorRefusesEmptyBodyAndLongTitle() {
        MainActivity a = Robo.start();
        a.openEditor(null);
        // A body of only whitespace counts as empty and is refused.
        save(a, "", " ");
        assertEquals("请填写英文文章", a.bodyInput.getError().toString());
        // 201 characters is one over the 200-character title limit named in the error message.
        save(a, "x".repeat(201), "Some text.");
        assertEquals("标题最多 200 字符", a.titleInput.getError().toString());
        assertEquals("editor", a.page);
    }

    @Test public void editRefusedWhenStoredBodyChanged() throws Exception {
        MainActivity a = Robo.start();
        Article article = a.app.store.insert("Walk", "First body.");
        a.openEditor(article);
        // This edit gives the body it expects, "First body.", so it succeeds. The editor still
        // holds that old body, so its own save is refused with a conflict dialog and the stored
        // body stays as changed here.
        a.app.store.editArticle(article.id, "First body.", "Walk", "Changed elsewhere.");
        save(a, "Walk", "My edit.");
        assertEquals("editor", a.page);
        assertEquals("Changed elsewhere.", a.app.store.get(article.id).body);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("文章已经变化"));
    }

    @Test public void deleteFromMoreMenu() {
        MainActivity a = Robo.start();
        String id = a.app.store.insert("Gone", "Delete me.").id;
        library(a).more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Index 2 of the card's popup menu is taken to be delete, and it still asks for
        // confirmation.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertNull(a.app.store.get(id));
        assertEquals("文章已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sampleArticleFromEmptyState() {
        MainActivity a = Robo.start();
        Robo.until(() -> a.homeUi.list.loaded);
        Robo.find(a.homeUi.list.notices, "体验一篇示例文章").performClick();
        assertEquals("reader", a.page);
        Article sample = a.app.store.get(a.articleId);
        assertEquals("A Morning Walk", sample.title);
        // The sample article is stored with six sentences.
        assertEquals(6, sample.sentences.size());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void coverGeneratedOnceSignedIn() throws Exception {
        MainActivity a = Robo.start();
        Article article = a.app.store.insert("Sea Story", "The sea is blue.");
        // Before sign-in the cover shows the placeholder drawable.
        assertTrue(library(a).cover.getDrawable() instanceof CoverArt.Placeholder);
        Robo.signIn(a.app);
        LibraryHolder card = library(a);
        Robo.until(() -> card.cover.getDrawable() instanceof BitmapDrawable);
        // The cover is cached under article_covers with a name built by CoverArt.key from the
        // article and the given style string.
        assertTrue(new File(a.getFilesDir(), "article_covers/" + CoverArt.key(article, "echo-cover-2-cartoon") + ".jpg").isFile());
    }
}
