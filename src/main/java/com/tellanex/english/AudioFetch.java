/*
 * Fetches the bytes of one cached audio track over HTTP. It asks the backend for a signed link to
 * the track's sha. The reply must repeat the track's sha, object key, offset and length, and the
 * object size, expiry and link shape are checked. Only then is exactly that byte span downloaded
 * with a Range request on the backend's shared HTTP client. Any mismatch ends in an IOException,
 * and the call sits in backend.calls only while it runs.
 */
package com.tellanex.english;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioFetch {
    public final BackendClient backend;
    public final OxfordAudioCache.Track track;

    public AudioFetch(BackendClient backend, OxfordAudioCache.Track track) {
        this.backend = backend;
        this.track = track;
    }

    public byte[] get() throws IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        String sha = track.sha;
        // The reply is a JSON object from GET /v1/oxford/audio/<sha>/url, decoded as UTF-8; a
        // missing field in it throws JSONException further down.
        JSONObject response = new JSONObject(new String(
                backend.exchange(backend.request(
                        "/v1/oxford/audio/" + sha + "/url").get().build(), true),
                StandardCharsets.UTF_8));
        String key = track.key;
        long offset = track.offset;
        int bytes = track.bytes;
        // The signed link must describe exactly the cached track.
        if (!sha.equals(response.getString("sha256"))
                || !key.equals(response.getString("objectKey"))
                || offset != response.getLong("offset")
                || bytes != response.getLong("bytes")) {
            throw new IOException("录音链接校验失败");
        }
        long objectBytes = response.getLong("objectBytes");
        // The object must reach past the last wanted byte, be at most 64 MiB, and the link must
        // not have expired: for offset 100 and bytes 50 the last byte is 149, so objectBytes must
        // lie from 150 to 67108864.
        if (objectBytes <= offset + bytes - 1
                || objectBytes > 64L * 1024 * 1024
                || response.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new IOException("录音链接已失效");
        }
        URI uri = new URI(response.getString("url"));
        // A link passes only if it is https to the one expected host, has no user info, explicit
        // port or fragment, and has a path of exactly "/" plus the object key; a query string is
        // allowed.
        if (!"https".equals(uri.getScheme())
                || !"audio-files.example"
                .equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || uri.getFragment() != null
                || !("/" + key).equals(uri.getPath())) {
            throw new IOException("录音地址无效");
        }
        // The Range end is inclusive, and identity encoding keeps the body as raw bytes so its
        // length can equal bytes.
        Request.Builder object = new Request.Builder().url(uri.toASCIIString())
                .header("Range", "bytes=" + offset + "-" + (offset + bytes - 1))
                .header("Accept-Encoding", "identity");
        Request request = object.get().build();
        backend.check();
        Call call = backend.http.newCall(request);
        backend.calls.add(call);
        try (Response value = call.execute()) {
            backend.check();
            // With the example above and a 500-byte object, only a 206 reply whose Content-Range
            // reads exactly bytes 100-149/500 is accepted.
            if (value.code() != 206 || !("bytes " + offset + "-"
                    + (offset + bytes - 1) + "/"
                    + objectBytes)
                    .equals(value.header("Content-Range"))) {
                throw new IOException("录音下载范围无效");
            }
            // A content length of -1 means unknown and is allowed; any known length must equal
            // bytes.
            if (value.body() == null
                    || value.body().contentLength() != -1
                    && value.body().contentLength() != bytes) {
                throw new IOException("录音下载不完整");
            }
            try (InputStream input = value.body().byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream(bytes)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    backend.check();
                    // The read fails as soon as the body would grow past bytes.
                    if (output.size() + count > bytes) throw new IOException("录音下载超出范围");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            backend.calls.remove(call);
        }
    }
}
