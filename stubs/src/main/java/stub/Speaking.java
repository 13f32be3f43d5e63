// Local stand-in for the app's real server: the AI purpose "assessment" and the lesson talk on
// wss://…/v1/realtime. assessment takes each reference word's IPA phonemes from espeak-ng and scores
// the recording itself: its voiced length against espeak-ng's own reading of the reference, and its
// loudness, spread over the words' phonemes in time; the reply is shaped like Azure Speech's detailed
// pronunciation assessment. The realtime talk speaks the Gemini Live events the app reads: it asks
// about the passage's sentences in turn and says its replies with espeak-ng (24 kHz PCM); it does not
// understand the learner's answers.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import org.json.JSONArray;
import org.json.JSONObject;

final class Speaking {
    static final double VOICE = 500;

    static void register() {
        Stub.purpose("assessment", (input, progress) -> Stub.Reply.json(assess((JSONObject) input)));
        // Signed-in only: a missing, short or unknown Bearer token gets 401 before the upgrade.
        Stub.route("/v1/realtime", true, r -> new MockResponse().withWebSocketUpgrade(new Talk()));
    }

    /** RMS of each 20 ms frame of 16-bit mono PCM. */
    static double[] frames(byte[] pcm, int offset, int rate) {
        int size = rate / 50 * 2;
        double[] out = new double[Math.max(0, (pcm.length - offset) / size)];
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < out.length; f++) {
            double sum = 0;
            for (int i = offset + f * size; i < offset + (f + 1) * size; i += 2) sum += Math.pow(b.getShort(i), 2);
            out[f] = Math.sqrt(sum / (size / 2));
        }
        return out;
    }

    /** First and last voiced frame, or null. */
    static int[] span(double[] frames) {
        int first = -1, last = -1;
        for (int i = 0; i < frames.length; i++) if (frames[i] >= VOICE) { if (first < 0) first = i; last = i; }
        return first < 0 ? null : new int[] {first, last};
    }

    static List<String> phonemes(String word) throws Exception {
        Process process = new ProcessBuilder("espeak-ng", "-q", "--ipa", "--sep=_", "-v", "en-us", "--stdin").start();
        try (OutputStream in = process.getOutputStream()) { in.write(word.getBytes(StandardCharsets.UTF_8)); }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("espeak-ng failed");
        List<String> list = new ArrayList<>();
        for (String p : out.replaceAll("[ˈˌ]", "").split("[_\\s]+")) if (!p.isEmpty()) list.add(p);
        return list;
    }

    static JSONObject assess(JSONObject in) throws Exception {
        byte[] wav = Base64.getDecoder().decode(in.getString("wav"));
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) throw new IllegalArgumentException("not a WAV file");
        double[] voice = frames(wav, 44, 16000), reference = frames(Speech.speak(in.getString("reference"), false, ""), 0, Speech.RATE);
        int[] heard = span(voice), said = span(reference);
        // Azure reports InitialSilenceTimeout only when speech does not start in time and NoMatch
        // for speech it cannot recognise; this stub gives InitialSilenceTimeout whenever no frame
        // anywhere in the recording reaches VOICE, and never gives NoMatch.
        if (heard == null) return new JSONObject().put("RecognitionStatus", "InitialSilenceTimeout");
        int userLength = heard[1] - heard[0] + 1, referenceLength = said == null ? userLength : said[1] - said[0] + 1, voiced = 0;
        double mean = 0;
        for (int i = heard[0]; i <= heard[1]; i++) if (voice[i] >= VOICE) { voiced++; mean += voice[i]; }
        mean /= voiced;
        double loud = 0.7 + 0.3 * Math.min(1, mean / 2000);
        // The reference's phonemes are laid evenly over the time the reading should take (at least
        // 0.8 of espeak-ng's); each scores by its slice's loudness against the voiced mean.
        List<String> words = new ArrayList<>();
        List<List<String>> sounds = new ArrayList<>();
        Matcher m = Pattern.compile("[A-Za-z0-9]+(?:['’][A-Za-z]+)*").matcher(in.getString("reference"));
        int total = 0;
        while (m.find()) { words.add(m.group()); sounds.add(phonemes(m.group())); total += sounds.get(sounds.size() - 1).size(); }
        double timeline = Math.max(userLength, referenceLength * 0.8), accuracy = 0;
        int at = 0, omitted = 0;
        JSONArray list = new JSONArray();
        for (int w = 0; w < words.size(); w++) {
            JSONArray phones = new JSONArray();
            double sum = 0; boolean silent = true;
            for (String p : sounds.get(w)) {
                int from = heard[0] + (int) (timeline * at / total), to = Math.max(from + 1, heard[0] + (int) (timeline * ++at / total));
                double level = 0;
                for (int i = from; i < to; i++) level += i < voice.length ? voice[i] : 0;
                level /= to - from;
                silent &= level < VOICE;
                long score = Math.round(100 * Math.min(1, level / (0.5 * mean)) * loud);
                sum += score;
                phones.put(new JSONObject().put("Phoneme", p).put("PronunciationAssessment", new JSONObject().put("AccuracyScore", score)));
            }
            double score = silent ? 0 : sum / Math.max(1, sounds.get(w).size());
            if (silent) omitted++;
            accuracy += score / words.size();
            list.put(new JSONObject().put("Word", words.get(w)).put("PronunciationAssessment", new JSONObject()
                    .put("AccuracyScore", Math.round(score)).put("ErrorType", silent ? "Omission" : "None")).put("Phonemes", phones));
        }
        double fluency = 100 * Math.min(1, 1.25 * referenceLength / userLength) * Math.min(1, 1.5 * voiced / userLength);
        double completeness = words.isEmpty() ? 0 : 100.0 * (words.size() - omitted) / words.size();
        return new JSONObject().put("RecognitionStatus", "Success").put("NBest", new JSONArray().put(new JSONObject()
                .put("PronunciationAssessment", new JSONObject().put("AccuracyScore", Math.round(accuracy)).put("FluencyScore", Math.round(fluency))
                        .put("CompletenessScore", Math.round(completeness)).put("PronScore", Math.round(0.6 * accuracy + 0.2 * fluency + 0.2 * completeness)))
                .put("Words", list)));
    }

    /** One lesson talk: the passage arrives in the first text turn; questions walk its sentences. */
    static final class Talk extends WebSocketListener {
        String[] sentences = {""};
        int asked;
        ByteArrayOutputStream answer;

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject message = new JSONObject(text), content = message.optJSONObject("clientContent"), in = message.optJSONObject("realtimeInput");
                if (message.has("setup")) ws.send("{\"setupComplete\":{}}");
                if (content != null && content.optBoolean("turnComplete"))
                    turn(ws, content.getJSONArray("turns").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text"));
                if (in != null && in.has("activityStart")) answer = new ByteArrayOutputStream();
                if (in != null && in.has("audio") && answer != null) answer.writeBytes(Base64.getDecoder().decode(in.getJSONObject("audio").getString("data")));
                if (in != null && in.has("activityEnd") && answer != null) {
                    // Gemini Live puts the learner's transcribed words in inputTranscription; this
                    // stub sends only the answer's length, counting 32000 bytes per second, which
                    // is 16 kHz 16-bit mono input.
                    send(ws, new JSONObject().put("inputTranscription", new JSONObject().put("text", String.format("（%.1f 秒语音回答）", answer.size() / 32000.0))));
                    answer = null;
                    reply(ws, "Thank you for your answer. Next question. " + question(++asked), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ws.close(1011, "stand-in failed");
            }
        }

        void turn(WebSocket ws, String text) throws Exception {
            if (text.startsWith("Study material follows as JSON.")) {
                JSONObject material = new JSONObject(text.substring(text.indexOf('\n') + 1));
                sentences = material.getString("passage").trim().split("(?<=[.!?])\\s+");
                reply(ws, "Let's talk about \"" + material.getString("title") + "\". " + question(asked = 0), false);
            } else if (text.contains("hint")) {
                String[] start = sentences[asked % sentences.length].split("\\s+");
                reply(ws, "Hint: look at the sentence that begins \"" + String.join(" ", Arrays.copyOf(start, Math.min(4, start.length))) + "\".", false);
            } else if (text.contains("Chinese")) reply(ws, "这个问题问的是：课文里提到 " + keyword() + " 的那一句说了什么？请用英文回答。", true);
            else if (text.contains("different")) reply(ws, "Here is another question. " + question(++asked), false);
            else reply(ws, "Let's stay with the passage. " + question(asked), false);
        }

        String keyword() {
            String best = "";
            for (String word : sentences[asked % sentences.length].split("[^A-Za-z']+")) if (word.length() > best.length()) best = word;
            return best;
        }

        String question(int index) {
            asked = index;
            return "What does the passage tell us about \"" + keyword() + "\"?";
        }

        /** The text, then its speech in one-second pieces, then the end of the turn. */
        void reply(WebSocket ws, String text, boolean chinese) throws Exception {
            send(ws, new JSONObject().put("outputTranscription", new JSONObject().put("text", text)));
            byte[] pcm = Speech.speak(text, chinese, "");
            for (int i = 0; i < pcm.length; i += 48000) send(ws, new JSONObject().put("modelTurn", new JSONObject().put("parts", new JSONArray().put(
                    new JSONObject().put("inlineData", new JSONObject().put("mimeType", "audio/pcm;rate=24000")
                            .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 48000)))))))));
            send(ws, new JSONObject().put("turnComplete", true));
        }

        static void send(WebSocket ws, JSONObject content) { ws.send(new JSONObject().put("serverContent", content).toString()); }
    }
}
