// Local stand-in for the app's real server: the AI purpose ocr. Tesseract (Debian tesseract-ocr,
// tesseract-ocr-eng) reads each uploaded photo; the reply is the OCR JSON the app's OcrContract
// accepts, as a chat completion: a short first line without end punctuation is the title, the
// paragraphs of every readable photo in upload order are the body.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ocr {
    static void register() {
        Stub.purpose("ocr", (input, progress) -> ocr(((JSONObject) input).getJSONArray("images")));
    }

    static Stub.Reply ocr(JSONArray images) throws Exception {
        List<String> paragraphs = new ArrayList<>();
        JSONArray pages = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            List<String> found = paragraphs(read(Base64.getDecoder().decode(images.getString(i))));
            paragraphs.addAll(found);
            pages.put(new JSONObject().put("id", i + 1).put("status", found.isEmpty() ? "no_text" : "ok"));
        }
        String title = "";
        if (!paragraphs.isEmpty() && paragraphs.get(0).length() <= 80 && !paragraphs.get(0).matches(".*[.!?,;:\"]$")) {
            title = paragraphs.remove(0);
        }
        String body = String.join("\n\n", paragraphs);
        return Stub.chat(new JSONObject().put("title", title).put("body", body)
                .put("needsReview", body.isEmpty() || pages.toString().contains("no_text"))
                .put("issues", new JSONArray()).put("pages", pages));
    }

    /** Tesseract's text for one image. */
    static String read(byte[] image) throws Exception {
        Path file = Files.createTempFile("ocr", ".jpg");
        try {
            Files.write(file, image);
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("tesseract failed");
            return text;
        } finally { Files.delete(file); }
    }

    /** Blank-line separated paragraphs with their lines joined (a hyphen at a line end joins the word); no English, no paragraph. */
    static List<String> paragraphs(String text) {
        List<String> result = new ArrayList<>();
        for (String block : text.split("\\n\\s*\\n")) {
            String joined = block.trim().replaceAll("-\\n\\s*", "").replaceAll("\\s*\\n\\s*", " ");
            if (joined.matches("(?s).*[A-Za-z]{2}.*")) result.add(joined);
        }
        return result;
    }
}
