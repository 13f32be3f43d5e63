/*
 * Holds a playlist's id, name, creation time and ordered article ids, plus two static helpers. One
 * gives a lowercase hex SHA-256 of a string's UTF-8 bytes, and the other maps exceptions to
 * user-facing messages.
 */
package com.tellanex.english;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONException;

public final class Playlist {
    public final String id;
    public final String name;
    public final long created;
    /**
     * The list is kept as passed, and its order is the order PlaybackService loops through.
     */
    public final List<String> articleIds;

    public Playlist(String id, String name, long created, List<String> articleIds) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.articleIds = articleIds;
    }

    /**
     * Each digest byte becomes two hex digits, high nibble first: byte -1 masks to 255 and gives
     * "ff", 0x0A gives "0a". The result is always 64 chars.
     */
    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] digits = "0123456789abcdef".toCharArray();
            char[] chars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int unsignedByte = bytes[i] & 255;
                chars[i * 2] = digits[unsignedByte >>> 4];
                chars[i * 2 + 1] = digits[unsignedByte & 15];
            }
            return new String(chars);
        } catch (GeneralSecurityException exception) { throw sneakyThrow(exception); }
    }

    /**
     * Checks run in order and the first match wins. Unmatched errors use their own message, or a
     * generic one when that is null.
     */
    public static String error(Exception error) {
        if (error instanceof UnknownHostException || error instanceof ConnectException)
            return "无法连接服务。请检查网络；已缓存的内容仍可使用。";
        if (error instanceof SocketTimeoutException) return "服务响应超时，请稍后重试。已完成内容已保存。";
        if (error instanceof SSLException) return "安全连接失败，请检查网络和手机时间。";
        if (error instanceof AiContract.UnsupportedVersion) return error.getMessage();
        if (error instanceof JSONException) return "服务返回的内容格式不完整，请重试。";
        if (error instanceof GeneralSecurityException) return "无法读取加密凭据，请在设置中重新保存密钥。";
        return error.getMessage() == null ? "处理失败，请重试。" : error.getMessage();
    }

    // 不包装地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so a checked exception escapes unwrapped and undeclared. Callers
        // write "throw sneakyThrow(e)" so the compiler sees a throw, though this method never
        // returns.
        throw (T) thrown;
    }
}
