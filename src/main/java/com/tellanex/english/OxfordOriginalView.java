package com.tellanex.english;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OxfordOriginalView extends LinearLayout {
    public final WebView web;
    public final Button retryImages;
    public final UiIcon audioButton;
    public final WordDialog dialog;
    public final WordEntry entry;
    /**
     * Last touch Y seen by the touch listener, compared with the next move to tell the drag
     * direction.
     */
    public float touchY;
    /**
     * Clients of resource fetches in progress: each is added before its fetch and removed in
     * finally. The set is copy-on-write because interception runs on WebView's background threads,
     * not the UI thread.
     */
    public final CopyOnWriteArraySet<BackendClient> requests = new CopyOnWriteArraySet<>();
    /**
     * Once true, attached() is false and every intercepted request is answered with 403.
     */
    public volatile boolean closed;
    public volatile String sourceKey = "";
    public String playingName = "";
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public OxfordOriginalView(WordDialog owner, WordEntry item) {
        super(owner.a); dialog = owner; entry = item; setOrientation(VERTICAL); setTag("oxford-original-entry");
        web = new WebView(owner.a); web.setTag("oxford-original-web"); web.setBackgroundColor(Color.TRANSPARENT);
        // Created with an empty action, then given a real listener on the next line and again
        // after each failed fetch, so its text and action follow the latest failure.
        retryImages = owner.a.button("登录后加载原插图", false, () -> {});
        retryImages.setOnClickListener(v -> dialog.ai.openAccount(current -> { if (attached()) { retryImages.setVisibility(GONE); web.reload(); } })); retryImages.setVisibility(GONE); addView(retryImages);
        // Kept hidden at 1x1 px; it is passed to OxfordAudio.play with each clip.
        audioButton = new UiIcon(owner.a, "speaker", 0xFF0AB58E); audioButton.setVisibility(GONE); addView(audioButton, new LayoutParams(1, 1));
        WebSettings w = web.getSettings(); w.setJavaScriptEnabled(true); w.setDefaultTextEncodingName("UTF-8");
        // With file and content access off and no new windows, the page can reach only what
        // interception serves.
        w.setAllowFileAccess(false); w.setAllowContentAccess(false); w.setSupportMultipleWindows(false); w.setJavaScriptCanOpenWindowsAutomatically(false);
        w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        w.setCacheMode(WebSettings.LOAD_NO_CACHE); w.setTextZoom(100); w.setUseWideViewPort(false); w.setBuiltInZoomControls(false); w.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); web.setVerticalScrollBarEnabled(true); web.setHorizontalScrollBarEnabled(true);
        // The name here must match the EchoOxfordHost object the injected script calls.
        web.addJavascriptInterface(new Host(this), "EchoOxfordHost");
        // On down the parent is told not to intercept. On each move it stays blocked only while
        // the WebView can still scroll that way: a finger moving up (y falling) checks direction
        // 1, so at the page bottom the parent scroll takes over. Returning false lets the WebView
        // handle the event too.
        web.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { touchY = e.getY(); v.getParent().requestDisallowInterceptTouchEvent(true); } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) { boolean down = e.getY() < touchY; v.getParent().requestDisallowInterceptTouchEvent(v.canScrollVertically(down ? 1 : -1)); touchY = e.getY(); } return false; });
        web.setWebViewClient(new WebViewClient() {
            // 注入脚本：恢复并记录页面元素的 class/style 改动，回报内容高度与锚点位置
            @Override public void onPageFinished(WebView view, String url) {
                // Only the entry page gets the script, and the __echoMeasured flag keeps it from
                // being installed twice on one document.
                if (attached() && url.startsWith("https://oxford.echo.invalid/entry.html")) {
                    // originalUiState is spliced in as a JS literal, so it must be a JSON array of
                    // [index, class, style] items, with null meaning remove. Indexes follow
                    // querySelectorAll('*') order, so they only match the same page structure.
                    // Height is the lowest bottom of body children other than SCRIPT/STYLE (at
                    // least 64), plus 8 px, debounced by 20 ms.
                    web.evaluateJavascript("(()=>{if(window.__echoMeasured)return;window.__echoMeasured=true;const nodes=Array.from(document.querySelectorAll('*'));const prior="
                            + entry.originalUiState
                            + ";for(const item of prior){const e=nodes[item[0]];if(e){if(item[1]===null)e.removeAttribute('class');else e.setAttribute('class',item[1]);if(item[2]===null)e.removeAttribute('style');else e.setAttribute('style',item[2]);}}const modified=new Map(prior.map(x=>[x[0],x]));let queued=false;function measure(){queued=false;let end=64;for(const e of document.body.children){if(e.tagName==='SCRIPT'||e.tagName==='STYLE')continue;const r=e.getBoundingClientRect();end=Math.max(end,r.bottom+window.scrollY);}EchoOxfordHost.height(Math.ceil(end+8));}function schedule(){if(!queued){queued=true;setTimeout(measure,20);}}new MutationObserver(records=>{for(const r of records){if(r.type==='attributes'&&(r.attributeName==='class'||r.attributeName==='style')){const i=nodes.indexOf(r.target);if(i>=0)modified.set(i,[i,r.target.getAttribute('class'),r.target.getAttribute('style')]);}}EchoOxfordHost.state(JSON.stringify(Array.from(modified.values())));schedule();}).observe(document.body,{subtree:true,attributes:true,childList:true,characterData:true});new ResizeObserver(schedule).observe(document.body);document.addEventListener('load',schedule,true);function anchor(){let id='';try{id=decodeURIComponent(location.hash.slice(1));}catch(e){}const target=document.getElementById(id);if(target)EchoOxfordHost.anchor(Math.ceil(target.getBoundingClientRect().top+window.scrollY));}window.addEventListener('hashchange',()=>setTimeout(anchor,30));schedule();setTimeout(()=>{EchoOxfordHost.ready();anchor();},80);})();", null);
                }
            }
            // Any certificate error cancels the load instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only https on the fixed host, with the default port and no user info, is served.
                // Anything else, or any request after closing, gets 403.
                if (closed) return empty(403); Uri u = request.getUrl(); if (!"https".equals(u.getScheme()) || !"oxford.echo.invalid".equals(u.getHost()) || u.getPort() != -1 || u.getUserInfo() != null) return empty(403);
                // Paths with ".." or a backslash are refused before they are used as an asset path
                // or a resource name.
                String path = u.getPath(); if (path == null || path.contains("..") || path.contains("\\")) return empty(403);
                try {
                    OxfordOriginalStore store = OxfordOriginalStore.get(dialog.a);
                    if (path.equals("/entry.html")) {
                        // A missing key parameter answers 400.
                        String wanted = u.getQueryParameter("key"); if (wanted == null) return empty(400);
                        // mapped=1 时按词条数据中的 entry 对象换算原词条 key
                        if ("1".equals(u.getQueryParameter("mapped"))) { JSONObject apiOx = entry.data == null ? null : entry.data.optJSONObject("entry"); if (apiOx != null) wanted = store.forEntry(entry.data.optJSONObject("entry")); }
                        // The page's app field becomes sourceKey and its client field holds the
                        // HTML bytes.
                        WordbookDownloads pg = store.page(wanted); sourceKey = (String) pg.app; byte[] html = (byte[]) pg.client;
                        OxfordAudioCache.hex(MessageDigest.getInstance("SHA-256").digest(html));
                        return resource("text/html", new ByteArrayInputStream(html));
                    }
                    // Assets are tried first. For example, /style.css opens
                    // "oxford-original/static/style.css" and is served as text/css. A missing
                    // asset raises FileNotFoundException, which falls through to the store.
                    String name = path.substring(1);
                    try (InputStream raw = dialog.a.getAssets().open("oxford-original/static/" + name)) { return resource(name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "text/javascript" : name.endsWith(".ttf") ? "font/ttf" : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".png") ? "image/png" : "application/octet-stream", new ByteArrayInputStream(OxfordOriginalStore.read(raw))); }
                    catch (FileNotFoundException missing) {}
                    // 不是内置静态资源时，从原词条资源包获取
                    OxfordOriginalResource rr = store.resource(name); if (rr == null) return empty(404);
                    BackendClient client = new BackendClient(dialog.a, dialog.a.app.secrets); requests.add(client);
                    // The fetch blocks this interception thread. A login error answers 401 and
                    // offers login, and any other error answers 503. A retry button shows only
                    // when the client was not cancelled.
                    try { File f = EchoUi.fetch(dialog.a, rr, client); return resource(rr.mime, new FileInputStream(f)); }
                    catch (AuthManager.Required e) { dialog.a.runOnUiThread(() -> { if (attached()) { retryImages.setText("登录后加载原插图"); retryImages.setVisibility(VISIBLE); retryImages.setOnClickListener(v -> dialog.ai.openAccount(c -> { if (attached()) { retryImages.setVisibility(GONE); web.reload(); } })); } }); return empty(401); }
                    catch (Exception e) { if (!client.cancelled) dialog.a.runOnUiThread(() -> { if (attached()) { retryImages.setText("重新加载牛津原词条"); retryImages.setVisibility(VISIBLE); retryImages.setOnClickListener(v -> { retryImages.setVisibility(GONE); web.reload(); }); } }); return empty(503); }
                    finally { requests.remove(client); }
                } catch (FileNotFoundException e) { return empty(404); } catch (Exception e) { dialog.a.runOnUiThread(() -> { if (attached()) { retryImages.setText("重新加载牛津原词条"); retryImages.setVisibility(VISIBLE); retryImages.setOnClickListener(v -> { retryImages.setVisibility(GONE); web.reload(); }); } }); return empty(500); }
            }
            // Returns true (blocks navigation) for handled schemes and any URL other than the
            // entry page, so the WebView never leaves this host.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("sound://")) { String n = Uri.decode(url.substring(8)).replace('\\', '/'); while (n.startsWith("/")) n = n.substring(1); if (attached()) { if (!n.equals(playingName)) { dialog.stopAudio(); playingName = n; } if (dialog.oxfordAudio == null) dialog.oxfordAudio = new OxfordAudio(dialog); dialog.oxfordAudio.play(n, audioButton); } return true; }
                // 原词条内部的 entry:// 链接在弹窗内跳转
                if (url.startsWith("entry://")) {
                    String path = url.substring(8); int hash = path.indexOf('#'); String fragment = "";
                    if (hash >= 0) { fragment = Uri.decode(path.substring(hash + 1)); path = path.substring(0, hash); }
                    String target = Uri.decode(path);
                    if (attached() && dialog.alive() && dialog.current() != null) {
                        // 递增跳转世代并记下当前词条的滚动位置，再在后台查找目标词条
                        WordEntry source = dialog.current(); int originalStamp = ++dialog.originalNavigationGeneration;
                        dialog.stopAudio(); source.scrollY = dialog.scroll.getScrollY();
                        String targetString = target, sourceFragment = fragment;
                        dialog.lookups.submit(new DownloadProgressTask(dialog, targetString, source, originalStamp, sourceFragment, 4));
                    }
                    return true;
                }
                return !url.startsWith("https://oxford.echo.invalid/entry.html");
            }
        });
        // The WebView starts at 320 dp until fitViewport runs. With no originalKey, the headword
        // is sent with mapped=1; for example "run" loads ...entry.html?key=run&mapped=1, plus
        // "#anchor" when originalAnchor is set.
        addView(web, new LayoutParams(-1, owner.a.dp(320))); post(this::fitViewport); String key = entry.originalKey.isEmpty() ? entry.headword() : entry.originalKey; web.loadUrl("https://oxford.echo.invalid/entry.html?key=" + Uri.encode(key) + "&mapped=" + (entry.originalKey.isEmpty() ? "1" : "0") + (entry.originalAnchor.isEmpty() ? "" : "#" + Uri.encode(entry.originalAnchor)));
    }

    /** 本视图仍挂在窗口上、且是弹窗当前显示的原词条详情时返回 true。 */
    public final boolean attached() { return !closed && dialog.alive() && dialog.current() == entry && entry.originalDefinition && isAttachedToWindow(); }
    /**
     * Skips while the scroll view has no height yet. visibleTop is the WebView's offset within the
     * scroll content.
     */
    public final void fitViewport() {
        if (!attached() || dialog.scroll.getHeight() == 0) return;
        // Example: a 800 px scroll area, visibleTop 200 and dp(12)=36 give 564 px, kept because it
        // exceeds dp(180)=540.
        int[] a = new int[2], b = new int[2]; web.getLocationInWindow(a); dialog.scroll.getLocationInWindow(b); int visibleTop = a[1] - b[1] + dialog.scroll.getScrollY(); int height = Math.max(dialog.a.dp(180), dialog.scroll.getHeight() - visibleTop - dialog.a.dp(12));
        // Layout params are replaced only on a change, so repeated height reports don't force
        // relayouts.
        if (web.getLayoutParams().height != height) web.setLayoutParams(new LayoutParams(-1, height));
    }

    /**
     * Every served file gets a 200 response with no-store and nosniff headers. Its CSP allows only
     * same-origin or inline scripts and styles, plus same-origin or data: images and fonts, and no
     * network connections, frames, media or objects.
     */
    public static WebResourceResponse resource(String type, InputStream body) {
        HashMap<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline' data:; img-src 'self' data:; font-src 'self' data:; connect-src 'none'; frame-src 'none'; media-src 'none'; object-src 'none'; base-uri 'self'");
        return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, body);
    }
    /**
     * Returns a zero-byte body; the reason text is "Not Found" only for 404 and "Unavailable" for
     * every other code.
     */
    public static WebResourceResponse empty(int code) { return new WebResourceResponse("text/plain", "UTF-8", code, code == 404 ? "Not Found" : "Unavailable", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }

    /**
     * Bridge methods are called from the WebView's JavaScript thread, so UI work is posted to the
     * UI thread.
     */
    public static final class Host {
        private final OxfordOriginalView outer; public Host(OxfordOriginalView view) { outer = view; }
        /**
         * The reported value only triggers a refit; values outside 0 to 2,000,000 are ignored.
         */
        @JavascriptInterface public void height(int value) { if (value < 0 || value > 2_000_000) return; outer.dialog.a.runOnUiThread(() -> { if (outer.attached()) outer.fitViewport(); }); }
        @JavascriptInterface public void ready() { outer.dialog.a.runOnUiThread(() -> { if (outer.attached()) { outer.fitViewport(); outer.dialog.scroll.post(new WordLookupTask(outer.dialog, outer.entry, 2));
            // Saved scroll is restored only when there is no anchor to jump to.
            if (outer.entry.originalAnchor.isEmpty()) outer.web.post(() -> { if (outer.attached()) outer.web.scrollTo(0, outer.entry.originalWebScrollY); }); } }); }
        /**
         * Payloads of 65536 chars or more are dropped. Parsing and reserializing stores only a
         * valid JSON array, since the value is later spliced into the injected script.
         */
        @JavascriptInterface public void state(String raw) { if (raw == null || raw.length() >= 65536) return; try { outer.entry.originalUiState = new JSONArray(raw).toString(); } catch (Exception ignored) {} }
        @JavascriptInterface public void anchor(int value) {}
    }
}
