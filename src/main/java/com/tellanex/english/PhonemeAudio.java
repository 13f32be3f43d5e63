/*
 * Maps an IPA symbol to a bundled WAV asset for a single-sound demo. `normalize` reduces spelling
 * variants to one key. `files` loads and caches the asset manifest once per process. `path` joins
 * the two and returns null when there is no match or loading fails. `open` turns that null into an
 * IOException with a message for the user.
 */
package com.tellanex.english;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class PhonemeAudio {
    private static Map<String, String> files;

    static String normalize(String value) {
        if (value == null) return "";
        // NFC first, so composed and decomposed forms compare equal. It strips slashes, brackets,
        // stress marks and tie bars, and swaps script g for ASCII g and Greek epsilon for IPA ɛ.
        String symbol = java.text.Normalizer.normalize(value.trim(), java.text.Normalizer.Form.NFC)
                .replace("/", "")
                .replace("[", "")
                .replace("]", "")
                .replace("ˈ", "")
                .replace("ˌ", "")
                .replace("͡", "")
                .replace("͜", "")
                .replace("ɡ", "g")
                .replace("ε", "ɛ");
        if (symbol.equals("r")) return "ɹ";
        // Rhotic spellings fold into one symbol: "/ˈɜr/" strips to "ɜr", then becomes "ɝ".
        if (symbol.equals("ɜr") || symbol.equals("ɜɹ") || symbol.equals("ɜ˞")
                || symbol.equals("ɝː")) return "ɝ";
        if (symbol.equals("ər") || symbol.equals("əɹ") || symbol.equals("ə˞")) return "ɚ";
        if (symbol.equals("iː") || symbol.equals("uː") || symbol.equals("ɑː")
                || symbol.equals("ɔː")) return symbol.substring(0, 1);
        return symbol;
    }

    /**
     * The static cache with synchronized loads the manifest once; if loading fails, `files` stays
     * null and the next call tries again.
     */
    static synchronized Map<String, String> files(android.content.Context context) throws Exception {
        if (files == null) {
            JSONObject root;
            try (java.io.InputStream input = context.getAssets().open("phonemes/manifest.json")) {
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                root = new JSONObject(output.toString(java.nio.charset.StandardCharsets.UTF_8.name()));
            }
            if (root.getInt("version") != 1) throw new java.io.IOException("Unsupported phoneme library");
            Map<String, String> next = new LinkedHashMap<>();
            JSONObject sounds = root.getJSONObject("sounds");
            for (java.util.Iterator<String> keys = sounds.keys(); keys.hasNext();) {
                String symbol = keys.next();
                String file = sounds.getJSONObject(symbol).getString("file");
                // Only names of this pattern are accepted, so every path stays directly under
                // `phonemes/`.
                if (!file.matches("ipa_[0-9a-f_]+\\.wav")) {
                    throw new java.io.IOException("Invalid phoneme filename");
                }
                // Manifest keys are stored as they are, so a lookup finds only keys already in
                // normalized form.
                next.put(symbol, "phonemes/" + file);
            }
            files = java.util.Collections.unmodifiableMap(next);
        }
        return files;
    }

    static String path(android.content.Context context, String value) {
        try {
            return files(context).get(normalize(value));
        } catch (Exception error) {
            return null;
        }
    }

    static android.content.res.AssetFileDescriptor open(
            android.content.Context context, String value) throws java.io.IOException {
        String path = path(context, value);
        if (path == null) throw new java.io.IOException("暂无这个音素的独立示范，请听完整单词。");
        return context.getAssets().openFd(path);
    }
}
