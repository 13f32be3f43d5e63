/*
 * Drives the word dialog and word search against the bundled dictionary, and tests the pieces
 * behind them: pronunciation clip download and playback, the in-app server for original entry
 * pages, the lexicon copy, example lookups and the checks on signed audio links. search types a
 * word into the search dialog and waits until the word dialog holds loaded data; most tests start
 * from it. get builds a minimal WebResourceRequest so the page client can be called directly.
 * refusal rewrites the backend's signed-link response in flight and returns the message AudioFetch
 * rejects it with.
 */
package com.tellanex.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Word dialog, bundled dictionary, pronunciation audio, original page, word search (jobs 11-14). */
@RunWith(RobolectricTestRunner.class)
public class WordDialogTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own started activity.
     */
    final MainActivity a = Robo.start();

    /** Looks the word up through the word search, as a user does. */
    WordDialog search(String word) {
        a.openWordSearch();
        a.wordSearch.input.setText(word);
        a.wordSearch.search.performClick();
        // The dialog appears before its entry data has loaded, so both conditions are needed.
        Robo.until(() -> a.wordDialog != null && a.wordDialog.current().data != null);
        return a.wordDialog;
    }

    @Test public void searchOpensEntryAndExampleWordsPushAndGoBack() {
        WordDialog d = search("walks");
        // The inflected query resolves to its base headword.
        assertEquals("walk", d.headwordTitle.getText().toString());
        assertNotNull(d.panel.findViewWithTag("oxford-ipa"));
        assertNotNull(Robo.find(d.panel, "走；步行"));
        TextView example = (TextView) Robo.find(d.panel, "She walks to the park every morning.");
        Spanned text = (Spanned) example.getText();
        int at = text.toString().indexOf("park");
        // Clicking the span over the first character of "park" in the example opens that word in
        // the same dialog.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(example);
        Robo.until(() -> d.current().data != null);
        assertEquals("park", d.headwordTitle.getText().toString());
        // The negative button goes back one step: the pushed entry is popped and the previous
        // headword returns.
        d.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, d.history.size());
        assertEquals("walk", d.headwordTitle.getText().toString());
        // Search history keeps the typed query, not the resolved headword.
        assertEquals("walks", a.wordSearch.history().get(0));
    }

    @Test public void inlinePhraseWithoutSensesShowsItsSection() throws Exception {
        WordDialog d = search("walk");
        WordEntry entry = new WordEntry("pick up", "", "", "");
        // Phrase data holding one word entry and no senses.
        entry.data = new JSONObject().put("phraseKind", "inline").put("query", "pick up")
                .put("entries", new JSONArray().put(new JSONObject().put("kind", "word").put("headword", "pick up")));
        d.renderDictionary(entry);
        assertNotNull(Robo.find(d.details, "短语释义"));
    }

    @Test public void ambiguousWordOffersItsCandidates() {
        WordDialog d = search("leaves");
        assertNotNull(Robo.find(d.panel, "这个词有多个可能的原形"));
        Robo.find(d.panel, "leave  v.").performClick();
        // Choosing a candidate pushes it above the ambiguity page, which gives two history
        // entries.
        assertEquals(2, d.history.size());
        assertEquals("leave", d.headwordTitle.getText().toString());
    }

    @Test public void starSavesAndUnsaves() {
        WordDialog d = search("park");
        // The same button toggles: the first click stores the word and the second removes it.
        d.save.performClick();
        assertNotNull(a.app.store.savedWord("park"));
        d.save.performClick();
        assertNull(a.app.store.savedWord("park"));
    }

    @Test public void speakerDownloadsVerifiesAndPlaysTheClip() throws Exception {
        Robo.signIn(a.app);
        WordDialog d = search("park");
        OxfordAudioCache.Track track = EchoUi.audio(a, "park_gb");
        // Clips are cached under their track's SHA-256 name.
        File file = new File(a.getFilesDir(), "oxford-audio/" + track.sha + ".mp3");
        // The shadow media player needs media info registered for a data source before it can play
        // it; here the duration is 900 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(900, 0));
        d.panel.findViewWithTag("oxford-audio:park_gb").performClick();
        Robo.until(() -> d.oxfordAudio.player != null && d.oxfordAudio.player.isPlaying());
        // The downloaded file must pass the same validation against its track.
        assertTrue(OxfordAudioCache.valid(file, track));
    }

    static WebResourceResponse get(WebViewClient client, OxfordOriginalView view, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
        // Calls the interception hook directly instead of loading a page in the WebView.
        return client.shouldInterceptRequest(view.web, request);
    }

    @Test public void originalPageServesEntryStaticFilesAndIllustrations() throws Exception {
        Robo.signIn(a.app);
        WordDialog d = search("walk");
        d.panel.findViewWithTag("oxford-definition-toggle").performClick();
        OxfordOriginalView view = d.originalView;
        WebViewClient client = shadowOf(view.web).getWebViewClient();
        String site = "https://oxford.echo.invalid/";
        // key=walk with mapped=1 returns the entry's HTML.
        WebResourceResponse page = get(client, view, site + "entry.html?key=walk&mapped=1");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(OxfordOriginalStore.read(page.getData()), "UTF-8").contains("<h1>walk</h1>"));
        assertEquals("text/css", get(client, view, site + "oxford.css").getMimeType());
        WebResourceResponse image = get(client, view, site + "img/walk.png");
        assertEquals(200, image.getStatusCode());
        assertEquals("image/png", image.getMimeType());
        // PNG files start with the byte 0x89.
        assertEquals(0x89, OxfordOriginalStore.read(image.getData())[0] & 0xff);
        // An unknown key answers 404, while a host other than the page site answers 403.
        assertEquals(404, get(client, view, site + "entry.html?key=nothing").getStatusCode());
        assertEquals(403, get(client, view, "https://other.example/oxford.css").getStatusCode());
    }

    @Test public void searchRefusesBadQueriesKeepsTwelveRecentWordsAndClearsThem() {
        a.openWordSearch();
        WordSearchDialog s = a.wordSearch;
        assertFalse(s.search.isEnabled());
        s.input.setText("x".repeat(129));
        // 129 characters leaves the button disabled, as the empty input does.
        assertFalse(s.search.isEnabled());
        // Submitting anyway sets an error on the input and opens no word dialog.
        s.submit();
        assertNotNull(s.input.getError());
        assertNull(a.wordDialog);
        // Thirteen entries go into a list of twelve: the newest, word12, comes first and word0 is
        // dropped.
        for (int i = 0; i < 13; i++) s.remember("word" + i);
        assertEquals(12, s.history().size());
        assertEquals("word12", s.history().get(0));
        s.clear.performClick();
        assertTrue(s.history().isEmpty());
        // Clearing also disables the clear button until something is remembered again.
        assertFalse(s.clear.isEnabled());
    }

    @Test public void lexiconIsCopiedUnderItsManifestHash() throws Exception {
        // Resets the cached database so that db must set it up again.
        EchoUi.database = null;
        EchoUi.db(a);
        // The copy is named by the manifest's SHA-256, and both its size and its content digest
        // must match the manifest.
        File copy = new File(a.getFilesDir(), "oxford-dictionary/" + EchoUi.manifest.getString("sha256") + ".sqlite3");
        assertEquals(EchoUi.manifest.getLong("bytes"), copy.length());
        assertEquals(EchoUi.manifest.getString("sha256"),
                OxfordAudioCache.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(copy.toPath()))));
    }

    @Test public void lookupExampleRewritesContractions() throws Exception {
        JSONObject am = EchoUi.lookupExample(a, "I’m", "");
        assertEquals("be", am.getString("headword"));
        assertEquals("I'm", am.getString("query"));
        assertEquals("can", EchoUi.lookupExample(a, "can't", "").getString("headword"));
        // "she's" is ambiguous without a hint, and the hint "have" picks that reading.
        assertEquals("ambiguous", EchoUi.lookupExample(a, "she's", "").getString("status"));
        assertEquals("have", EchoUi.lookupExample(a, "she's", "have").getString("headword"));
    }

    /**
     * Lets the link edits call JSON methods that throw checked exceptions.
     */
    interface Edit { void apply(JSONObject link) throws Exception; }

    /** Runs AudioFetch with the signed link changed by edit; returns the refusal message. */
    String refusal(Edit edit) throws Exception {
        BackendClient backend = new BackendClient(a, a.app.secrets);
        // Starts from the backend's shared client and adds an interceptor that rewrites only
        // responses whose path ends with /url.
        OkHttpClient client = BackendClient.HTTP.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!response.request().url().encodedPath().endsWith("/url")) return response;
            // An interceptor may throw only IOException, so JSON failures are wrapped in one.
            try {
                // The body can be read only once, so the edited JSON is sent on as a new body.
                JSONObject link = new JSONObject(response.body().string());
                edit.apply(link);
                return response.newBuilder().body(ResponseBody.create(link.toString(), null)).build();
            } catch (Exception e) { throw new IOException(e); }
        }).build();
        // getField sees only public fields. Replacing the backend's client makes AudioFetch send
        // its requests through the rewriting one.
        Field http = BackendClient.class.getField("http");
        http.setAccessible(true);
        http.set(backend, client);
        // The fetch must fail with IOException, and its message is returned.
        return assertThrows(IOException.class, new AudioFetch(backend, EchoUi.audio(a, "walk_gb"))::get).getMessage();
    }

    @Test public void audioFetchRefusesWrongHostPortOrContentRange() throws Exception {
        Robo.signIn(a.app);
        // Swapping the link's host is refused as an invalid audio address.
        assertEquals("录音地址无效", refusal(link -> link.put("url", link.getString("url").replace("audio-files.example", "objects.cdn.example"))));
        // Adding an explicit port to the same host is refused the same way.
        assertEquals("录音地址无效", refusal(link -> link.put("url", link.getString("url").replace(".example/", ".example:8443/"))));
        // Raising objectBytes by one is refused as an invalid download range.
        assertEquals("录音下载范围无效", refusal(link -> link.put("objectBytes", link.getLong("objectBytes") + 1)));
    }
}
