/*
 * Fetches one pronunciation recording, verifies it against its SHA-256 and caches it under the
 * app's files directory as `<sha>.mp3`. `Track` rejects a malformed index entry before any I/O
 * happens. `fetch` serialises work per hash through a fixed pool of lock objects and returns an
 * existing file only when `valid` confirms its length and digest. Otherwise it downloads the
 * bytes, checks them the same way, and writes them through a synced temp file that is then renamed
 * into place. `token.check()` runs before the cache is read, after the download and before the
 * rename.
 */
package com.tellanex.english;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/** 单条发音文件的 SHA-256 缓存，保存前先校验。 */
public abstract class OxfordAudioCache {
    public static final class Track {
        public final String sha;
        public final String key;
        public final long offset;
        public final int bytes;

        /**
         * The sha must be 64 lowercase hex digits, which is the form `hex` produces. The size must
         * be 65 to 10,000,000 bytes, and `offset + bytes` may not pass 67,108,864. For example,
         * with 1,000 bytes the offset may be at most 67,107,864. The upper bound on the size keeps
         * the int cast below from truncating.
         */
        public Track(String sha, String key, long offset, long bytes) throws IOException {
            if (!sha.matches("[a-f0-9]{64}") || !key.matches("oxford-audio/(packs/)?sha256/[a-f0-9]{2}/[a-f0-9]{64}\\.(pack|mp3)")
                    || offset < 0 || bytes <= 64 || bytes > 10_000_000 || offset > 67_108_864 - bytes) throw new IOException("录音索引无效");
            this.sha = sha;
            this.key = key;
            this.offset = offset;
            this.bytes = (int) bytes;
        }
    }

    /**
     * These 64 lock stripes are shared by every fetch. The same sha always maps to the same lock,
     * and different shas may share one.
     */
    public static final Object[] LOCKS = new Object[64];

    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    public static File fetch(Context context, Track track, AudioFetch download, BackendClient token)
            throws IOException, URISyntaxException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Masking off the sign bit keeps the modulo result non-negative even when `hashCode()` is
        // negative, so the index stays within 0..63.
        synchronized (LOCKS[(track.sha.hashCode() & 0x7fffffff) % LOCKS.length]) {
            token.check();
            File file = new File(new File(context.getFilesDir(), "oxford-audio"), track.sha + ".mp3");
            if (valid(file, track)) return file;
            // A file that is present but fails verification is removed before downloading, so a
            // stale copy never survives.
            if (file.exists() && !file.delete()) throw new IOException("无法更新录音缓存");
            byte[] bytes = download.get();
            token.check();
            if (bytes.length != track.bytes || !hex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(track.sha))
                throw new IOException("录音下载校验失败");
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法保存录音");
            // The temp file is created in the target directory itself, so the rename below stays
            // within one directory.
            File temp = File.createTempFile(track.sha + "-", ".tmp", parent);
            try {
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    output.write(bytes);
                    // Flushing to disk before the rename means the final name only ever points at
                    // fully written bytes.
                    output.getFD().sync();
                }
                token.check();
                if (!temp.renameTo(file)) throw new IOException("无法保存录音");
                return file;
            } finally {
                // This removes the temp file if any step failed; after a successful rename it no
                // longer exists.
                if (temp.exists()) temp.delete();
            }
        }
    }

    public static boolean valid(File file, Track track) throws IOException, NoSuchAlgorithmException {
        // The cheap length comparison runs first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != track.bytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return track.sha.equals(hex(digest.digest()));
    }

    public static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Each byte is written as two lowercase digits, and `& 255` maps negative bytes into
        // 0–255. For example, -1 becomes "ff" and 10 becomes "0a".
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        return builder.toString();
    }
}
