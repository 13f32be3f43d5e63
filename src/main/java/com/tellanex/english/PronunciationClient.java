/*
 * Scores a spoken WAV recording against an English reference text and caches the outcome on disk.
 * assess normalizes the reference, checks that the recording is 16 kHz mono 16-bit PCM, passes the
 * bytes to a Transport (by default an authenticated backend request) and turns the JSON reply into
 * a versioned result with overall, word and phoneme scores. save and cachedEntry keep one manifest
 * per normalized reference and mode, which points to a uniquely named recording and its SHA-256.
 * Both hold a class-wide lock. cancel aborts a request from another thread, and interruption of
 * the calling thread is checked between steps.
 */
package com.tellanex.english;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PronunciationClient {
    static final int VERSION = 1;
    static final int MAX_SECONDS = 30;
    /**
     * Read limit for a whole WAV file, 1,024,000 bytes. It leaves room for the 960,000 data bytes
     * that 30 seconds at 32,000 bytes per second allow, plus the header chunks.
     */
    private static final int MAX_WAV = 1024 * 1000;
    /**
     * Upper bound in characters for a reply body and in bytes for a manifest read from disk.
     */
    private static final int MAX_JSON = 2_000_000;

    /**
     * Pairs a validated result with the recording file whose SHA-256 matched the manifest when the
     * entry was loaded.
     */
    static final class CacheEntry {
        final JSONObject result;
        final File recording;

        CacheEntry(JSONObject result, File recording) {
            this.result = result;
            this.recording = recording;
        }
    }

    /**
     * Seam for the network step: it receives the validated WAV bytes and the normalized reference,
     * and returns the raw JSON body that parse will check.
     */
    interface Transport {
        String exchange(byte[] audioBytes, String reference, boolean wordMode) throws Exception;
    }

    /**
     * Static, so every instance that writes the same files directory serializes its manifest and
     * recording updates against the others.
     */
    private static final Object CACHE_LOCK = new Object();
    private final Context context;
    private final Secrets settings;
    private final File directory;
    private final Transport transport;
    private final Object connectionLock = new Object();
    /**
     * Volatile, because request sets it on the worker thread while cancel reads it from another
     * thread.
     */
    private volatile BackendClient backend;
    private HttpURLConnection activeConnection;

    PronunciationClient(Context context, Secrets settings) {
        this(context, settings, null);
    }

    PronunciationClient(Context context, Secrets settings, Transport transport) {
        this.settings = settings;
        this.context = context;
        directory = new File(context.getFilesDir(), "pronunciation");
        // A null transport selects request, so callers that pass nothing get the backend path, and
        // a stub can be injected instead.
        this.transport = transport == null ? this::request : transport;
    }

    /**
     * The steps run in this order so that bad input fails before any network use. Interruption is
     * checked again after the exchange, so a cancel that arrives while the reply is in flight
     * discards the reply instead of parsing it.
     */
    JSONObject assess(File wavFile, String reference, boolean wordMode) throws Exception {
        String text = reference(reference);
        interrupted();
        byte[] audio = audio(wavFile);
        String body = transport.exchange(audio, text, wordMode);
        interrupted();
        return parse(object(body), text, wordMode);
    }

    /**
     * Reads the volatile backend once into a local, so a request that finishes and clears the
     * field concurrently cannot cause a null dereference.
     */
    void cancel() {
        BackendClient activeBackend = backend;
        if (activeBackend != null) activeBackend.cancel();

        HttpURLConnection connection;
        // The connection is taken and cleared under the lock, but it is disconnected outside the
        // lock, so a slow disconnect never blocks other users of connectionLock.
        synchronized (connectionLock) {
            connection = activeConnection;
            activeConnection = null;
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Builds the assessment configuration: hundred-point grading at phoneme granularity with IPA
     * symbols. Miscue detection is switched on only in sentence mode, since a single word has no
     * insertions or omissions to find.
     */
    static JSONObject parameters(String reference, boolean wordMode) throws IOException {
        try {
            return new JSONObject()
                    .put("ReferenceText", reference(reference))
                    .put("GradingSystem", "HundredMark")
                    .put("Granularity", "Phoneme")
                    .put("Dimension", "Comprehensive")
                    .put("PhonemeAlphabet", "IPA")
                    .put("EnableMiscue", !wordMode);
        } catch (JSONException error) {
            throw format();
        }
    }

    /**
     * Turns the service reply into the result schema that validateResult and the cache understand.
     * Only the first NBest candidate is used. Every score must be a finite number from 0 to 100,
     * and anything malformed becomes the generic format error.
     */
    static JSONObject parse(JSONObject response, String reference, boolean wordMode) throws IOException {
        String expected = reference(reference);
        try {
            if (response == null) throw format();
            Object status = response.opt("RecognitionStatus");
            // Success is accepted either as the string "Success" or as a numeric status equal to
            // 0, because replies can report the status in either form.
            boolean success = "Success".equals(status)
                    || (status instanceof Number && ((Number) status).doubleValue() == 0);
            if (!success) {
                // Silence and unclear-speech statuses get their own user-facing message, so the
                // user is told to record again rather than shown a format error.
                if ("NoMatch".equals(status) || "InitialSilenceTimeout".equals(status)
                        || "BabbleTimeout".equals(status)) {
                    throw new IOException("没有识别到清晰的英文语音，请靠近麦克风重新录制。");
                }
                if ("Error".equals(status)) {
                    throw new IOException("发音评测暂时失败，请重新录制后重试。");
                }
                throw format();
            }
            JSONArray best = response.optJSONArray("NBest");
            if (best == null || best.length() == 0) throw format();
            JSONObject firstCandidate = best.optJSONObject(0);
            if (firstCandidate == null) throw format();

            JSONObject result = new JSONObject()
                    .put("version", VERSION)
                    .put("text", expected)
                    .put("wordMode", wordMode)
                    .put("alphabet", "IPA");

            // Counts how many scores were present at any level. A reply that parses but carries no
            // score at all is rejected at the end.
            int scores = 0;
            JSONObject assessment = assessment(firstCandidate);
            scores += score(assessment, "PronScore", result, "score");
            scores += score(assessment, "AccuracyScore", result, "accuracy");
            scores += score(assessment, "FluencyScore", result, "fluency");
            scores += score(assessment, "CompletenessScore", result, "completeness");
            JSONArray resultWords = new JSONArray();
            JSONArray words = optionalArray(firstCandidate, "Words");
            // Starts true only when words exist, and each word that is not an Omission clears it.
            // For example, three words all marked Omission throw below, while an empty word list
            // never triggers this check.
            boolean onlyOmissions = words.length() > 0;
            // Caps the word count at 512 and the phonemes per word at 256, which bounds the work
            // and the size of the result built from a reply.
            if (words.length() > 512) throw format();
            for (int i = 0; i < words.length(); i++) {
                JSONObject wordValue = words.optJSONObject(i);
                if (wordValue == null) throw format();
                JSONObject wordResult = new JSONObject().put("word", requiredString(wordValue, "Word", 256));
                JSONObject wordAssessment = assessment(wordValue);
                scores += score(wordAssessment, "AccuracyScore", wordResult, "accuracy");
                String error = optionalString(wordAssessment, "ErrorType", 80);
                if (error != null) wordResult.put("error", error);
                onlyOmissions &= "Omission".equals(error);

                JSONArray resultPhonemes = new JSONArray();
                JSONArray phonemes = optionalArray(wordValue, "Phonemes");
                if (phonemes.length() > 256) throw format();
                for (int j = 0; j < phonemes.length(); j++) {
                    JSONObject phoneme = phonemes.optJSONObject(j);
                    if (phoneme == null) throw format();
                    String symbol = requiredString(phoneme, "Phoneme", 64);
                    JSONObject resultPhoneme = new JSONObject()
                            .put("symbol", symbol)
                            .put("rawSymbol", symbol);
                    scores += score(assessment(phoneme), "AccuracyScore", resultPhoneme, "accuracy");
                    resultPhonemes.put(resultPhoneme);
                }
                wordResult.put("phonemes", resultPhonemes);
                resultWords.put(wordResult);
            }
            if (onlyOmissions) throw new IOException("没有识别到可评测的英文内容，请重新录制。");
            if (scores == 0) throw new IOException("服务没有返回发音评分，请重试。");
            result.put("words", resultWords);
            return result;
        } catch (JSONException error) {
            throw format();
        }
    }

    /**
     * Convenience wrappers for the two halves of cachedEntry. Each call re-reads and re-verifies
     * the manifest and the recording.
     */
    JSONObject cached(String reference, boolean wordMode) {
        CacheEntry entry = cachedEntry(reference, wordMode);
        return entry == null ? null : entry.result;
    }

    File cachedRecording(String reference, boolean wordMode) {
        CacheEntry entry = cachedEntry(reference, wordMode);
        return entry == null ? null : entry.recording;
    }

    /**
     * Returns null on any failure (missing, corrupt, newer-version or mismatched manifest, altered
     * recording), so callers only need to handle a hit or a miss.
     */
    CacheEntry cachedEntry(String reference, boolean wordMode) {
        synchronized (CACHE_LOCK) {
            try {
                String text = reference(reference);
                JSONObject pointer = readManifest(manifest(text, wordMode));
                if (pointer == null) return null;
                requireVersion(pointer);
                JSONObject result = pointer.optJSONObject("result");
                result = validateResult(result, text, wordMode);
                String name = requiredString(pointer, "recording", 180);
                String key = key(text, wordMode);
                // The name must be this entry's key plus a UUID and end in .wav. This keeps the
                // referenced file inside the directory and tied to this reference and mode.
                if (!name.matches(key + "-[a-f0-9-]{36}\\.wav")) return null;
                File audio = new File(directory, name);
                byte[] wav = audio(audio);
                String hash = requiredString(pointer, "sha256", 64);
                // The recording is re-read through audio(), so it must still be a valid WAV, and
                // its digest must equal the stored one.
                if (!hash.matches("[a-f0-9]{64}") || !hash.equals(hash(wav))) return null;
                return new CacheEntry(result, audio);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Validation and reading the audio happen before the lock is taken, so slow I/O on bad input
     * does not block other cache users.
     */
    void save(String reference, boolean wordMode, File wavFile, JSONObject result) throws Exception {
        String text = reference(reference);
        JSONObject cleanResult = validateResult(result, text, wordMode);
        byte[] audio = audio(wavFile);
        synchronized (CACHE_LOCK) {
            interrupted();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("跟读结果保存失败，请检查剩余空间。");
            }
            File pointerFile = manifest(text, wordMode);
            JSONObject previous = null;
            try {
                previous = readManifest(pointerFile);
            } catch (InterruptedIOException error) {
                // InterruptedIOException is itself an IOException, so it is rethrown first.
                // Otherwise a cancellation would be swallowed by the catch below.
                throw error;
            } catch (IOException ignored) {
                // An unreadable manifest is simply overwritten below.
            }
            // A manifest written by a newer version throws here, so this older code does not
            // overwrite data it cannot read.
            if (previous != null) {
                requireVersion(previous);
                JSONObject previousResult = previous.optJSONObject("result");
                if (previousResult != null) requireVersion(previousResult);
            }
            String key = key(text, wordMode);
            // Each save gets a fresh UUID name, so a reader never sees a half-replaced recording
            // under a name that an existing manifest points to.
            File newAudio = new File(directory, key + "-" + UUID.randomUUID() + ".wav");
            boolean complete = false;
            try {
                // The recording is written before the manifest. A manifest is therefore never
                // published that names a file that does not exist yet.
                atomicWrite(newAudio, audio);
                interrupted();
                JSONObject pointer = new JSONObject()
                        .put("version", VERSION)
                        .put("result", cleanResult)
                        .put("recording", newAudio.getName())
                        .put("sha256", hash(audio));
                atomicWrite(pointerFile, pointer.toString().getBytes(StandardCharsets.UTF_8));
                complete = true;
            } finally {
                // If the audio or manifest write fails or is interrupted, the new recording is
                // deleted. The previous manifest and its recording stay intact.
                if (!complete) new AtomicFile(newAudio).delete();
            }
            // Old recordings are removed only after the new manifest has been written.
            try {
                // Matches every recording for this key, including ones left by earlier failed or
                // interrupted saves, and deletes all but the one just referenced.
                File[] obsolete = directory.listFiles((dir, name) ->
                        name.matches(key + "-[a-f0-9-]{36}\\.wav"));
                if (obsolete != null) {
                    for (File old : obsolete) {
                        if (!old.equals(newAudio)) //noinspection ResultOfMethodCallIgnored
                            old.delete();
                    }
                }
            } catch (SecurityException ignored) {
                // Disk cleanup is best-effort; cachedEntry() verifies whichever recording is referenced.
            }
        }
    }

    /**
     * The manifest is named after the key of the normalized reference, so spacing variants of the
     * same text share one file.
     */
    File manifest(String reference, boolean wordMode) throws IOException {
        return new File(directory, key(reference(reference), wordMode) + ".json");
    }

    private String request(byte[] audioBytes, String reference, boolean wordMode) throws IOException {
        // A new BackendClient is created per request and published through backend before the
        // call, so cancel can reach it.
        BackendClient authenticatedBackend = new BackendClient(context, settings);
        backend = authenticatedBackend;
        try {
            JSONObject request = new JSONObject()
                    .put("wav", Base64.encodeToString(audioBytes, Base64.NO_WRAP))
                    .put("reference", reference)
                    .put("wordMode", wordMode);
            // The WAV bytes are sent as unwrapped Base64 inside the JSON request, together with
            // the reference and the mode.
            return authenticatedBackend.result("assessment", request);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("发音评测请求失败，请检查后端连接。", error);
        } finally {
            // The field is cleared only if it still holds this client, so a newer request that has
            // replaced it stays cancellable.
            if (backend == authenticatedBackend) backend = null;
        }
    }

    private static final class ServiceFailure extends IOException {
        final int status;

        ServiceFailure(int status) {
            this.status = status;
        }
    }

    private static IOException serviceError(int status) {
        String message;
        switch (status) {
            case 400:
            case 404:
                message = "Azure 无法处理这次评测，请检查地区设置或重新录制。";
                break;
            case 401:
            case 403:
                message = "Azure 认证失败，请检查 Speech Key、资源地区和评测权限。";
                break;
            case 413:
                message = "录音超过服务限制，请将录音控制在 30 秒以内。";
                break;
            case 429:
                message = "发音评测请求过于频繁或额度不足，请稍后再试。";
                break;
            default:
                message = "发音评测服务暂时不可用（HTTP " + status + "），请稍后重试。";
                break;
        }
        return new IOException(message);
    }

    /**
     * Scores may sit in a nested PronunciationAssessment object or directly on the element. A
     * missing or null nested value falls back to the element itself, and any other type is a
     * format error.
     */
    private static JSONObject assessment(JSONObject object) throws IOException {
        Object value = object.opt("PronunciationAssessment");
        if (value == null || value == JSONObject.NULL) return object;
        if (value instanceof JSONObject) return (JSONObject) value;
        throw format();
    }

    /**
     * Returns 1 when a valid score was copied and 0 when it is absent or null. For example, a
     * candidate with only PronScore and AccuracyScore contributes 2 to the count.
     */
    private static int score(JSONObject source, String sourceName, JSONObject target, String targetName)
            throws IOException, JSONException {
        Object value = source.opt(sourceName);
        if (value == null || value == JSONObject.NULL) return 0;
        if (!(value instanceof Number)) throw format();
        double score = ((Number) value).doubleValue();
        if (!Double.isFinite(score) || score < 0 || score > 100) throw format();
        target.put(targetName, score);
        return 1;
    }

    private static JSONArray optionalArray(JSONObject source, String name) throws IOException {
        Object value = source.opt(name);
        if (value == null || value == JSONObject.NULL) return new JSONArray();
        if (!(value instanceof JSONArray)) throw format();
        return (JSONArray) value;
    }

    /**
     * The length limit is checked before trimming, so whitespace padding counts against max.
     */
    private static String optionalString(JSONObject source, String name, int max) throws IOException {
        Object value = source.opt(name);
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof String) || ((String) value).length() > max) throw format();
        return ((String) value).trim();
    }

    private static String requiredString(JSONObject source, String name, int max) throws IOException {
        String value = optionalString(source, name, max);
        if (value == null || value.isEmpty()) throw format();
        return value;
    }

    /**
     * Trims the reference and collapses whitespace runs to one space, so "  hello   world "
     * becomes "hello world". Texts that are blank or longer than 4000 characters after this are
     * rejected.
     */
    private static String reference(String reference) throws IOException {
        if (reference == null) throw new IOException("没有可跟读的英文内容。");
        String value = reference.trim().replaceAll("\\s+", " ");
        if (value.isEmpty()) throw new IOException("没有可跟读的英文内容。");
        if (value.length() > 4000) throw new IOException("跟读内容过长，请选择一个单词或一句英文。");
        return value;
    }

    /**
     * Builds a fresh copy that keeps only known fields. The text and wordMode must match the
     * requested reference exactly, so a result cannot be stored or served under the wrong key.
     */
    private static JSONObject validateResult(JSONObject source, String reference, boolean wordMode)
            throws IOException {
        if (source == null) throw format();
        requireVersion(source);
        Object cachedModeValue = source.opt("wordMode");
        if (!reference.equals(source.opt("text"))
                || !(cachedModeValue instanceof Boolean)
                || ((Boolean) cachedModeValue) != wordMode) {
            throw new IOException("跟读结果与录音内容不一致，请重新录制。");
        }
        try {
            JSONObject clean = new JSONObject()
                    .put("version", VERSION)
                    .put("text", reference)
                    .put("wordMode", wordMode);
            int scores = 0;
            for (String name : new String[]{"score", "accuracy", "fluency", "completeness"}) {
                scores += score(source, name, clean, name);
            }
            String alphabet = optionalString(source, "alphabet", 20);
            if (alphabet != null) clean.put("alphabet", alphabet);

            // Unlike parse, this requires a words array, since every result that parse produces
            // contains one.
            if (!(source.opt("words") instanceof JSONArray)) throw format();
            JSONArray sourceWords = source.getJSONArray("words");
            JSONArray cleanWords = new JSONArray();
            if (sourceWords.length() > 512) throw format();
            for (int i = 0; i < sourceWords.length(); i++) {
                JSONObject word = sourceWords.optJSONObject(i);
                if (word == null) throw format();
                JSONObject cleanWord = new JSONObject().put("word", requiredString(word, "word", 256));
                scores += score(word, "accuracy", cleanWord, "accuracy");
                String error = optionalString(word, "error", 80);
                if (error != null) cleanWord.put("error", error);

                JSONArray sourcePhonemes = optionalArray(word, "phonemes");
                JSONArray cleanPhonemes = new JSONArray();
                if (sourcePhonemes.length() > 256) throw format();
                for (int j = 0; j < sourcePhonemes.length(); j++) {
                    JSONObject phoneme = sourcePhonemes.optJSONObject(j);
                    if (phoneme == null) throw format();
                    JSONObject cleanPhoneme = new JSONObject().put(
                            "symbol", requiredString(phoneme, "symbol", 64));
                    String rawSymbol = optionalString(phoneme, "rawSymbol", 64);
                    if (rawSymbol != null) cleanPhoneme.put("rawSymbol", rawSymbol);
                    scores += score(phoneme, "accuracy", cleanPhoneme, "accuracy");
                    cleanPhonemes.put(cleanPhoneme);
                }
                cleanWord.put("phonemes", cleanPhonemes);
                cleanWords.put(cleanWord);
            }
            if (scores == 0) throw format();
            clean.put("words", cleanWords);
            return clean;
        } catch (JSONException error) {
            throw format();
        }
    }

    /**
     * The version is compared as a double, so 1 and 1.0 both pass. A higher value gets the upgrade
     * message, and any other value, such as 0, is a format error.
     */
    private static void requireVersion(JSONObject object) throws IOException {
        Object value = object.opt("version");
        if (!(value instanceof Number)) throw format();
        double version = ((Number) value).doubleValue();
        if (version > VERSION) throw new IOException("此跟读结果由较新版本保存，请升级应用后再试。");
        if (version != VERSION) throw format();
    }

    private static JSONObject object(String body) throws IOException {
        if (body == null || body.isEmpty() || body.length() > MAX_JSON) throw format();
        try {
            JSONTokener tokens = new JSONTokener(body);
            Object value = tokens.nextValue();
            // nextClean returning 0 means only whitespace follows the first value. A body such as
            // "{}{}" or "{} x" is therefore rejected.
            if (!(value instanceof JSONObject) || tokens.nextClean() != 0) throw format();
            return (JSONObject) value;
        } catch (JSONException error) {
            throw format();
        }
    }

    /**
     * A missing file returns null, meaning no cache. Any other read or parse failure throws.
     */
    private static JSONObject readManifest(File file) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        try {
            return object(new String(read(atomic.openRead(), MAX_JSON), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    private static void atomicWrite(File file, byte[] body) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(body);
            // Interruption is checked before finishWrite, so a cancelled write is rolled back and
            // the existing file is left unchanged.
            interrupted();
            atomic.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * Reads the whole file with the MAX_WAV limit, then walks the RIFF chunks. It accepts only one
     * PCM fmt chunk for 16,000 Hz, mono and 16-bit (byte rate 32,000, block align 2), and one
     * non-empty, even-length data chunk.
     */
    private static byte[] audio(File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("录音文件不存在，请重新录制。");
        byte[] wav;
        try {
            wav = read(new FileInputStream(file), MAX_WAV);
        } catch (InterruptedIOException error) {
            throw error;
        } catch (IOException error) {
            throw new IOException("录音无法读取或超过 30 秒，请重新录制。");
        }
        if (wav.length < 44 || !tag(wav, 0, "RIFF") || !tag(wav, 8, "WAVE")) {
            throw new IOException("录音格式不正确，请重新录制。");
        }
        // The RIFF size field excludes the 8-byte RIFF header. For example, a 1000-byte file must
        // store 992 there, and any other value is treated as truncated or padded.
        long end = uint(wav, 4) + 8;
        if (end != wav.length) throw new IOException("录音文件不完整，请重新录制。");
        boolean format = false;
        boolean data = false;
        long position = 12;
        while (position + 8 <= end) {
            // This cast cannot overflow, because the read limit keeps end far below the int range.
            int offset = (int) position;
            long chunkSize = uint(wav, offset + 4);
            // Chunks are word-aligned, so an odd size takes one pad byte. For example, a 7-byte
            // chunk at position 12 leads to the next chunk at 12 + 8 + 7 + 1 = 36.
            long next = position + 8 + chunkSize + (chunkSize & 1);
            if (next > end) throw new IOException("录音文件不完整，请重新录制。");
            if (tag(wav, offset, "fmt ")) {
                if (format || chunkSize < 16 || ushort(wav, offset + 8) != 1
                        || ushort(wav, offset + 10) != 1
                        || uint(wav, offset + 12) != 16_000
                        || uint(wav, offset + 16) != 32_000
                        || ushort(wav, offset + 20) != 2
                        || ushort(wav, offset + 22) != 16) {
                    throw new IOException("录音格式不受支持，请使用 16 kHz 单声道 PCM 录音。");
                }
                format = true;
            } else if (tag(wav, offset, "data")) {
                if (data || chunkSize == 0 || (chunkSize & 1) != 0) {
                    throw new IOException("没有有效录音，请重新录制。");
                }
                if (chunkSize > MAX_SECONDS * 32_000L) {
                    throw new IOException("录音超过 30 秒，请缩短后重新录制。");
                }
                data = true;
            }
            position = next;
            if (position == end) break;
            // Fewer than 8 leftover bytes cannot hold another chunk header, so they count as an
            // incomplete file.
            if (position + 8 > end) throw new IOException("录音文件不完整，请重新录制。");
        }
        if (!format || !data) throw new IOException("没有有效录音，请重新录制。");
        return wav;
    }

    /**
     * Compares bytes with the characters of value as unsigned ASCII codes. An offset out of range
     * returns false instead of throwing.
     */
    private static boolean tag(byte[] bytes, int offset, String value) {
        if (offset < 0 || value.length() + offset > bytes.length) return false;
        for (int index = 0; index < value.length(); index++) {
            if ((bytes[offset + index] & 0xff) != value.charAt(index)) return false;
        }
        return true;
    }

    /**
     * Reads a little-endian 16-bit value. The bytes 0x80 0x3E give 0x3E80 = 16000.
     */
    private static int ushort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Combines two little-endian halves into an unsigned 32-bit value, held in a long so sizes
     * above 2^31 stay positive.
     */
    private static long uint(byte[] bytes, int offset) {
        return ushort(bytes, offset) | ((long) ushort(bytes, offset + 2) << 16);
    }

    /**
     * Closes the given stream in all cases. It throws once the total would exceed limit, so a
     * 1,024,001-byte file fails against MAX_WAV. Interruption is checked after every buffer.
     */
    private static byte[] read(InputStream inputStream, int limit) throws IOException {
        try (InputStream input = inputStream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                interrupted();
                if (output.size() + length > limit) throw new IOException("评测数据过大，请重试。");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    /**
     * The mode prefix and newline keep word and sentence caches for the same text under different
     * keys. The result is a 64-character lowercase hex digest.
     */
    private static String key(String reference, boolean wordMode) throws IOException {
        return hash(((wordMode ? "word\n" : "sentence\n") + reference)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(byte[] bytes) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest) {
                int item = value & 0xff;
                // Each byte becomes two lowercase hex digits, high nibble first. For example, 0xA5
                // becomes "a5".
                hash.append(Character.forDigit(item >>> 4, 16));
                hash.append(Character.forDigit(item & 0xf, 16));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("无法校验跟读缓存，请重试。");
        }
    }

    /**
     * Checks the flag without clearing it, so callers further up still see that the thread was
     * interrupted.
     */
    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("已取消跟读评测。");
        }
    }

    /**
     * Returns a new exception rather than throwing it, so callers write "throw format()" and the
     * compiler sees that the branch ends.
     */
    private static IOException format() {
        return new IOException("发音评测返回的内容格式不完整，请重试。");
    }
}
