// Local stand-in for the app's real server: the AI purposes tts and whole-audio. espeak-ng speaks the
// text (its Mandarin voice when "chinese" is true, a female or male American voice after the app's
// voice name). whole-audio is one 24 kHz mono 16-bit WAV of the title and each sentence, with the
// start time (ms) of each in the task result's "starts".
package stub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Speech {
    static final int RATE = 24000;

    static void register() {
        Stub.purpose("tts", (input, progress) -> {
            JSONObject in = (JSONObject) input;
            return Stub.Reply.file(wav(speak(in.getString("text"), in.optBoolean("chinese"), in.optString("voice"))), "audio/wav");
        });
        Stub.purpose("whole-audio", (input, progress) -> whole((JSONObject) input, progress));
    }

    /** espeak-ng's 22050 Hz 16-bit samples, resampled linearly to 24 kHz, as little-endian PCM bytes. */
    static byte[] speak(String text, boolean chinese, String voice) throws Exception {
        if (text.isBlank()) throw new IllegalArgumentException("empty text");
        Process process = new ProcessBuilder("espeak-ng", "--stdin", "--stdout", "-v",
                chinese ? "cmn" : voice.contains("Guy") ? "en-us" : "en-us+f3").start();
        try (OutputStream in = process.getOutputStream()) { in.write(text.getBytes(StandardCharsets.UTF_8)); }
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0 || out.length <= 44) throw new IllegalStateException("espeak-ng failed");
        ByteBuffer source = ByteBuffer.wrap(out, 44, out.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN);
        int count = source.remaining() / 2, length = (int) ((long) count * RATE / 22050);
        ByteBuffer pcm = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            double at = i * 22050.0 / RATE;
            int j = Math.min((int) at, count - 1), k = Math.min(j + 1, count - 1);
            pcm.putShort((short) Math.round(source.getShort(j * 2) * (1 - (at - j)) + source.getShort(k * 2) * (at - j)));
        }
        return pcm.array();
    }

    static byte[] wav(byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    /** The title (when not blank) and every sentence, each followed by 300 ms of silence. */
    static Stub.Reply whole(JSONObject in, Consumer<String> progress) throws Exception {
        List<String> parts = new ArrayList<>();
        if (!in.getString("title").trim().isEmpty()) parts.add(in.getString("title").trim());
        JSONArray sentences = in.getJSONArray("sentences");
        for (int i = 0; i < sentences.length(); i++) parts.add(sentences.getString(i));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        JSONArray starts = new JSONArray();
        for (int i = 0; i < parts.size(); i++) {
            progress.accept("正在生成整篇朗读 · " + i + " / " + parts.size());
            starts.put(pcm.size() / (RATE * 2 / 1000));
            pcm.writeBytes(speak(parts.get(i), false, in.optString("voice")));
            pcm.writeBytes(new byte[RATE * 2 * 3 / 10]);
        }
        return new Stub.Reply(wav(pcm.toByteArray()), "audio/wav", new JSONObject().put("starts", starts));
    }
}
