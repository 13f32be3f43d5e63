/*
 * Reads one database row describing a PNG stored inside a pack file, rejects rows outside the
 * hash, size and type limits, and derives the pack's storage key.
 */
package com.tellanex.english;

import android.database.Cursor;

import java.io.IOException;

public final class OxfordOriginalResource {
    public final long offset;
    public final int bytes;
    public final long total;
    public final String sha;
    public final String key;
    public final String mime;

    /**
     * Column order: entry hash, size, pack hash, offset, pack total, MIME type.
     */
    public OxfordOriginalResource(Cursor cursor) throws IOException {
        sha = cursor.getString(0);
        bytes = cursor.getInt(1);
        String packSha = cursor.getString(2);
        offset = cursor.getLong(3);
        total = cursor.getLong(4);
        mime = cursor.getString(5);
        // Entries are limited to 16 MiB, packs to 64 MiB.
        if (!sha.matches("[a-f0-9]{64}") || !packSha.matches("[a-f0-9]{64}") ||
                bytes <= 0 || bytes > 16777216 || offset < 0 || offset + bytes > total ||
                total > 67108864L || !mime.equals("image/png")) {
            throw new IOException("原插图索引无效");
        }
        // Shards by the pack hash's first two characters, e.g. "ab…" goes under "sha256/ab/".
        key = "oxford-resources/packs/sha256/" + packSha.substring(0, 2) + "/" + packSha + ".pack";
    }
}
