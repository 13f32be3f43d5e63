// Local stand-in for the dictionary's object service: GET /v1/oxford/audio/{sha}/url and
// /v1/oxford/resources/{sha}/url (signed in) answer a link, signed and valid for ten minutes, to the
// pack holding that object on audio-files.example or objects.cdn.example; those hosts serve the pack
// files kept in stubs/packs/<object key> (listed in packs/index.tsv), honouring Range with 206 and
// the exact Content-Range.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;

final class Oxford {
    static final Path PACKS = Path.of(System.getProperty("stub.packs", "packs"));
    static final byte[] SECRET = Stub.token().getBytes(StandardCharsets.UTF_8);
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    static void register() {
        Stub.route("/v1/oxford/audio/", true, r -> link(r, "audio", "audio-files.example"));
        Stub.route("/v1/oxford/resources/", true, r -> link(r, "resource", "objects.cdn.example"));
        Stub.route("audio-files.example/", false, Oxford::object);
        Stub.route("objects.cdn.example/", false, Oxford::object);
    }

    /** {kind}/{sha}/url: finds the object in the index and signs a link to its pack. */
    static MockResponse link(RecordedRequest r, String kind, String host) throws Exception {
        String[] part = r.getRequestUrl().encodedPath().split("/");
        if (part.length != 6 || !part[5].equals("url")) return Stub.status(404);
        for (String line : Files.readAllLines(PACKS.resolve("index.tsv"))) {
            String[] row = line.split("\t");
            if (!row[0].equals(kind) || !row[1].equals(part[4])) continue;
            long expires = System.currentTimeMillis() + 600_000;
            String url = "https://" + host + "/" + row[2] + "?expires=" + expires + "&signature=" + sign(row[2], expires);
            return Stub.json(200, new JSONObject().put("sha256", row[1]).put("objectKey", row[2])
                    .put("offset", Long.parseLong(row[3])).put("bytes", Long.parseLong(row[4]))
                    .put("objectBytes", Files.size(PACKS.resolve(row[2]))).put("expiresAt", expires).put("url", url));
        }
        return Stub.status(404);
    }

    static String sign(String key, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal((key + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
    }

    /** A pack by its object key, only through an unexpired signed link; Range gives 206. */
    static MockResponse object(RecordedRequest r) throws Exception {
        HttpUrl url = r.getRequestUrl();
        String key = url.encodedPath().substring(1), expires = url.queryParameter("expires");
        if (key.contains("..") || expires == null || Long.parseLong(expires) < System.currentTimeMillis()
                || !sign(key, Long.parseLong(expires)).equals(url.queryParameter("signature"))) return Stub.status(403);
        Path file = PACKS.resolve(key);
        if (!Files.isRegularFile(file)) return Stub.status(404);
        byte[] pack = Files.readAllBytes(file);
        String range = r.getHeader("Range");
        if (range == null) return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(pack));
        Matcher m = RANGE.matcher(range);
        long start = m.matches() ? Long.parseLong(m.group(1)) : -1, end = m.matches() ? Long.parseLong(m.group(2)) : -1;
        if (start < 0 || end < start || end >= pack.length)
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + pack.length);
        return new MockResponse().setResponseCode(206).setHeader("Content-Type", "application/octet-stream")
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + pack.length)
                .setBody(new Buffer().write(Arrays.copyOfRange(pack, (int) start, (int) end + 1)));
    }
}
