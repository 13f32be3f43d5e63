/*
 * Builds, caches and reads back whole-article speech audio. chunks and ssml turn a title and
 * sentences into size-limited markup with a bookmark per text. get asks the backend for audio,
 * stores the WAV bytes and a JSON list of per-slot start times under a hash of voice, title and
 * body, and returns a Track only after cached re-reads and validates both files. Track maps
 * playback milliseconds to slots and slots to sentences, with slot 0 as the title when one exists.
 */
package com.tellanex.english;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WholeArticleAudio {
    static final int RATE = 24000, MAX_CHARS = 3_500;
    private static final String KEY_PREFIX = "whole-pcm-v1\n";

    final File dir;
    final CloudClient cloud;

    WholeArticleAudio(CloudClient cloud) {
        this.cloud = cloud;
        dir = new File(cloud.context.getFilesDir(), "whole-audio-v1");
    }

    /**
     * One piece of text for markup; slot is the text's position, or -1 for a continuation piece
     * that gets no bookmark.
     */
    static final class Part {
        final String text;
        final int slot;
        final boolean title;
        Part(String text, int slot) { this(text, slot, false); }
        Part(String text, int slot, boolean title) {
            this.text = text;
            this.slot = slot;
            this.title = title;
        }
    }

    /**
     * Groups the title and sentences into chunks of at most MAX_CHARS characters. Only the first
     * piece of each text carries its slot; continuation pieces of a long text get slot -1.
     */
    static List<List<Part>> chunks(Article article) {
        // Slots follow this list's order, so with a title the first sentence is slot 1, matching
        // Track.slotFor.
        List<String> texts = new ArrayList<>();
        if (!article.title.trim().isEmpty()) texts.add(article.title.trim());
        for (Sentence sentence : article.sentences) texts.add(sentence.en);
        List<List<Part>> out = new ArrayList<>();
        List<Part> current = new ArrayList<>();
        int currentLength = 0;
        for (int slot = 0; slot < texts.size(); slot++) {
            String rest = texts.get(slot).trim();
            boolean first = true;
            while (!rest.isEmpty()) {
                int end = Math.min(MAX_CHARS, rest.length());
                if (end < rest.length()) {
                    // Example: a 5,000-character sentence whose last space before 3,500 sits at
                    // 3,200 gives pieces of 3,200 and 1,799 characters, since the leading space of
                    // the rest is trimmed.
                    int space = rest.lastIndexOf(' ', end);
                    // Avoid tiny chunks when there is no space near the chunk boundary,
                    // and never split a surrogate pair.
                    if (space > MAX_CHARS / 2) end = space;
                    else if (Character.isHighSurrogate(rest.charAt(end - 1))) end--;
                }
                String piece = rest.substring(0, end);
                rest = rest.substring(end).trim();
                // A piece never exceeds MAX_CHARS, so it always fits an empty chunk; only a
                // non-empty chunk is closed early.
                if (piece.length() + currentLength > MAX_CHARS && !current.isEmpty()) {
                    out.add(current);
                    current = new ArrayList<>();
                    currentLength = 0;
                }
                // Only the title's last piece is marked, so the pause falls after the whole title.
                boolean title = slot == 0 && !article.title.trim().isEmpty() && rest.isEmpty();
                current.add(new Part(piece, first ? slot : -1, title));
                // The +1 counts the space ssml writes after every part.
                currentLength += piece.length() + 1;
                first = false;
            }
        }
        if (!current.isEmpty()) out.add(current);
        return out;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Each text's first piece is preceded by a bookmark named "s" plus its slot, text and voice
     * are escaped, and a final "end" bookmark closes the voice.
     */
    static String ssml(List<Part> parts, String voice) {
        StringBuilder out = new StringBuilder("<speak version='1.0' xml:lang='en-US' ")
                .append("xmlns='http://www.w3.org/2001/10/synthesis'><voice name='")
                .append(xml(voice)).append("'>");
        for (Part part : parts) {
            if (part.slot >= 0) out.append("<bookmark mark='s").append(part.slot).append("'/>");
            out.append(xml(part.text)).append(' ');
            // A short pause after the title.
            if (part.title) out.append("<break time='350ms'/>");
        }
        return out.append("<bookmark mark='end'/></voice></speak>").toString();
    }

    static final class Track {
        final File file;
        final long[] starts;
        final long duration;
        final boolean hasTitle;
        Track(File file, long[] starts, long duration, boolean hasTitle) {
            this.file = file;
            this.starts = starts;
            this.duration = duration;
            this.hasTitle = hasTitle;
        }
        int slot(long ms) {
            // Gives the slot whose start is the last one at or before ms: with starts {0, 1200,
            // 3400} and ms 2000 the search returns -3, so -(-3)-2 = 1; a time before the first
            // start clamps to 0.
            int found = Arrays.binarySearch(starts, ms);
            return found >= 0 ? found : Math.max(0, -found - 2);
        }
        int sentence(int slot) { return Math.max(0, slot - (hasTitle ? 1 : 0)); }
        int slotFor(boolean title, int sentence) { return title && hasTitle ? 0 : sentence + (hasTitle ? 1 : 0); }
        long end(int slot) { return slot + 1 < starts.length ? starts[slot + 1] : duration; }
    }

    String key(Article article, String voice) throws Exception {
        return CloudClient.hash(KEY_PREFIX + voice + "\n" + article.title + "\n" + article.body);
    }

    Track cached(Article article, String voice) {
        try {
            String key = key(article, voice);
            File wav = new File(dir, key + ".wav");
            File meta = new File(dir, key + ".json");
            // A missing meta file makes readFully throw into the catch; the size cap bounds what
            // is read into memory.
            if (!wav.isFile() || meta.length() > 1_000_000) return null;
            JSONObject payload = new JSONObject(new String(
                    new AtomicFile(meta).readFully(), StandardCharsets.UTF_8));
            // The recorded byte count ties the meta to the exact WAV it was written with.
            if (payload.getInt("version") != 1 || !payload.getString("key").equals(key)
                    || payload.getLong("bytes") != wav.length()) return null;
            boolean hasTitle = !article.title.trim().isEmpty();
            JSONArray starts = payload.getJSONArray("starts");
            int slots = article.sentences.size() + (hasTitle ? 1 : 0);
            // Assumes a 44-byte header and 16-bit mono at RATE: 480,044 bytes leave 480,000 PCM
            // bytes, and 480,000,000 / 24,000 / 2 = 10,000 ms.
            long duration = (wav.length() - 44) * 1_000L / RATE / 2L;
            if (starts.length() != slots || duration <= 0) return null;
            long[] values = new long[slots];
            for (int i = 0; i < slots; i++) {
                values[i] = starts.getLong(i);
                // Starts must lie within the audio and be strictly increasing.
                if (values[i] < 0 || values[i] >= duration || (i > 0 && values[i] <= values[i - 1]))
                    return null;
            }
            try (RandomAccessFile raw = new RandomAccessFile(wav, "r")) {
                // Rejects a file whose first and third four-byte words, read big-endian, are not
                // the expected container tags.
                if (raw.readInt() != 0x52494646) return null;
                raw.seek(8);
                if (raw.readInt() != 0x57415645) return null;
            }
            return new Track(wav, values, duration, hasTitle);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent calls on one instance do not fetch and write the same files at
     * once; a valid hit returns without any backend call.
     */
    synchronized Track get(Article article, String voice, CloudClient.Progress progress) throws Exception {
        Track track = cached(article, voice);
        if (track != null) return track;
        if (article.sentences.isEmpty()) throw new IOException("文章没有可朗读的正文。");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建音频缓存目录。");
        JSONArray sentences = new JSONArray();
        for (Sentence sentence : article.sentences) sentences.put(sentence.en);
        JSONObject input = new JSONObject().put("title", article.title)
                .put("sentences", sentences).put("voice", voice);
        BackendClient backend = new BackendClient(cloud.context, cloud.settings);
        JSONObject job = backend.await("whole-audio", input, progress);
        // 96,000,044 equals 44 header bytes plus 96,000,000 PCM bytes, which is 2,000 seconds at
        // RATE in 16-bit mono.
        byte[] wav = backend.download(job, 96_000_044);
        JSONObject result = job.getJSONObject("result");
        String id = key(article, voice);
        File wavFile = new File(dir, id + ".wav");
        AtomicFile file = new AtomicFile(wavFile);
        FileOutputStream stream = null;
        // The WAV is written before its meta, so a meta file always follows its WAV; failWrite
        // discards a partial write before the error is rethrown.
        try { stream = file.startWrite(); stream.write(wav); file.finishWrite(stream); }
        catch (Exception e) { if (stream != null) file.failWrite(stream); throw e; }
        JSONObject meta = new JSONObject().put("version", 1).put("key", id)
                .put("bytes", wav.length).put("starts", result.getJSONArray("starts"));
        file = new AtomicFile(new File(dir, id + ".json"));
        stream = null;
        try { stream = file.startWrite(); stream.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream); }
        catch (Exception e) { if (stream != null) file.failWrite(stream); throw e; }
        // Re-reading through cached applies the same checks as a later hit, so complete is called
        // only once the stored files validate.
        track = cached(article, voice);
        if (track == null) throw new IOException("整篇音频校验失败，请重试。");
        backend.complete("whole-audio", input);
        return track;
    }

    /**
     * Fields in order: RIFF size (36 plus data bytes), fmt size 16, format 1 (PCM), one channel,
     * RATE samples per second, 48,000 bytes per second, block align 2, 16 bits per sample, then
     * the data size.
     */
    static void wavHeader(RandomAccessFile file, long pcmBytes) throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        le(file, 36 + pcmBytes, 4);
        file.writeBytes("WAVEfmt ");
        le(file, 16, 4);
        le(file, 1, 2);
        le(file, 1, 2);
        le(file, RATE, 4);
        le(file, RATE * 2, 4);
        le(file, 2, 2);
        le(file, 16, 2);
        file.writeBytes("data");
        le(file, pcmBytes, 4);
    }

    static void le(RandomAccessFile file, long value, int bytes) throws IOException {
        // Writes the low byte first: 48,000 (0xBB80) over two bytes gives 0x80 then 0xBB.
        for (int i = 0; i < bytes; i++) file.write((int) (value >> (i * 8)) & 0xff);
    }
}
