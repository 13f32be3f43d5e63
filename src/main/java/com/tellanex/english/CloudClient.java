/*
 * Sends the app's AI, OCR, cover and speech requests to the backend through BackendClient, and
 * turns the replies into checked results, keeping on-disk caches so repeated requests skip the
 * network. Prompt-based calls go through a ChatTransport that defaults to requestChat, which picks
 * the backend purpose from the system prompt. Word lookups take the chat path or the separate
 * geminiTransport depending on the wordProvider setting. Sentence translations and audio are
 * written atomically under the app files directory, named by SHA-256 keys. Article translations
 * are saved batch by batch through Store, and word lookups are cached through WordLookupCache.
 * error and httpError turn failures into Chinese messages for the user.
 */
package com.tellanex.english;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudClient {
    final Context context;
    final Secrets settings;
    final Store store;
    final ChatTransport transport;
    /**
     * Used only for word lookups when the provider is not "deepseek"; its reply must be in the
     * candidates/parts shape that GeminiWord.parse reads, not the shape that AiContract.response
     * reads.
     */
    final ChatTransport geminiTransport;
    final WholeArticleAudio whole;
    final File audioDir;
    /**
     * Lets only one cache-missing word lookup run at a time, so two threads asking for the same
     * word do not both call the service.
     */
    final Object lookupLock = new Object();
    interface Progress { void update(String text); }
    /**
     * A replaceable seam for chat calls; the constructors that pass null fall back to the
     * backend-calling methods of this class.
     */
    interface ChatTransport { String exchange(String model, String system, String input) throws Exception; }

    CloudClient(Context context, Secrets settings, Store store) { this(context, settings, store, null, null); }
    CloudClient(Context context, Secrets settings, Store store, ChatTransport transport) { this(context, settings, store, transport, null); }
    CloudClient(Context context, Secrets settings, Store store, ChatTransport transport, ChatTransport geminiTransport) {
        this.context = context; this.settings = settings; this.store = store; this.whole = new WholeArticleAudio(this);
        // Every cached audio file from path() lives in this directory; it is created here so later
        // AtomicFile writes have a parent.
        audioDir = new File(context.getFilesDir(), "audio"); audioDir.mkdirs();
        this.transport = transport == null ? this::requestChat : transport;
        this.geminiTransport = geminiTransport == null ? this::requestGeminiWord : geminiTransport;
    }

    /**
     * Returns 64 lowercase hex characters for the SHA-256 of the UTF-8 text. Masking with 255
     * undoes Java's signed bytes: byte -85 becomes 171, whose high nibble 10 gives 'a' and low
     * nibble 11 gives 'b'.
     */
    static String hash(String text) throws Exception {
        byte[] b = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        char[] h="0123456789abcdef".toCharArray(), r=new char[b.length*2];
        for(int i=0;i<b.length;i++){int v=b[i]&255;r[i*2]=h[v>>>4];r[i*2+1]=h[v&15];}
        return new String(r);
    }

    /**
     * Picks a user message by exception type, checked in this order. UnsupportedVersion passes its
     * own message through. Any other exception shows its message, or a generic retry text when the
     * message is null.
     */
    static String error(Exception exception) {
        if (exception instanceof UnknownHostException || exception instanceof ConnectException) {
            return "无法连接服务。请检查网络；已缓存的内容仍可使用。";
        }
        if (exception instanceof SocketTimeoutException) {
            return "服务响应超时，请稍后重试。已完成内容已保存。";
        }
        if (exception instanceof SSLException) {
            return "安全连接失败，请检查网络和手机时间。";
        }
        if (exception instanceof AiContract.UnsupportedVersion) {
            return exception.getMessage();
        }
        if (exception instanceof JSONException) {
            return "服务返回的内容格式不完整，请重试。";
        }
        if (exception instanceof GeneralSecurityException) {
            return "无法读取加密凭据，请在设置中重新保存密钥。";
        }
        return exception.getMessage() == null ? "处理失败，请重试。" : exception.getMessage();
    }

    /**
     * Builds the exception rather than throwing it, so callers write throw httpError(...). 400 and
     * 404 share one reason, and 401 and 403 share another. Any other code, for example 503, gets
     * the default text with the number embedded. The service name leads the message before a
     * full-width colon.
     */
    static IOException httpError(int code, String service) {
        String reason;
        switch (code) {
            case 401:
            case 403:
                reason = "认证失败，请检查密钥、地区、资源及音色权限。";
                break;
            case 404:
            case 400:
                reason = "请求配置有误，请检查模型、资源 ID 和音色。";
                break;
            case 429:
                reason = "请求过于频繁或额度不足，请稍后重试或检查额度。";
                break;
            default:
                reason = "服务暂时不可用（HTTP " + code + "），请稍后重试。";
        }
        return new IOException(service + "：" + reason);
    }

    /**
     * The model setting defaults to "deepseek-flash" and is passed both to the transport and to
     * AiContract.response, which labels the reply with it.
     */
    private AiContract.Reply chat(AiPrompts.Prompt prompt, String input) throws Exception {
        String model = settings.get("model", "deepseek-flash");
        return AiContract.response(transport.exchange(model, prompt.text, input), model);
    }

    /**
     * Builds a non-streaming chat-completion body with temperature 0.2, a 4096 token cap and a
     * JSON-object response format. The system and user messages are always in that order.
     */
    static JSONObject chatBody(String model, String system, Object input) throws org.json.JSONException {
        JSONObject body = new JSONObject().put("model", model).put("stream", false).put("temperature", 0.2)
                .put("max_tokens", 4096).put("response_format", new JSONObject().put("type", "json_object"))
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("role", "system").put("content", system))
                        .put(new JSONObject().put("role", "user").put("content", input)));
        // Only the exact model "deepseek-flash" gets thinking disabled; other model names are sent
        // without the field.
        if ("deepseek-flash".equals(model)) body.put("thinking", new JSONObject().put("type", "disabled"));
        return body;
    }

    // The backend task is chosen by which system prompt is being sent.
    private String requestChat(String model, String system, String input) throws Exception {
        // Matches the full prompt text exactly, so any prompt that is not one of the three, such
        // as AiPrompts.PROBE, becomes "probe".
        String purpose = system.equals(AiPrompts.TRANSLATION.text) ? "translation"
                : system.equals(ArticleGeneration.PROMPT.text) ? "article"
                : system.equals(AiPrompts.WORD.text) ? "word" : "probe";
        // Translation input is a JSON array of id/en pairs. A probe always sends an empty object
        // whatever the input is. Article and word input must parse as a JSON object, or a
        // JSONException is thrown.
        Object inputValue = purpose.equals("translation") ? new JSONArray(input)
                : purpose.equals("probe") ? new JSONObject() : new JSONObject(input);
        // Tags DeepSeek word requests so the backend can tell them apart from requestGeminiWord's
        // "gemini" ones, which use the same "word" purpose.
        if (purpose.equals("word")) ((JSONObject) inputValue).put("provider", "deepseek");
        return new BackendClient(context, settings).result(purpose, inputValue);
    }

    private String requestGeminiWord(String model, String system, String input) throws Exception {
        return new BackendClient(context, settings).result("word", new JSONObject(input).put("provider", "gemini"));
    }

    /**
     * Any provider value other than "deepseek" goes to geminiTransport, and its raw reply is
     * checked by GeminiWord.parse instead of AiContract.response.
     */
    AiContract.Reply lookupReply(String input) throws Exception {
        if (GeminiWord.provider(settings).equals("deepseek")) return chat(AiPrompts.WORD, input);
        return GeminiWord.parse(geminiTransport.exchange(GeminiWord.MODEL, AiPrompts.WORD.text, input));
    }

    byte[] generateCover(Article article) throws Exception {
        return new BackendClient(context, settings).file("cover", new JSONObject()
                        .put("title", article.title).put("body", article.body), 10_000_000, null);
    }

    String translateSentence(String sentence) throws Exception {
        // The versioned prefix is part of the key, so changing it makes every earlier cached
        // sentence file miss.
        String hash = hash("sentence-zh-1\n" + sentence);
        File file = new File(context.getFilesDir(), "sentence_translation_" + hash + ".txt");
        // A cache hit returns the stored text with no network call and no check of its content.
        if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The single sentence uses index 0 to match id 0 in the request, so
        // AiContract.translations can map the reply back and get(0) finds it.
        List<Sentence> batch = Collections.singletonList(new Sentence(0, sentence, ""));
        JSONArray input = new JSONArray().put(new JSONObject().put("id", 0).put("en", sentence));
        String translated = AiContract.translations(chat(AiPrompts.TRANSLATION, input.toString()).data, batch).get(0);
        // AtomicFile writes to a side file and renames it on finishWrite. On failure failWrite
        // discards the partial write, so a truncated file is never read back as a cache hit.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(translated.getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
            return translated;
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    JSONObject generateArticle(String idea) throws Exception {
        // The request text from ArticleGeneration is wrapped under "requirements", and the reply
        // data must pass ArticleGeneration.accept.
        String input = ArticleGeneration.request(idea);
        return ArticleGeneration
                .accept(chat(ArticleGeneration.PROMPT, new JSONObject().put("requirements", input).toString()).data);
    }

    void translate(Article article, Progress progress) throws Exception {
        List<Sentence> pending = new ArrayList<>();
        // Only sentences whose Chinese is blank after trimming are sent, so a rerun after
        // cancellation resumes where it stopped.
        for (Sentence sentence : article.sentences) { if (sentence.zh.trim().isEmpty()) pending.add(sentence); }
        // Sends batches of 8. With 20 pending sentences the batches are 0–7, 8–15 and 16–19, and
        // each batch is saved before the next starts.
        for (int start = 0; start < pending.size(); start += 8) {
            // Cancellation and deletion are checked before each batch. Finished batches stay
            // saved, and the remaining sentences are picked up next time.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已取消");
            if (store.get(article.id) == null) throw new IOException("文章已删除");
            List<Sentence> batch = pending.subList(start, Math.min(start + 8, pending.size()));
            JSONArray input=new JSONArray(); for(Sentence s:batch) input.put(new JSONObject().put("id",s.index).put("en",s.en));
            progress.update("翻译中 · 已完成 "+article.translated()+" / "+article.sentences.size()+" 句");
            AiContract.Reply reply = chat(AiPrompts.TRANSLATION, input.toString());
            Map<Integer,String> results = AiContract.translations(reply.data, batch);
            // The saved request records the prompt and reply source, tagged with the
            // luma.translation schema at version 1.
            JSONObject request = AiContract.source(AiPrompts.TRANSLATION, reply)
                    .put("schema", "luma.translation").put("schemaVersion", 1);
            store.translations(article.id, article.body, batch, results, request.toString());
            // Re-reads the stored article and copies the saved Chinese back onto the caller's
            // sentences, so article.translated() in the progress text counts what Store actually
            // kept. s.index is used as a position in current.sentences.
            Article current = store.get(article.id); if(current==null) throw new IOException("文章已删除");
            for(Sentence s:batch) s.zh=current.sentences.get(s.index).zh;
            progress.update("翻译中 · 已完成 "+article.translated()+" / "+article.sentences.size()+" 句");
        }
    }

    JSONObject recognize(JSONArray images) throws Exception {
        // Fewer than 1 or more than 10 images are rejected before any photo is encoded.
        if (images.length() < 1 || images.length() > 10)
            throw new IOException("每篇请选择 1–10 张照片。");
        JSONArray encoded = new JSONArray();
        int total = 0;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            byte[] bytes = PhotoFiles.encoded(context, image.getString("file"), image.optInt("rotation"));
            total += bytes.length;
            // The limit applies to the running total of encoded bytes, before Base64, so the check
            // fails as soon as the images so far pass 8,000,000 bytes.
            if (total > 8_000_000) throw new IOException("照片总量较大，请减少本次照片数量。");
            encoded.put(Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        String reply = new BackendClient(context, settings).result("ocr", new JSONObject().put("images", encoded));
        // The image count is given to OcrContract.accept so the reply can be checked against the
        // number of photos sent.
        return OcrContract.accept(AiContract.response(reply, settings.get("model", "deepseek-flash")), images.length());
    }

    JSONObject cachedLookup(String original, String sentence) throws Exception {
        return new WordLookupCache(store).find(original, sentence);
    }

    /**
     * Double-checked caching: the first check runs without the lock so cache hits never wait. The
     * second check inside the lock catches an entry that another thread stored while this one
     * waited. Hits are promoted in the cache either way.
     */
    JSONObject lookup(String original, String sentence) throws Exception {
        WordLookupCache cache = new WordLookupCache(store);
        JSONObject hit = cachedLookup(original, sentence);
        if (hit != null) {
            cache.promote(original, hit);
            return hit;
        }
        synchronized (lookupLock) {
            hit = cachedLookup(original, sentence);
            if (hit != null) {
                cache.promote(original, hit);
                return hit;
            }
            // Checked after waiting for the lock, so a cancelled caller does not start a network
            // request.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已取消");
            AiContract.Reply reply = lookupReply(new JSONObject().put("word", original).put("sentence", sentence)
                    .toString());
            // The new entry is stored with both the word and its sentence, so a later call with
            // the same pair finds it through cachedLookup.
            JSONObject entry = WordLookupCache.sourced(AiContract.newWord(reply), original, sentence);
            cache.put(original, sentence, entry);
            return entry;
        }
    }

    File path(String text, boolean chinese, String accent) throws Exception {
        // Chinese audio keys include the doubaoResource setting, so changing that setting gives
        // new file names instead of reusing old audio. English uses a fixed tag.
        String resource = chinese ? "doubao-v3:" + settings.get("doubaoResource", "seed-tts-2.0") : "azure-rest-v1";
        return new File(audioDir, hash(resource + "\n" + accent + "\n" + text) + ".mp3");
    }

    /**
     * Files of 64 bytes or less do not count as cached. This matches the threshold in speech, and
     * any error while building the path reports "not cached".
     */
    boolean cached(String text, boolean chinese, String accent) {
        try {
            File file = path(text, chinese, accent);
            return file.isFile() && file.length() > 64;
        } catch (Exception ignored) {
            return false;
        }
    }

    void testDeepSeek() throws Exception {
        // The PROBE prompt is sent as purpose "probe" with an empty object. The reply passes only
        // if "ok" is the boolean true; the string "true" fails.
        JSONObject result = chat(AiPrompts.PROBE, "Connection test").data;
        if (!Boolean.TRUE.equals(result.opt("ok"))) throw new IOException("服务验证未通过");
    }

    File speech(String text, boolean chinese, String accent) throws Exception {
        return speech(text, chinese, accent, false);
    }

    /**
     * Synchronized on this client, so only one synthesis or cache check runs at a time. regenerate
     * skips the cache and overwrites the existing file.
     */
    synchronized File speech(String text, boolean chinese, String accent, boolean regenerate) throws Exception {
        File target = path(text, chinese, accent);
        if (!regenerate && target.isFile() && target.length() > 64) return target;
        byte[] audio = new BackendClient(context, settings).file("tts", new JSONObject()
                        .put("text", text).put("chinese", chinese).put("voice", accent), 10_000_000, null);
        // Replies under 65 bytes are rejected, so every saved file passes the greater-than-64
        // check in cached and in the reuse test above.
        if (audio.length < 65) throw new IOException("语音服务未返回有效音频");
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(audio);
            atomic.finishWrite(output);
            return target;
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

}
