// Local stand-in for the app's public release channel. At start it builds, once, an APK for package
// com.tellanex.english.recitation, versionCode 141 / versionName 0.9.54 (aapt, from a manifest it writes)
// and signs it with its own key (keytool, jarsigner): target/run/update.apk, key target/run/update.p12.
// GET /v1/app-update?channel=public announces that APK: package, code, minimum, version, size, notes,
// certificate (SHA-256 of the signer's certificate), sha256 (of the file) and url, which serves it.
// Setting, read on every check: target/run/app-update.json, if present, holds release keys that replace
// the announced ones, e.g. {"code":140} (nothing newer), {"minimum":141} (mandatory), {"size":1}.
package stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import org.json.JSONObject;

final class Updates {
    static final String PACKAGE = "com.tellanex.english.recitation";

    static void register() throws Exception {
        Path apk = Stub.RUN.resolve("update.apk"), key = Stub.RUN.resolve("update.p12"), setting = Stub.RUN.resolve("app-update.json");
        if (!Files.exists(apk)) {
            Path manifest = Files.createDirectories(Stub.RUN.resolve("update")).resolve("AndroidManifest.xml");
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE
                    + "\" android:versionCode=\"141\" android:versionName=\"0.9.54\"><uses-sdk android:minSdkVersion=\"26\""
                    + " android:targetSdkVersion=\"29\" /><application android:label=\"易扣每日英语\" /></manifest>");
            if (!Files.exists(key)) run("keytool", "-genkeypair", "-keystore", key.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=local stand-in release");
            Path unsigned = Stub.RUN.resolve("update.apk.tmp");
            run("aapt", "package", "-f", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.toString());
            run("jarsigner", "-keystore", key.toString(), "-storepass", "changeit", "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", unsigned.toString(), "release");
            Files.move(unsigned, apk);
        }
        byte[] body = Files.readAllBytes(apk);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(key)) { store.load(in, "changeit".toCharArray()); }
        String sha256 = sha256(body), certificate = sha256(store.getCertificate("release").getEncoded());
        Stub.route("/v1/app-update", false, r -> {
            String path = r.getRequestUrl().encodedPath();
            if (path.equals("/v1/app-update/" + sha256 + ".apk"))
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(new Buffer().write(body));
            if (!path.equals("/v1/app-update") || !"public".equals(r.getRequestUrl().queryParameter("channel"))) return Stub.status(404);
            JSONObject release = new JSONObject().put("package", PACKAGE).put("code", 141).put("minimum", 0).put("version", "0.9.54")
                    .put("size", body.length).put("notes", "· 更稳定的朗读与下载").put("certificate", certificate).put("sha256", sha256)
                    .put("url", "https://api.service.example/v1/app-update/" + sha256 + ".apk");
            if (Files.exists(setting)) {
                JSONObject replace = new JSONObject(Files.readString(setting));
                for (String name : replace.keySet()) release.put(name, replace.get(name));
            }
            return Stub.json(200, release);
        });
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException(command[0] + " failed");
    }
}
